package mellevex.layout.macro.label;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

/**
 * The date and time of the field named by "content" in the "format" (a SimpleDateFormat pattern,
 * "yyyy-MM-dd HH:mm" by default). A value in none of the known forms is shown as it is.
 */
public class DateTimeLabelMacro extends GenericDBLabelMacro
{
	private static final String DEFAULTFORMAT = "yyyy-MM-dd HH:mm";
	private static final String[] KNOWNFORMS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyy-MM-dd", "yyyyMMdd" };

	public DateTimeLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		super.checkProperties();
		getFormat(this);
	}

	/** The macro's "format" property as a format; IMException when it is no pattern. */
	static SimpleDateFormat getFormat(Macro macro) throws IMException
	{
		String sformat = macro.m_properties.getProperty("format", DEFAULTFORMAT);
		try
		{
			return new SimpleDateFormat(sformat);
		}
		catch (IllegalArgumentException e)
		{
			throw new IMException("Property \"format\" of " + macro.getClass().getSimpleName() + " is no date pattern: \"" + sformat + "\"!");
		}
	}

	/** The date of a value in one of the known forms; null if it has none of them. */
	private static Date parse(String svalue)
	{
		for (String sform : KNOWNFORMS)
		{
			SimpleDateFormat f = new SimpleDateFormat(sform);
			f.setLenient(false);
			try
			{
				if (svalue != null && svalue.trim().length() == sform.length())
					return f.parse(svalue.trim());
			}
			catch (ParseException e)
			{
			}
		}
		return null;
	}

	protected String format(String svalue, LayoutDataSource ds)
	{
		Date date = parse(svalue);
		try
		{
			return date == null ? Helper.htmlEncode(svalue) : Helper.htmlEncode(getFormat(this).format(date));
		}
		catch (IMException e)
		{
			return errorHtml(e.getMessage());
		}
	}
}
