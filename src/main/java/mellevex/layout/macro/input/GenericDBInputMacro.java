package mellevex.layout.macro.input;

import java.io.IOException;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;

/**
 * The field named by "content" (a known field): its type's input in an editing mode where the
 * data source lets it be edited, its type's display otherwise.
 */
public class GenericDBInputMacro extends InputMacro
{
	protected FieldPointer m_field;

	public GenericDBInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		String sfieldID = getRequiredProperty(DATALINK);
		if (IMBaseFieldManager.staticGetTypeCode(sfieldID) == null)
			throw new IMException("Unknown field \"" + sfieldID + "\" in " + getClass().getSimpleName() + "!");
		m_field = new FieldPointer(this, sfieldID);
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource dataSource, String table)
	{
		return isEdited(mode, dataSource) ? getInputHtml(dataSource) : getReadHtml(dataSource);
	}

	/** Whether the field is edited in the mode: an editing one, where the data source lets it be. */
	protected boolean isEdited(OperatingMode mode, LayoutDataSource ds)
	{
		return EDITING.equals(mode) && ds.isEditable(m_field);
	}

	/** The field's type from the field manager. */
	protected IMType getType() throws IMException
	{
		return IMType.getTypeFor(IMBaseFieldManager.staticGetTypeCode(m_field.m_sfieldID), m_field.m_sfieldID);
	}

	/**
	 * The field type's input for the field, named from the data source, with the macro's
	 * properties (size, ...). No original value is written: the type decides what its input shows
	 * (a password input shows nothing).
	 */
	protected String getInputHtml(LayoutDataSource ds)
	{
		String sname = ds.getFormInputName(m_field);
		try
		{
			IMBaseFieldManager fm = new IMBaseFieldManager(new String[] { IMBaseFieldManager.staticGetTable(m_field.m_sfieldID) });
			return getType().inputField(sname, ds.getValue(m_field), m_properties, fm, false, IMSession.getSession());
		}
		catch (IMException | IOException e)
		{
			return errorHtml(e.getMessage());
		}
	}

	/** The field where it is not edited: its type's display. */
	protected String getReadHtml(LayoutDataSource ds)
	{
		return getDisplayHtml(ds);
	}

	/** The field type's display of the field's value. */
	protected String getDisplayHtml(LayoutDataSource ds)
	{
		try
		{
			return getType().displayField(ds.getValue(m_field), m_field.m_sfieldID, null, m_properties, IMSession.getSession());
		}
		catch (IMException e)
		{
			return errorHtml(e.getMessage());
		}
	}

	/** The input's element (the type's inputs carry the form input name as id) when editable. */
	public String getFocusID(DBLayoutDataSource ds)
	{
		return ds.isEditable(m_field) ? ds.getFormInputName(m_field) : null;
	}

	/** The session of the data source, else the one of this thread. */
	protected static IMSession getSession(LayoutDataSource ds)
	{
		IMSession session = ds instanceof DBLayoutDataSource ? ((DBLayoutDataSource)ds).getSession() : null;
		return session != null ? session : IMSession.getSession();
	}
}
