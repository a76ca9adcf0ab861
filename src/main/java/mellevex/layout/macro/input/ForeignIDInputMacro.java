package mellevex.layout.macro.input;

import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A drop-down of the records of the table the field is the ID of (the field's own table), each
 * shown by its "display" field of that table when given, else by its ID. Subclasses limit the
 * records by adding conditions.
 */
public class ForeignIDInputMacro extends SelectInputMacro
{
	public ForeignIDInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected void checkOptions() throws IMException
	{
		String sdisplay = getProperty("display");
		if (sdisplay != null && IMBaseFieldManager.staticGetDbName(sdisplay, getForeignTable()) == null)
			throw new IMException("Field \"" + sdisplay + "\" of property \"display\" is not in table " + getForeignTable() + "!");
	}

	protected String getForeignTable()
	{
		return IMBaseFieldManager.staticGetTable(m_field.m_sfieldID);
	}

	/** The column of a field in the foreign table. */
	protected String column(String sfieldID)
	{
		return IMBaseFieldManager.staticGetDbName(sfieldID, getForeignTable());
	}

	/** Adds the conditions limiting the records (" AND ..."), their parameters to args. */
	protected String getCondition(LayoutDataSource ds, List<String> args)
	{
		return "";
	}

	protected boolean hasEmptyOption()
	{
		return true;
	}

	protected List<String[]> getOptions(LayoutDataSource ds)
	{
		String sid = column(m_field.m_sfieldID);
		String sdisplay = getProperty("display") == null ? sid : column(getProperty("display"));
		List<String> args = new ArrayList<String>();
		String scondition = getCondition(ds, args);
		List<String[]> rows = query("SELECT " + sid + ", " + sdisplay + " FROM " + getForeignTable() + " WHERE " + sid + " IS NOT NULL"
			+ scondition + " ORDER BY " + sdisplay, args.toArray(new String[args.size()]));
		for (String[] row : rows)
			if (row[1] == null)
				row[1] = row[0];
		return rows;
	}
}
