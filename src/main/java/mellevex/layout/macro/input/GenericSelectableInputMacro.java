/*
 * Offers as drop-down choices the distinct non-empty values already stored in the field's column
 * of its own table.
 */
package mellevex.layout.macro.input;

import java.util.List;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/** A drop-down of the values the field already has in its table's rows. */
public class GenericSelectableInputMacro extends SelectInputMacro
{
	public GenericSelectableInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	/**
	 * Empty on purpose: the choices come from the table, so no "options" property is required.
	 */
	protected void checkOptions()
	{
	}

	protected List<String[]> getOptions(LayoutDataSource ds)
	{
		String scol = IMBaseFieldManager.staticGetDbName(m_field.m_sfieldID);
		// The column is selected twice so each row is {value, label} with the label equal to the
		// value; when reading, SelectInputMacro therefore falls back to the type's display.
		return query("SELECT DISTINCT " + scol + ", " + scol + " FROM " + IMBaseFieldManager.staticGetTable(m_field.m_sfieldID)
			+ " WHERE " + scol + " IS NOT NULL AND " + scol + "<>'' ORDER BY " + scol);
	}
}
