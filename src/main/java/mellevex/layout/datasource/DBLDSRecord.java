package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * One record of a DBLDSEntry: a row of a table with its values (by DB column), the values as they
 * were read from the DB, and the records of the joined tables below it. A record not yet in the DB
 * has a generated row ID ("new..."); saving inserts it and gives it its real ID.
 */
public class DBLDSRecord implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String m_stable;
	public List<String> m_rowID;
	public List<FieldPointer> m_IDfields;
	public Map<String, List<DBLDSRecord>> m_children = new LinkedHashMap<String, List<DBLDSRecord>>();
	public Map<String, List<DBLDSRecord>> m_deletedChildren = new LinkedHashMap<String, List<DBLDSRecord>>();
	public DBLDSRecord m_parent;
	private final DBLDSEntry m_entry;
	private final Map<String, String> m_values = new HashMap<String, String>();
	private Map<String, String> m_origValues = new HashMap<String, String>();
	private final Map<String, String> m_fieldIDs = new HashMap<String, String>();
	private boolean m_bnew = true;
	private boolean m_bdeleted = false;

	public DBLDSRecord(String stable, DBLDSEntry entry)
	{
		m_stable = stable;
		m_entry = entry;
		m_IDfields = new Vector<FieldPointer>(entry.getIDField(stable));
		m_rowID = entry.generateUniqueID(stable);
	}

	private String col(String sfieldID)
	{
		return DBLayoutDataSource.getDbName(sfieldID, m_stable).toUpperCase();
	}

	public String getValue(String sfieldID)
	{
		return m_values.get(col(sfieldID));
	}

	public void setValue(String sfieldID, String svalue)
	{
		m_values.put(col(sfieldID), svalue);
		m_fieldIDs.put(col(sfieldID), sfieldID);
	}

	boolean isIDField(String sfieldID)
	{
		for (FieldPointer fp : m_IDfields)
			if (fp.m_sfieldID.equals(sfieldID))
				return true;
		return false;
	}

	public boolean isNew()
	{
		return m_bnew;
	}

	public boolean isDeleted()
	{
		return m_bdeleted;
	}

	public void setDeleted()
	{
		m_bdeleted = true;
	}

	/** Takes a new row ID (re-keyed in the entry); the ID fields take its values. */
	public void setID(List<String> rowID)
	{
		List<String> old = m_rowID;
		m_rowID = new Vector<String>(rowID);
		for (int i = 0; i < m_IDfields.size() && i < m_rowID.size(); i++)
			setValue(m_IDfields.get(i).m_sfieldID, m_rowID.get(i));
		m_entry.updateID(m_stable, old, m_rowID);
	}

	/** Reads the row and, through the joins, the records below it. */
	public void initFromDB(List<String> rowID) throws SQLException
	{
		m_values.clear();
		setID(rowID);
		List<String> params = new Vector<String>();
		PreparedStatement st = prepare(m_entry.m_dataSource.getConnection(), "SELECT * FROM " + m_entry.m_dataSource.getTableSqlform(m_stable) + whereID(params), params, false);
		try
		{
			ResultSet rs = st.executeQuery();
			if (rs.next())
				loadRow(rs);
		}
		finally
		{
			st.close();
		}
	}

	private void loadRow(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++)
			m_values.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
		m_origValues = new HashMap<String, String>(m_values);
		m_bnew = false;
		loadChildren();
	}

	private void loadChildren() throws SQLException
	{
		DBLayoutDataSource ds = m_entry.m_dataSource.getJoinDataSource(m_stable);
		for (String stable : ds.getJoinedTableNames())
		{
			List<FieldPointer> joinFields = m_entry.getIDField(stable);
			List<String> vals = new Vector<String>();
			for (FieldPointer fp : joinFields)
				vals.add(getValue(fp.m_sfieldID));
			if (vals.contains(null))
				continue;
			PreparedStatement st = prepare(ds.getConnection(), "SELECT * FROM " + ds.getTableSqlform(stable) + whereFields(stable, joinFields), vals, false);
			try
			{
				ResultSet rs = st.executeQuery();
				while (rs.next())
				{
					DBLDSRecord child = m_entry.addRecord(stable, this);
					List<String> rowID = new Vector<String>();
					for (FieldPointer fp : joinFields)
						rowID.add(rs.getString(DBLayoutDataSource.getDbName(fp.m_sfieldID, stable)));
					child.setID(rowID);
					child.loadRow(rs);
				}
			}
			finally
			{
				st.close();
			}
		}
	}

	/**
	 * Takes the posted values (inputs "qe_" + form input name) of the entry's records, where the
	 * field is editable and the value differs from the posted original ("qo_" + name), if any.
	 */
	public void initFromRequest(IMRequest request)
	{
		for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();)
		{
			String sname = (String)e.nextElement();
			if (!sname.startsWith("qe_"))
				continue;
			FieldInstancePointer fip = FieldInstancePointer.decomposeFormInputName(sname);
			DBLDSRecord rec = fip == null ? null : m_entry.getRecord(fip.m_source.m_stable, fip.m_rowIDs);
			if (rec == null || !m_entry.m_dataSource.isEditable(fip))
				continue;
			// the field's type reads the input; null means nothing was entered to change (a password)
			String svalue;
			try
			{
				svalue = IMType.getTypeFor(IMBaseFieldManager.staticGetTypeCode(fip.m_sfieldID)).convertNewValue(request.getSession().request, sname.substring(3));
			}
			catch (IMException ex)
			{
				throw new RuntimeException(ex);
			}
			if (svalue == null)
				continue;
			String sorig = request.getVal("qo_" + sname.substring(3));
			if (sorig == null || !sorig.equals(svalue))
				rec.setValue(fip.m_sfieldID, svalue);
		}
	}

	public void addChild(DBLDSRecord child)
	{
		child.m_parent = this;
		List<DBLDSRecord> l = m_children.get(child.m_stable);
		if (l == null)
			m_children.put(child.m_stable, l = new Vector<DBLDSRecord>());
		l.add(child);
	}

	/** Takes the child out; one already in the DB is kept as deleted until the next save. */
	public void removeChild(DBLDSRecord child)
	{
		List<DBLDSRecord> l = m_children.get(child.m_stable);
		if (l == null || !l.remove(child))
			return;
		child.m_bdeleted = true;
		if (!child.m_bnew)
		{
			List<DBLDSRecord> d = m_deletedChildren.get(child.m_stable);
			if (d == null)
				m_deletedChildren.put(child.m_stable, d = new Vector<DBLDSRecord>());
			d.add(child);
		}
	}

	/** this record (if bincludeMe) and all records below it, deleted children included */
	public List<DBLDSRecord> getSubTreeRecs(boolean bincludeMe)
	{
		List<DBLDSRecord> l = new Vector<DBLDSRecord>();
		if (bincludeMe)
			l.add(this);
		for (Map<String, List<DBLDSRecord>> m : List.of(m_children, m_deletedChildren))
			for (List<DBLDSRecord> recs : m.values())
				for (DBLDSRecord r : recs)
					l.addAll(r.getSubTreeRecs(true));
		return l;
	}

	/** Makes this record and those below it new records (fresh IDs), e.g. to save a copy. */
	public void resetIDs()
	{
		for (FieldPointer fp : m_IDfields)
			m_values.remove(col(fp.m_sfieldID));
		List<String> old = m_rowID;
		m_rowID = m_entry.generateUniqueID(m_stable);
		m_entry.updateID(m_stable, old, m_rowID);
		m_bnew = true;
		m_origValues = new HashMap<String, String>();
		m_deletedChildren.clear();
		for (List<DBLDSRecord> recs : m_children.values())
			for (DBLDSRecord r : recs)
				r.resetIDs();
	}

	/**
	 * Writes this record and those below it to the DB (records of read-only tables are left as
	 * they are): INSERT for new ones, UPDATE of the changed columns, DELETE for deleted ones.
	 * Returns the fields whose values were written.
	 */
	public Set<FieldInstancePointer> saveToDB(DBLayoutDataSource ds) throws SQLException
	{
		Set<FieldInstancePointer> changed = new HashSet<FieldInstancePointer>();
		boolean beditable = ds.getJoinDataSource(m_stable).isTableEditable();
		if (m_bdeleted)
		{
			for (DBLDSRecord r : getSubTreeRecs(false))
			{
				r.m_bdeleted = true;
				r.deleteRow(ds, changed);
			}
			deleteRow(ds, changed);
			return changed;
		}
		for (List<DBLDSRecord> recs : m_deletedChildren.values())
			for (DBLDSRecord r : recs)
			{
				r.m_bdeleted = true;
				changed.addAll(r.saveToDB(ds));
			}
		m_deletedChildren.clear();
		// a child takes the join values of this record, or gives them when this record has none
		for (List<DBLDSRecord> recs : m_children.values())
			for (DBLDSRecord r : recs)
			{
				for (FieldPointer fp : r.m_IDfields)
					if (isEmpty(r.getValue(fp.m_sfieldID)))
						r.m_values.put(r.col(fp.m_sfieldID), getValue(fp.m_sfieldID));
				changed.addAll(r.saveToDB(ds));
				for (FieldPointer fp : r.m_IDfields)
					if (isEmpty(getValue(fp.m_sfieldID)) && !isEmpty(r.getValue(fp.m_sfieldID)))
						setValue(fp.m_sfieldID, r.getValue(fp.m_sfieldID));
			}
		if (beditable)
		{
			if (m_bnew)
				insertRow(ds, changed);
			else
				updateRow(ds, changed);
			m_origValues = new HashMap<String, String>(m_values);
		}
		return changed;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	private void addChanged(Set<FieldInstancePointer> changed, String scol)
	{
		String sfieldID = m_fieldIDs.get(scol);
		if (sfieldID != null)
			changed.add(new FieldInstancePointer(new FieldPointer(m_stable, sfieldID), m_rowID));
	}

	/** " WHERE table.column=? AND ..." over the fields */
	private static String whereFields(String stable, List<FieldPointer> fields)
	{
		StringBuffer sb = new StringBuffer(" WHERE ");
		for (int i = 0; i < fields.size(); i++)
			sb.append((i > 0 ? " AND " : "") + stable + "." + DBLayoutDataSource.getDbName(fields.get(i).m_sfieldID, stable) + "=?");
		return sb.toString();
	}

	/** The WHERE clause on this record's ID fields; their values are added to params. */
	private String whereID(List<String> params)
	{
		for (int i = 0; i < m_IDfields.size(); i++)
			params.add(i < m_rowID.size() ? m_rowID.get(i) : null);
		return whereFields(m_stable, m_IDfields);
	}

	private void deleteRow(DBLayoutDataSource ds, Set<FieldInstancePointer> changed) throws SQLException
	{
		if (m_bnew || !ds.getJoinDataSource(m_stable).isTableEditable())
			return;
		List<String> params = new Vector<String>();
		execute(ds.getConnection(), "DELETE FROM " + m_stable + whereID(params), params, false);
		for (String scol : m_origValues.keySet())
			addChanged(changed, scol);
		m_bnew = true;
	}

	private void updateRow(DBLayoutDataSource ds, Set<FieldInstancePointer> changed) throws SQLException
	{
		StringBuffer sb = new StringBuffer();
		List<String> params = new Vector<String>();
		for (Map.Entry<String, String> e : m_values.entrySet())
		{
			String sorig = m_origValues.get(e.getKey());
			if (e.getValue() == null ? sorig == null : e.getValue().equals(sorig))
				continue;
			sb.append((params.size() > 0 ? "," : "") + e.getKey() + "=?");
			params.add(e.getValue());
			addChanged(changed, e.getKey());
		}
		if (params.size() > 0)
			execute(ds.getConnection(), "UPDATE " + m_stable + " SET " + sb + whereID(params), params, false);
	}

	/** An ID field without a value is left to the DB (auto increment) and read back. */
	private void insertRow(DBLayoutDataSource ds, Set<FieldInstancePointer> changed) throws SQLException
	{
		Set<String> idCols = new HashSet<String>();
		for (FieldPointer fp : m_IDfields)
			idCols.add(col(fp.m_sfieldID));
		StringBuffer sb = new StringBuffer();
		List<String> params = new Vector<String>();
		List<String> cols = new Vector<String>();
		for (Map.Entry<String, String> e : m_values.entrySet())
		{
			if (e.getValue() == null || (e.getValue().length() == 0 && idCols.contains(e.getKey())))
				continue;
			sb.append((params.size() > 0 ? "," : "") + e.getKey());
			params.add(e.getValue());
			cols.add(e.getKey());
		}
		String sgenerated = execute(ds.getConnection(), "INSERT INTO " + m_stable + " (" + sb + ") VALUES (" + "?,".repeat(params.size()).replaceAll(",$", "") + ")", params, true);
		List<String> rowID = new Vector<String>();
		for (FieldPointer fp : m_IDfields)
		{
			String s = getValue(fp.m_sfieldID);
			rowID.add(s == null || s.length() == 0 ? sgenerated : s);
		}
		setID(rowID);
		m_bnew = false;
		for (String scol : cols)
			addChanged(changed, scol);
	}

	private static PreparedStatement prepare(Connection con, String ssql, List<String> params, boolean bkeys) throws SQLException
	{
		PreparedStatement st = con.prepareStatement(ssql, bkeys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
		for (int i = 0; i < params.size(); i++)
			st.setString(i + 1, params.get(i));
		return st;
	}

	private static String execute(Connection con, String ssql, List<String> params, boolean bkeys) throws SQLException
	{
		PreparedStatement st = prepare(con, ssql, params, bkeys);
		try
		{
			st.executeUpdate();
			ResultSet rs = bkeys ? st.getGeneratedKeys() : null;
			return rs != null && rs.next() ? rs.getString(1) : null;
		}
		finally
		{
			st.close();
		}
	}

	public String toString(String sindent)
	{
		StringBuffer sb = new StringBuffer(sindent + m_stable + m_rowID + (m_bnew ? " new" : "") + (m_bdeleted ? " deleted" : "") + " " + m_values + "\n");
		for (List<DBLDSRecord> recs : m_children.values())
			for (DBLDSRecord r : recs)
				sb.append(r.toString(sindent + "  "));
		return sb.toString();
	}
}
