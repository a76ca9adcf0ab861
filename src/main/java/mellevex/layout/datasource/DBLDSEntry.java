/*
 * Keeps one data-entry form as a tree of DBLDSRecord objects rooted at m_rootRecord, with
 * m_recordMap indexing every record by table and row id, and saves or loads that tree as a
 * serialized .rec file. Writing clears the data source and map fields before serialization and
 * puts them back afterwards; reading attaches the caller's data source and rebuilds the map by
 * walking the tree. addRecord, removeRecord and updateID keep the map in step with the tree.
 * initFromDB, or addRecord with a null parent, must set the root before initFromRequest, saveToDB,
 * resetIDs or toString, which all use it.
 */
package mellevex.layout.datasource;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.Format;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class DBLDSEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by RecordPointer(table, rowID); it is null only while a write is running, and is
	 * rebuilt from m_rootRecord after a read.
	 */
	public Map<RecordPointer, DBLDSRecord> m_recordMap;
	/**
	 * It is not stored in the file; the reader supplies it.
	 */
	DBLayoutDataSource m_dataSource;
	/**
	 * Static and shared by every entry, so ids generated in the same millisecond still differ.
	 */
	private static final AtomicInteger keyPointer = new AtomicInteger();
	private String m_sFileName = null;
	/**
	 * Static, shared by all entries for choosing entry names; getEntryName wraps it from
	 * Integer.MAX_VALUE to Integer.MIN_VALUE.
	 */
	private static int counter = 0;
	/**
	 * Serialized with the entry; the map is rebuilt from this tree after a read.
	 */
	private DBLDSRecord m_rootRecord;

	public Set<String> m_wasPrinted = new HashSet<String>();

	/**
	 * Pre-incremented before use, so the first temporary name tried is entry_1.
	 */
	private static long TEFNCOUNTER = 0;

	/**
	 * getEntryName fixes the name on first use, so writing the same entry again overwrites the
	 * same file in the session directory.
	 */
	public static String writeFile(IMSession session, DBLDSEntry entry)
			throws FileNotFoundException, IOException {
		// data source and record map are not serialized; they are restored after writing
		DBLayoutDataSource dataSource = entry.m_dataSource;
		entry.m_dataSource = null;
		Map recMap = entry.m_recordMap;
		entry.m_recordMap = null;

		String sEntryName = entry.getEntryName(session);
		// The two fields are put back after the write, also when it fails.
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(
				getEntryFileName(session, sEntryName)))) {
			os.writeObject(entry);
		} finally {
			entry.m_dataSource = dataSource;
			entry.m_recordMap = recMap;
		}
		return sEntryName;
	}

	public static String writeTmpFile(IMSession session, DBLDSEntry entry)
			throws FileNotFoundException, IOException {
		// Each call picks a new name, so every call makes a separate file.
		return writeTmpFile(session, entry, generateTmpEntryName());
	}

	/**
	 * The caller's name goes through entryPath, which rejects names that resolve outside the TMP
	 * directory.
	 */
	public static String writeTmpFile(IMSession session, DBLDSEntry entry, String entryName)
			throws FileNotFoundException, IOException {
		DBLayoutDataSource dataSource = entry.m_dataSource;
		entry.m_dataSource = null;
		Map recMap = entry.m_recordMap;
		entry.m_recordMap = null;
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(
				getTmpEntryFileName(entryName)))) {
			os.writeObject(entry);
		} finally {
			entry.m_dataSource = dataSource;
			entry.m_recordMap = recMap;
		}
		return entryName;
	}

	/**
	 * The dataSource must be non-null even when the file is missing, because its session's request
	 * URI goes into the exception.
	 */
	private static DBLDSEntry readFile_(IMSession session, String sEntryName, String sFileName, DBLayoutDataSource dataSource, boolean bKeepFile)
			throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		if (!new File(sFileName).exists()) {
			session.out.flush();
			throw new IMContextException(LocalizedMessage.getCompoundMessage(
					"EXCEPTION_CONTEXT_MISSING_MESSAGE",
					new Format[] { null },
					new Object[] {sEntryName},
					false), dataSource.getSession().request.getRequestURI());
		}
		DBLDSEntry entry;
		try (ObjectInputStream os = new ObjectInputStream(new FileInputStream(sFileName))) {
			entry = (DBLDSEntry) os.readObject();
		}
		// Without bKeepFile the file is deleted after a successful read, so a second read of the
		// same name ends in IMContextException.
		if (!bKeepFile) {
			new File(sFileName).delete();
		}
		entry.m_dataSource = dataSource;
		// The map was not written to the file and must be rebuilt before getRecord or removeRecord
		// can find anything.
		entry.resetRecordMap();
		return entry;
	}

	/**
	 * After deserialization m_recordMap is null, so a new map is made; otherwise the existing one
	 * is emptied before refilling.
	 */
	private void resetRecordMap() {
		if (m_recordMap == null) {
			m_recordMap = new HashMap<RecordPointer, DBLDSRecord>();
		} else {
			m_recordMap.clear();
		}
		fillRecordMap(m_rootRecord);
	}
	
	/**
	 * Walks depth first and also indexes the records under m_deletedChildren, so deleted records
	 * can still be found by pointer.
	 */
	private void fillRecordMap(DBLDSRecord dsRecord) {
		RecordPointer rp = new RecordPointer(dsRecord.m_stable, dsRecord.m_rowID);
		m_recordMap.put(rp, dsRecord);
		Iterator iter = dsRecord.m_children.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			List children = (List)dsRecord.m_children.get(key);
			for (int i = 0; i < children.size(); i++) {
				DBLDSRecord child = (DBLDSRecord)children.get(i);
				fillRecordMap(child);
			}
		}
		iter = dsRecord.m_deletedChildren.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			List children = (List)dsRecord.m_deletedChildren.get(key);
			for (int i = 0; i < children.size(); i++) {
				DBLDSRecord child = (DBLDSRecord)children.get(i);
				fillRecordMap(child);
			}
		}
	}

	public static DBLDSEntry readFile(IMSession session, String sEntryName, DBLayoutDataSource dataSource)
			throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		// Deletes the file after reading.
		return readFile(session, sEntryName, dataSource, false);
	}
	
	public static DBLDSEntry readFile(IMSession session, String sEntryName, DBLayoutDataSource dataSource, boolean bKeepFile)
			throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		String sFileName = getEntryFileName(session, sEntryName);
		Helper.DEBUG("DBLDSEntry", "filename: "+sFileName);
		return readFile_(session, sEntryName, sFileName, dataSource, bKeepFile);
	}

	public static DBLDSEntry readTmpFile(IMSession session, String sEntryName, DBLayoutDataSource dataSource)
			throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		return readTmpFile(session, sEntryName, dataSource, false);
	}
	
	public static DBLDSEntry readTmpFile(IMSession session, String sEntryName, DBLayoutDataSource dataSource, boolean bKeepFile)
			throws FileNotFoundException, IOException, ClassNotFoundException, IMContextException {
		String sFileName = getTmpEntryFileName(sEntryName);
		return readFile_(session, sEntryName, sFileName, dataSource, bKeepFile);
	}

	/**
	 * Uses the default data source of the current session for dlSource.
	 */
	public static DBLDSEntry createEntryFromDB(String dlSource, List<String> rowID) throws Exception {
		DBLDSEntry entry = new DBLDSEntry(DBLayoutFactory.getDefaultDBLDS(IMSession.getSession(), dlSource));
		entry.initFromDB(rowID);
		return entry;
	}

	public List<FieldPointer> getIDField(String sTable) {
		return m_dataSource.getIDField(sTable);
	}

	public void setNonEditable(FieldInstancePointer fip) {
		m_dataSource.addToNonEditableFields(fip);
	}

	/**
	 * Tries entry_<counter> and moves on while that file exists; for example, if entry_0 and
	 * entry_1 exist, the name is entry_2. The name is then kept for this entry.
	 */
	public synchronized String getEntryName(IMSession session) {
		if (m_sFileName == null) {
			//zistim ci existuje file pre okamzite id:
			while (new File(getEntryFileName(session, "entry_"+counter)).exists()) {
				if (counter < Integer.MAX_VALUE) {
					++counter;
				} else {
					counter = Integer.MIN_VALUE;
				}
			}
			m_sFileName = "entry_"+counter;
		}
		return m_sFileName;
	}

	public String getEntryFileName(IMSession session) {
		return getEntryFileName(session, getEntryName(session));
	}

	/**
	 * Gives USERS_DATA/<profile user>/Session_<sid>/<entryName>.rec.
	 */
	public static String  getEntryFileName(IMSession session, String entryName) {
		return entryPath(IMEnvBase.getEnv("USERS_DATA")+"/"+session.getProfileUser()+"/Session_"+session._sid, entryName);
	}

	public static String getTmpEntryFileName(String entryName) {
		return entryPath(IMEnvBase.getEnv("TMP"), entryName);
	}

	/**
	 * Both paths are made canonical before comparing, so a name such as ../x, which ends outside
	 * sDir, is rejected. The separator is appended so that a sibling directory sharing a prefix,
	 * such as /tmpx against /tmp, does not pass. An IOException is also reported as
	 * IllegalArgumentException.
	 */
	private static String entryPath(String sDir, String entryName) {
		String sPath = sDir + "/" + entryName + ".rec";
		try {
			String sBase = new File(sDir + "/").getCanonicalPath();
			if (!sBase.endsWith(File.separator)) {
				sBase += File.separator;
			}
			if (!new File(sPath).getCanonicalPath().startsWith(sBase)) {
				throw new IllegalArgumentException("Invalid entry name: " + entryName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid entry name: " + entryName, e);
		}
		return sPath;
	}

	/**
	 * Synchronized because the static counter is read and incremented here; names whose file
	 * already exists are skipped.
	 */
	public synchronized static String generateTmpEntryName() {
		while (new File(getTmpEntryFileName("entry_"+(++TEFNCOUNTER))).exists());
		return "entry_" + TEFNCOUNTER;
	}

	public DBLDSEntry(DBLayoutDataSource dbLDS) {
		m_recordMap = new HashMap<RecordPointer, DBLDSRecord>();
		m_dataSource = dbLDS;
	}

	/**
	 * Wraps a single-column key in the list form that row ids use.
	 */
	public static List<String> asList(String sKey) {
		List<String> retList = new Vector<String>();
		retList.add(sKey);
		return retList;
	}

	public void initFromDB(String sId) throws SQLException {
		initFromDB(asList(sId));
	}

	/**
	 * Clears the map, makes a new root through addRecord with a null parent, loads it, and then
	 * resets the data source's repeat pointer to 0.
	 */
	public void initFromDB(List<String> rowID) throws SQLException {
		m_recordMap.clear();
		addRecord(m_dataSource.getTable(), null).initFromDB(rowID);
		m_dataSource.setRepeatPointer(0);
	}

	public void initFromRequest(IMRequest request) {
		m_rootRecord.initFromRequest(request);
	}

	public Set<FieldInstancePointer> saveToDB() throws SQLException {
		return m_rootRecord.saveToDB(m_dataSource);
	}

	/**
	 * Makes one id per ID column of the table, in the form new<millis>_<n>; for example, two
	 * columns at millis 1000 with keyPointer at 5 give new1000_5 and new1000_6.
	 */
	public synchronized List<String> generateUniqueID(String sTable) {
		List generatedIds = new Vector<String>();
		int size = m_dataSource.getIDField(sTable).size();
		for (int i = 0; i < size; i++) {
			generatedIds.add("new"+System.currentTimeMillis()+"_"+keyPointer.getAndIncrement());
		}
		return generatedIds;
	}

	/**
	 * An unknown pointer only logs the map and returns; otherwise the record is detached from its
	 * parent and every record returned by getSubTreeRecs(true) is removed from the map.
	 */
	public void removeRecord(String sTable, List<String> rowID) {
		RecordPointer rp = new RecordPointer(sTable, rowID);
		Helper.DEBUG("DBLDSEntry.removeRecord", "removing " + rp);
		Helper.debugTrace();
		DBLDSRecord recToRemove = m_recordMap.get(rp);
		if (recToRemove == null) {
			Helper.DEBUG("DBLDSEntry.removeRecord", "recordMap=" + Helper.toString(m_recordMap));
			return;
		}
		if (recToRemove.m_parent != null) {
			recToRemove.m_parent.removeChild(recToRemove);
		}
		List<DBLDSRecord> orphaned = recToRemove.getSubTreeRecs(true);
		for (DBLDSRecord r  : orphaned) {
			m_recordMap.remove(new RecordPointer(r.m_stable, r.m_rowID));
		}
	}

	/**
	 * A null parent is allowed only for a table whose join data source is this data source itself,
	 * and the new record then replaces the root. With a parent, sTable must be one of the tables
	 * joined to the parent's table. The map key uses the row id the DBLDSRecord constructor
	 * assigned.
	 */
	public DBLDSRecord addRecord(String sTable, DBLDSRecord parent) {
		DBLDSRecord rec = new DBLDSRecord(sTable, this);
		if (parent == null) {
			if (m_dataSource.getJoinDataSource(sTable) != m_dataSource) {
				throw new RuntimeException("Adding a record into a joined table without defining a \"parent\" record.");
			}
			m_rootRecord = rec;
		} else {
			if (!m_dataSource.getJoinDataSource(parent.m_stable).getJoinedTableNames().contains(sTable)) {
				throw new RuntimeException("Adding a record into a table that is not joined to the specified \"parent\" record's table.");
			}
			parent.addChild(rec);
		}
		RecordPointer rp = new RecordPointer(sTable, rec.m_rowID);
		m_recordMap.put(rp, rec);
		return rec;
	}

	public DBLDSRecord getRootRecord() {
		return m_rootRecord;
	}

	public DBLDSRecord getRecord(String sTable, List<String> rowID) {
		RecordPointer rp = new RecordPointer(sTable, rowID);
		return getRecord(rp);
	}

	public DBLDSRecord getRecord(RecordPointer rp) {
		return m_recordMap.get(rp);
	}

	/**
	 * Only moves the map entry to the new key; it does nothing when no record is stored under the
	 * old id.
	 */
	void updateID(String sTable, List<String> oldRowID, List<String> newRowID) {
		RecordPointer rp = new RecordPointer(sTable, oldRowID);
		DBLDSRecord rec = m_recordMap.get(rp);
		if (rec != null) {
			m_recordMap.remove(rp);
			RecordPointer newRp = new RecordPointer(sTable, newRowID);
			m_recordMap.put(newRp, rec);
		}
	}

	public void resetIDs() {
		m_rootRecord.resetIDs();
	}

	@Override
	public String toString() {
		// Starts the tree dump from the root with an empty prefix.
		return m_rootRecord.toString("");
	}
}
