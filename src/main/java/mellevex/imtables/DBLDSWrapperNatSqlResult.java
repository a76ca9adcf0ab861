package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The rows of a DBLayoutDataSource over its joins: the fields, filters and sorts of the
 * descriptor's table params (and the required fields and the main table's ID fields), each field
 * taken from the first table of the data source that holds it. Rows are distinct; the query runs
 * at the first next().
 */
public class DBLDSWrapperNatSqlResult extends Result
{
	/** a row matches a filter when its value contains the filter text */
	private static final int FILTER_CONTAINS = 1;
	/** a row matches a filter when its value equals the filter text */
	public static final int FILTER_EXACT = 2;

	private final DBLayoutDataSource m_ds;
	private final int m_ifilterMode;
	private final boolean m_bonlyNeededTables;
	private final boolean m_bcheck;
	private String[] m_requiredFields = new String[0];
	/** field ID -> its table */
	private final Map<String, String> m_tables = new LinkedHashMap<String, String>();
	private ResultSet m_rs;
	/** the fetched fields, in column order */
	private List<String> m_fields;

	public DBLDSWrapperNatSqlResult(TableDescriptor td, DBLayoutDataSource ds) throws IMException
	{
		this(td, ds, FILTER_CONTAINS, false, false);
	}

	/**
	 * @param ifilterMode FILTER_CONTAINS or FILTER_EXACT
	 * @param bonlyNeededTables join only the tables the fields, filters and sorts need
	 * @param bcheck a field, filter or sort no table of the data source holds throws an IMException
	 * (else it is left out)
	 */
	public DBLDSWrapperNatSqlResult(TableDescriptor td, DBLayoutDataSource ds, int ifilterMode, boolean bonlyNeededTables, boolean bcheck) throws IMException
	{
		super(td);
		m_ds = ds;
		m_ifilterMode = ifilterMode;
		m_bonlyNeededTables = bonlyNeededTables;
		m_bcheck = bcheck;
		TableParams tp = td.getTableParams();
		for (String s : tp.getFields())
			resolve(s);
		for (Object o : tp.getFilters().keySet())
			resolve((String)o);
		for (String s : tp.getSorts())
			resolve(s.startsWith("-") ? s.substring(1) : s);
	}

	/** fields fetched besides the shown ones */
	public void setRequiredFields(String[] fields)
	{
		m_requiredFields = fields == null ? new String[0] : fields;
	}

	private String resolve(String sfieldID) throws IMException
	{
		String stable = m_tables.get(sfieldID);
		if (stable == null && !m_tables.containsKey(sfieldID))
		{
			stable = m_ds.findTableOf(sfieldID);
			if (stable == null && m_bcheck)
				throw new IMException("Field " + sfieldID + " is in no table of the data source " + m_ds.getMainTable());
			m_tables.put(sfieldID, stable);
		}
		return stable;
	}

	private String column(String sfieldID) throws IMException
	{
		String stable = resolve(sfieldID);
		return stable == null ? null : stable + "." + DBLayoutDataSource.getDbName(sfieldID, stable);
	}

	private void query() throws IMException, SQLException
	{
		TableParams tp = m_descriptor.getTableParams();
		List<String> fields = DBLayoutFactory.getFieldIDs(m_ds.getIDField());
		for (String[] as : new String[][] { tp.getFields(), m_requiredFields })
			for (String s : as)
				if (!fields.contains(s) && column(s) != null)
					fields.add(s);
		StringBuffer sbWhere = new StringBuffer();
		List<String> params = new ArrayList<String>();
		Properties filters = tp.getFilters();
		for (String s : filters.stringPropertyNames())
		{
			String scol = column(s);
			if (scol == null)
				continue;
			sbWhere.append((params.size() == 0 ? " WHERE " : " AND ") + scol + (m_ifilterMode == FILTER_EXACT ? "=?" : " LIKE ?"));
			String sval = filters.getProperty(s);
			params.add(m_ifilterMode == FILTER_EXACT ? sval : "%" + sval.replaceAll("([\\\\%_])", "\\\\$1") + "%");
		}
		StringBuffer sbOrder = new StringBuffer();
		for (String s : tp.getSorts())
		{
			boolean bdesc = s.startsWith("-");
			String scol = column(bdesc ? s.substring(1) : s);
			if (scol != null)
				sbOrder.append((sbOrder.length() == 0 ? " ORDER BY " : ",") + scol + (bdesc ? " DESC" : ""));
		}
		StringBuffer sbSelect = new StringBuffer();
		for (String s : fields)
			sbSelect.append((sbSelect.length() == 0 ? "" : ",") + column(s));
		Set<String> tables = new HashSet<String>(m_tables.values());
		tables.add(m_ds.getMainTable());
		String ssql = "SELECT DISTINCT " + sbSelect + " FROM " + m_ds.getFromClause(m_bonlyNeededTables ? tables : null) + sbWhere + sbOrder;
		Helper.DEBUG("DBLDSWrapperNatSqlResult", ssql + " " + params);
		PreparedStatement st = m_ds.getConnection().prepareStatement(ssql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for (int i = 0; i < params.size(); i++)
			st.setString(i + 1, params.get(i));
		m_rs = st.executeQuery();
		m_fields = fields;
	}

	public boolean next()
	{
		try
		{
			if (m_rs == null)
				query();
			return m_rs.next();
		}
		catch (IMException | SQLException e)
		{
			throw new RuntimeException(Helper.toString(e), e);
		}
	}

	public String getValue(String sfieldID)
	{
		int i = m_fields == null ? -1 : m_fields.indexOf(sfieldID);
		try
		{
			return i < 0 ? null : m_rs.getString(i + 1);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(Helper.toString(e), e);
		}
	}

	/** the values of the fields in the current row; a null value gives sdefault */
	public List<String> getFldsVal(List<String> fieldIDs, String sdefault)
	{
		List<String> l = new ArrayList<String>();
		for (String s : fieldIDs)
		{
			String sval = getValue(s);
			l.add(sval == null ? sdefault : sval);
		}
		return l;
	}

	/** the values of the main table's ID fields, separated by commas */
	public String getRowID()
	{
		return String.join(",", getFldsVal(DBLayoutFactory.getFieldIDs(m_ds.getIDField()), ""));
	}
}
