package mellevex.layout.macro.label;

import java.text.Format;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.FormInputMacro;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * The value of the field named by "content" as its type displays it, in every mode. Base of the
 * labels showing what a field's value stands for; some of them have a field they show by default.
 */
public class GenericDBLabelMacro extends Macro
{
	protected FieldPointer m_field;

	public GenericDBLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	/** The field shown when "content" names none; null when "content" is required. */
	protected String getDefaultField()
	{
		return null;
	}

	public void checkProperties() throws IMException
	{
		m_field = new FieldPointer(this, getDefaultField() == null ? getRequiredProperty(DATALINK) : m_properties.getProperty(DATALINK, getDefaultField()));
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		return format(ds.getValue(m_field), ds);
	}

	/** The field's value as HTML. */
	protected String format(String svalue, LayoutDataSource ds)
	{
		return display(m_field.m_sfieldID, svalue);
	}

	/** A value of a field as the field's type displays it. */
	protected String display(String sfieldID, String svalue)
	{
		String scode = IMBaseFieldManager.staticGetTypeCode(sfieldID);
		if (scode == null)
			return Helper.htmlEncode(svalue);
		return IMType.getTypeFor(scode).displayField(svalue, sfieldID, null, m_properties, IMSession.getSession());
	}

	/** The objects (file name, frames) of a study that meet the condition. */
	protected static List<String[]> getObjects(String sstudy, String scondition, String... args)
	{
		String stable = IMEnvBase.getEnv("OBJECTTBL");
		String[] params = new String[args.length + 1];
		params[0] = sstudy == null ? "" : sstudy;
		System.arraycopy(args, 0, params, 1, args.length);
		return FormInputMacro.query("SELECT FNAME, NOOFFRAMES FROM " + stable + " WHERE " + IMBaseFieldManager.staticGetDbName("SYUI", stable)
			+ "=? AND " + scondition + " ORDER BY FNAME", params);
	}

	/** The localized message with its {0} filled with n. */
	protected static String message(String skey, Object n)
	{
		return LocalizedMessage.getCompoundMessage(skey, new Format[1], new Object[] { n }, true);
	}
}
