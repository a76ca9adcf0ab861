package mellevex.tables;

import java.sql.SQLException;

/**
 * The rows of a table. A result reads its descriptor's table params: it fetches the fields
 * (getFields(), plus the fields it needs itself), keeps the rows matching every filter (field ID
 * -> text; a row matches when its value contains the text) and gives them in the order of the
 * sorts, all of them: the Table shows the page.
 */
public abstract class Result
{
	protected TableDescriptor m_descriptor;

	public Result(TableDescriptor descriptor)
	{
		m_descriptor = descriptor;
	}

	/** Moves to the next row; false when there is none. */
	public abstract boolean next();

	/** The value of a field in the current row, null if not fetched. */
	public abstract String getValue(String sfieldID);

	/** The ID of the current row. */
	public abstract String getRowID() throws SQLException;
}
