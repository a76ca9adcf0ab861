package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A main table with a tree of joined tables. Each joined table hangs below a table already in the
 * tree and is joined on one or more fields: the parent's and the child's columns of those fields
 * are equal, and the join fields are the child's ID fields. Every node of the tree is a
 * DBLayoutDataSource; the root keeps the session, the entry with the records and the repeat
 * pointers. Values come from the entry, which is read from the DB when the data source was made
 * for one row.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
	private final DBLayoutDataSource m_root;
	private final DBLayoutDataSource m_parent;
	private final String m_stable;
	private final List<FieldPointer> m_IDfields = new Vector<FieldPointer>();
	private final Map<String, DBLayoutDataSource> m_joins = new LinkedHashMap<String, DBLayoutDataSource>();
	private boolean m_beditable = true;
	private String m_ssqlform;
	// kept by the root
	private IMSession m_session;
	private String m_slayoutType;
	private List<String> m_rowID;
	private DBLDSEntry m_entry;
	private final Map<String, Integer> m_repeat = new HashMap<String, Integer>();
	private final Set<FieldInstancePointer> m_nonEditable = new HashSet<FieldInstancePointer>();

	/** A data source over one row (srowID) of the table; values are read from the DB. */
	public DBLayoutDataSource(IMSession session, Connection con, String stable, String sidField, String srowID)
	{
		this(session, con, stable, sidField, srowID == null ? null : DBLDSEntry.asList(srowID), null);
	}

	/**
	 * rowID: the row whose values are read from the DB when no entry is set; may be null. con is
	 * not kept (callers pass null): the data source works on the environment's DB.
	 */
	public DBLayoutDataSource(IMSession session, Connection con, String stable, String sidField, List<String> rowID, String slayoutType)
	{
		m_root = this;
		m_parent = null;
		m_stable = stable;
		m_IDfields.add(new FieldPointer(stable, sidField));
		m_session = session;
		m_rowID = rowID;
		m_slayoutType = slayoutType;
	}

	private DBLayoutDataSource(DBLayoutDataSource parent, String stable, List<String> fields)
	{
		m_root = parent.m_root;
		m_parent = parent;
		m_stable = stable;
		for (String sfield : fields)
			m_IDfields.add(new FieldPointer(stable, sfield));
	}

	public void addJoinTable(String sparentTable, String stable, String sfield)
	{
		addJoinTable(sparentTable, stable, DBLDSEntry.asList(sfield));
	}

	public void addJoinTable(String sparentTable, String stable, List<String> fields)
	{
		DBLayoutDataSource parent = getJoinDataSource(sparentTable);
		if (parent == null)
			throw new RuntimeException("Joining " + stable + " to " + sparentTable + ", which is not in the data source.");
		parent.m_joins.put(stable, new DBLayoutDataSource(parent, stable, fields));
	}

	/** the node of the table in this data source's tree; null when the table is not in it */
	public DBLayoutDataSource getJoinDataSource(String stable)
	{
		for (DBLayoutDataSource ds : m_root.getSubtree())
			if (ds.m_stable.equals(stable))
				return ds;
		return null;
	}

	/** the tables joined directly below this node's table */
	public Collection<String> getJoinedTableNames()
	{
		return m_joins.keySet();
	}

	/** this node and all nodes below it, parents before children */
	public List<DBLayoutDataSource> getSubtree()
	{
		List<DBLayoutDataSource> l = new Vector<DBLayoutDataSource>();
		l.add(this);
		for (DBLayoutDataSource ds : m_joins.values())
			l.addAll(ds.getSubtree());
		return l;
	}

	public List<FieldPointer> getIDField()
	{
		return m_root.m_IDfields;
	}

	/** the ID fields of the table (for a joined table its join fields); empty if it is not in the tree */
	public List<FieldPointer> getIDField(String stable)
	{
		DBLayoutDataSource ds = getJoinDataSource(stable);
		return ds == null ? new Vector<FieldPointer>() : ds.m_IDfields;
	}

	public String getMainTable()
	{
		return m_root.m_stable;
	}

	public String getTable()
	{
		return m_stable;
	}

	public String getLayoutType()
	{
		return m_root.m_slayoutType;
	}

	public IMSession getSession()
	{
		return m_root.m_session;
	}

	public Connection getConnection() throws SQLException
	{
		return IMEnv.getDB();
	}

	public DBLDSEntry getEntry()
	{
		return m_root.m_entry;
	}

	public void setEntry(DBLDSEntry entry)
	{
		m_root.m_entry = entry;
	}

	public void setEditable(String stable, boolean beditable)
	{
		getJoinDataSource(stable).m_beditable = beditable;
	}

	public void setSubtreeReadonly(String stable)
	{
		for (DBLayoutDataSource ds : getJoinDataSource(stable).getSubtree())
			ds.m_beditable = false;
	}

	boolean isTableEditable()
	{
		return m_beditable;
	}

	/** sqlform replaces the table name in FROM clauses; it must keep the table name as alias */
	public void setTableSqlform(String stable, String sqlform)
	{
		getJoinDataSource(stable).m_ssqlform = sqlform;
	}

	/** the table as it stands in a FROM clause */
	String getTableSqlform(String stable)
	{
		DBLayoutDataSource ds = getJoinDataSource(stable);
		return ds == null || ds.m_ssqlform == null ? stable : ds.m_ssqlform;
	}

	public void setRepeatPointer(int i)
	{
		setRepeatPointer(m_stable, i);
	}

	/** which of the records of a joined table (below the current parent record) is the current one */
	public void setRepeatPointer(String stable, int i)
	{
		m_root.m_repeat.put(stable, i);
	}

	private int getRepeatPointer(String stable)
	{
		Integer i = m_root.m_repeat.get(stable);
		return i == null ? 0 : i;
	}

	public void addToNonEditableFields(FieldInstancePointer fip)
	{
		m_root.m_nonEditable.add(fip);
	}

	/** The current record of the table: the root record, then along the joins by repeat pointer. */
	public DBLDSRecord getCurrentRecord(String stable)
	{
		DBLayoutDataSource ds = getJoinDataSource(stable);
		DBLDSEntry entry = getLoadedEntry();
		if (ds == null || entry == null)
			return null;
		List<DBLayoutDataSource> path = new Vector<DBLayoutDataSource>();
		for (; ds.m_parent != null; ds = ds.m_parent)
			path.add(0, ds);
		DBLDSRecord rec = entry.getRootRecord();
		for (DBLayoutDataSource node : path)
		{
			List<DBLDSRecord> l = rec == null ? null : rec.m_children.get(node.m_stable);
			int i = getRepeatPointer(node.m_stable);
			rec = l == null || i >= l.size() ? null : l.get(i);
		}
		return rec;
	}

	private DBLDSEntry getLoadedEntry()
	{
		DBLayoutDataSource root = m_root;
		if (root.m_entry == null && root.m_rowID != null)
		{
			DBLDSEntry entry = new DBLDSEntry(root);
			try
			{
				entry.initFromDB(root.m_rowID);
				root.m_entry = entry;
			}
			catch (SQLException e)
			{
				Helper.ERRORLOG("DBLayoutDataSource", Helper.throwable2String(e));
				root.m_rowID = null;
			}
		}
		return root.m_entry;
	}

	private DBLDSRecord getRecord(FieldPointer fp, String stable)
	{
		if (fp instanceof FieldInstancePointer)
		{
			DBLDSEntry entry = getLoadedEntry();
			return entry == null ? null : entry.getRecord(stable, ((FieldInstancePointer)fp).m_rowIDs);
		}
		return getCurrentRecord(stable);
	}

	public String getValue(FieldPointer fp)
	{
		DBLDSRecord rec = getRecord(fp, resolveTable(fp));
		return rec == null ? null : rec.getValue(fp.m_sfieldID);
	}

	public String getFormInputName(FieldPointer fp)
	{
		return getInstance(fp).composeFormInputName();
	}

	/** the pointer to the field in the current record ("" as row ID when there is none) */
	private FieldInstancePointer getInstance(FieldPointer fp)
	{
		if (fp instanceof FieldInstancePointer)
			return (FieldInstancePointer)fp;
		String stable = resolveTable(fp);
		DBLDSRecord rec = getCurrentRecord(stable);
		FieldPointer tfp = new FieldPointer(stable, fp.m_sfieldID);
		return rec == null ? new FieldInstancePointer(tfp, "") : new FieldInstancePointer(tfp, rec.m_rowID);
	}

	/**
	 * Editable when its table is, the field of that record was not made read-only and it is not an
	 * ID field of a record already in the DB.
	 */
	public boolean isEditable(FieldPointer fp)
	{
		String stable = resolveTable(fp);
		DBLayoutDataSource ds = getJoinDataSource(stable);
		DBLDSRecord rec = getRecord(fp, stable);
		return ds != null && ds.m_beditable && !m_root.m_nonEditable.contains(getInstance(fp))
			&& (rec == null || rec.isNew() || !rec.isIDField(fp.m_sfieldID));
	}

	/** the pointer's table, else the first table of the tree that has the field's column */
	public String resolveTable(FieldPointer fp)
	{
		if (fp.m_source.m_stable != null)
			return fp.m_source.m_stable;
		String s = findTableOf(fp.m_sfieldID);
		return s == null ? getMainTable() : s;
	}

	/** the first table of the tree (main table first) that holds the field; null if none */
	public String findTableOf(String sfieldID)
	{
		for (DBLayoutDataSource ds : m_root.getSubtree())
			if (IMBaseFieldManager.staticGetDbName(sfieldID, ds.m_stable) != null)
				return ds.m_stable;
		return null;
	}

	/**
	 * The FROM clause over the main table and the joined tables (LEFT JOINs on the join fields);
	 * with stables given, only those tables and the tables on their way to the main table.
	 */
	public String getFromClause(Collection<String> stables)
	{
		StringBuffer sb = new StringBuffer(m_root.getTableSqlform(getMainTable()));
		for (DBLayoutDataSource ds : m_root.getSubtree())
		{
			if (ds.m_parent == null || (stables != null && !ds.isOnPathTo(stables)))
				continue;
			sb.append(" LEFT JOIN " + getTableSqlform(ds.m_stable) + " ON ");
			for (int i = 0; i < ds.m_IDfields.size(); i++)
			{
				String sfieldID = ds.m_IDfields.get(i).m_sfieldID;
				sb.append((i > 0 ? " AND " : "") + ds.m_parent.m_stable + "." + getDbName(sfieldID, ds.m_parent.m_stable)
					+ "=" + ds.m_stable + "." + getDbName(sfieldID, ds.m_stable));
			}
		}
		return sb.toString();
	}

	private boolean isOnPathTo(Collection<String> stables)
	{
		for (DBLayoutDataSource ds : getSubtree())
			if (stables.contains(ds.m_stable))
				return true;
		return false;
	}

	/** the DB column of a field in a table (its own column, or the ID itself, when the table has no definition) */
	public static String getDbName(String sfieldID, String stable)
	{
		String s = IMBaseFieldManager.staticGetDbName(sfieldID, stable);
		if (s == null)
			s = IMBaseFieldManager.staticGetDbName(sfieldID);
		return s == null ? sfieldID : s;
	}
}
