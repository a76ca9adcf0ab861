package mellevex.layout.macro.input;

import java.util.List;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A limited foreign ID drop-down that leaves out the current record itself, where the records
 * offered are of the current record's table.
 */
public class NatLimitedFIDInputExceptMyselfMacro extends NatLimitedFIDInputMacro
{
	public NatLimitedFIDInputExceptMyselfMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getCondition(LayoutDataSource ds, List<String> args)
	{
		String scondition = super.getCondition(ds, args);
		if (!(ds instanceof DBLayoutDataSource) || !getForeignTable().equals(((DBLayoutDataSource)ds).getMainTable()))
			return scondition;
		DBLayoutDataSource dbds = (DBLayoutDataSource)ds;
		String smyself = dbds.getValue(dbds.getIDField().get(0));
		if (smyself == null || smyself.length() == 0)
			return scondition;
		args.add(smyself);
		return scondition + " AND " + column(m_field.m_sfieldID) + "<>?";
	}
}
