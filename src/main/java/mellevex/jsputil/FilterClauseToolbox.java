package mellevex.jsputil;

import java.util.Properties;
import java.util.TreeSet;

import mellevex.util.Helper;

/** SQL conditions from query filters. */
public class FilterClauseToolbox
{
	/**
	 * " and ..." conditions, one per filter (column name, value): a value with * or ? matches
	 * as a pattern, anything else exactly. Empty values and names that are no column names are
	 * left out; "" when nothing remains.
	 */
	public static String createFilterClause(Properties filters)
	{
		StringBuilder sb = new StringBuilder();
		for (String scolumn : new TreeSet<String>(filters.stringPropertyNames()))
		{
			String svalue = filters.getProperty(scolumn);
			if (svalue == null || svalue.length() == 0 || !scolumn.matches("[A-Za-z_][A-Za-z0-9_]*"))
				continue;
			if (svalue.indexOf('*') != -1 || svalue.indexOf('?') != -1)
			{
				String slike = Helper.sqlEncode(svalue.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")).replace('*', '%').replace('?', '_');
				sb.append(" and ").append(scolumn).append(" like '").append(slike).append("'");
			}
			else
				sb.append(" and ").append(scolumn).append("='").append(Helper.sqlEncode(svalue)).append("'");
		}
		return sb.toString();
	}
}
