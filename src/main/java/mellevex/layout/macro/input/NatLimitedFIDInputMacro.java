package mellevex.layout.macro.input;

import java.util.List;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * A foreign ID drop-down limited by a natural match: only the records whose "limit" field has the
 * value the current record has in that field (e.g. the devices of the record's facility).
 */
public class NatLimitedFIDInputMacro extends ForeignIDInputMacro
{
	public NatLimitedFIDInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected void checkOptions() throws IMException
	{
		super.checkOptions();
		String slimit = getRequiredProperty("limit");
		if (column(slimit) == null)
			throw new IMException("Field \"" + slimit + "\" of property \"limit\" is not in table " + getForeignTable() + "!");
	}

	protected String getCondition(LayoutDataSource ds, List<String> args)
	{
		String slimit = getProperty("limit");
		args.add(ds.getValue(new FieldPointer(this, slimit), ""));
		return " AND " + column(slimit) + "=?";
	}
}
