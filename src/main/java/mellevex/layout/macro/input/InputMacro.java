package mellevex.layout.macro.input;

import java.io.IOException;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.types.IMType;

/**
 * Base of the macros showing one field of the record, named by the "content" property: an input
 * where the field can be edited, its display otherwise. The input posts "qe_" + the data source's
 * form input name.
 */
public abstract class InputMacro extends Macro
{
	public InputMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void init() throws IMException
	{
	}

	public void check() throws IMException
	{
		init();
	}

	public abstract FieldPointer getFieldPointer();

	/** The pointer to the field named by "content"; it must be a known field. */
	protected FieldPointer getContentField() throws IMException
	{
		String sfieldID = getRequiredProperty(DATALINK);
		if (IMBaseFieldManager.staticGetTypeCode(sfieldID) == null)
			throw new IMException("Unknown field \"" + sfieldID + "\" in " + getClass().getSimpleName() + "!");
		return new FieldPointer(this, sfieldID);
	}

	protected String getFieldName()
	{
		return IMBaseFieldManager.staticGetUiName(getFieldPointer().m_sfieldID);
	}

	protected String getValue(LayoutDataSource dataSource)
	{
		return dataSource.getValue(getFieldPointer());
	}

	/** The field's type from the field manager. */
	protected IMType getType(FieldPointer fp) throws IMException
	{
		return IMType.getTypeFor(IMBaseFieldManager.staticGetTypeCode(fp.m_sfieldID), fp.m_sfieldID);
	}

	protected static boolean isEditable(FieldPointer fp, LayoutDataSource ds)
	{
		return fp != null && ds.isEditable(fp);
	}

	/**
	 * The field type's input for the field, named from the data source, with the macro's
	 * properties (size, ...). No original value is written: the type decides what its input shows
	 * (a password input shows nothing).
	 */
	protected String getInputHtml(FieldPointer fp, LayoutDataSource ds)
	{
		String sname = ds.getFormInputName(fp);
		try
		{
			IMBaseFieldManager fm = new IMBaseFieldManager(new String[] { IMBaseFieldManager.staticGetTable(fp.m_sfieldID) });
			return getType(fp).inputField(sname, ds.getValue(fp), m_properties, fm, false, IMSession.getSession());
		}
		catch (IMException | IOException e)
		{
			return errorHtml(e.getMessage());
		}
	}

	/** The field type's display of the field's value. */
	protected String getDisplayHtml(FieldPointer fp, LayoutDataSource ds)
	{
		try
		{
			return getType(fp).displayField(ds.getValue(fp), fp.m_sfieldID, null, m_properties, IMSession.getSession());
		}
		catch (IMException e)
		{
			return errorHtml(e.getMessage());
		}
	}

	/** The input's element (the type's inputs carry the form input name as id) when editable. */
	public String getFocusID(DBLayoutDataSource ds)
	{
		FieldPointer fp = getFieldPointer();
		return isEditable(fp, ds) ? ds.getFormInputName(fp) : null;
	}
}
