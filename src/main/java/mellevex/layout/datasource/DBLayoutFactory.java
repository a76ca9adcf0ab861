/*
 * Maps layout-type strings to the database structure behind each layout: a join tree rooted at one
 * main table, or a flat list of the same tables without building a data source. The field manager,
 * default page, default fields and referrer lookups are all derived from these two mappings plus
 * LayoutDescriptor. Table names are read from the environment once, when the class is initialised,
 * and shared by every method. getRecordsReferringTo and getLinkToReferrersOf take the ID fields
 * that a master layout's join tree uses for a referenced table, then pair them by position with
 * the referenced record's row IDs to build filters. A layout type gets a field manager, and shows
 * up in referrer searches, only if getTablesInLayout has a branch for it.
 */
package mellevex.layout.datasource;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * This is a factory for creating data sources for given types of layouts.<br>
 * The table names are taken from the environment variables.<br>
 * It contains specific joins for each layout type which can be customized in this class.<br>
 * <ul>
 * <li>getDefaultDBLDS: builds a data source of joined tables for the given layout</li>
 * <li>getTablesInLayout: returns the tables that are part of the given layout</li>
 * <li>getDefaultFieldManager: builds a field manager for a given layout type</li>
 * <li>getDefaultPage: which page shall be used for the layout type?</li>
 * <li>getDefaultFields: which fields shall be used for the layout type?</li>
 * </ul>
 * @see mellevex.layout.datasource.DBLayoutDataSource
 */
@SuppressWarnings({"unchecked","rawtypes"})

public class DBLayoutFactory {
	// Table Names
	public static final String orderTable = IMEnvBase.getEnv("SCHEDULERORDERTBL");
	// Each name is fixed when the class is initialised, so a later change to the environment is
	// not seen by these constants.
	public static final String patientTable = IMEnvBase.getEnv("SCHEDULERPATIENTTBL");
	public static final String devprocTable = IMEnvBase.getEnv("SCHEDULERDEVPROCTBL");
	public static final String deviceTable= IMEnvBase.getEnv("SCHEDULERDEVICETBL");
	public static final String procedureTable= IMEnvBase.getEnv("SCHEDULERPROCEDURETBL");
	public static final String facilityTable= IMEnvBase.getEnv("SCHEDULERFACILITYTBL");
	public static final String referrerTable= IMEnvBase.getEnv("SCHEDULERREFERRERTBL");
	public static final String patientinsurerTable = IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL");
	public static final String insurerTable= IMEnvBase.getEnv("SCHEDULERINSURERTBL");
	public static final String interTable = IMEnvBase.getEnv("SCHEDULERINTERTBL");
	public static final String combprocTable = IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL");
	public static final String orderreferrerTable = IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL");
	public static final String orderinsurerTable = IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL");
	public static final String procICD9Table = IMEnvBase.getEnv("SCHEDULERPROCEDUREICD9TBL");
	public static final String ICD9Table = IMEnvBase.getEnv("SCHEDULERICD9TBL");
	public static final String deviceCatTable = IMEnvBase.getEnv("DEVICECATTBL");
	public static final String studyTable = IMEnvBase.getEnv("STUDYTBL");
	public static final String objectTable = IMEnvBase.getEnv("OBJECTTBL");
	public static final String cacheTable = IMEnvBase.getEnv("CACHETBL");
	public static final String reportTable = IMEnvBase.getEnv("REPORTTBL");
	public static final String callbackURLTable = IMEnvBase.getEnv("CALLBACKURLTBL");
	public static final String callbackRegistryTable = IMEnvBase.getEnv("CALLBACKREGISTRYTBL");

	// Views
	public static final String reportView = reportTable+"_Main";
	// Static fields are initialised in textual order, so reportTable and objectTable are already
	// set here; a REPORTTBL value of "Rep" gives "Rep_Main" and "Rep_Full".
	public static final String reportFullView = reportTable+"_Full";
	public static final String objectView = objectTable+"_Object";
	public static final String serieView = objectTable+"_Serie";
	// Unlike the other names, the two log views are fixed names and are not read from the
	// environment.
	public static final String logView = "LogView";
	public static final String logArchiveView = "LogArchiveView";

	public static final String jobTable = IMEnvBase.getEnv("JOBTBL");
	public static final String subjobTable = IMEnvBase.getEnv("SUBJOBTBL");
	public static final String taskTable = IMEnvBase.getEnv("TASKTBL");
	public static final String doctypeTable = IMEnvBase.getEnv("DOCTYPETBL");
	public static final String doctypeGroupTable = IMEnvBase.getEnv("DOCTYPEGROUPTBL");
	public static final String doctypeUserTable = IMEnvBase.getEnv("DOCTYPEUSERTBL");
	public static final String accessTable = IMEnvBase.getEnv("ACCESSTBL");
	public static final String groupsTable = IMEnvBase.getEnv("GROUPSTBL");
	public static final String archiveTable = IMEnvBase.getEnv("ARCHIVETBL");
	public static final String ldapConfTable = IMEnvBase.getEnv("LDAPCONFTBL");

	/**
	 * returns a DBLayoutDataSource for the given layout type.
	 * @param session; may be null
	 * @param slayoutType; see class LayoutDescriptor for known layout types
	 * @return a DBLayoutDataSource of joined tables for the given layout type; null if the layout type is unknown
	 */
	public static final DBLayoutDataSource getDefaultDBLDS(IMSession session, String slayoutType) {
		// Branches are tried in order and the first match wins. Most compare the full type
		// exactly; schLog, schOrder and schPatient compare LayoutPart.getShortLayoutType, so
		// suffixed variants such as "schLog.Archive" also reach them.
		DBLayoutDataSource dblds = null;
		if ("schDevice".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, deviceTable, "0DID", null, slayoutType);
			// addJoinTable takes parent table, child table and join field. Device joins facility
			// on 0DFA here and under schDevProc, but on 0FID under schOrder and pacsStudy.
			dblds.addJoinTable(deviceTable, facilityTable, "0DFA");
			dblds.addJoinTable(deviceTable, devprocTable, "0EID");
			dblds.addJoinTable(devprocTable, procedureTable, "0HID");
			// Lookup tables are marked non-editable, so in this layout only the device and
			// device-procedure tables can be changed.
			dblds.setEditable(procedureTable, false);
			dblds.setEditable(facilityTable, false);
		} else if ("schFacility".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, facilityTable, "0FID", null, slayoutType);
		} else if ("schInsurer".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, insurerTable, "0IID", null, slayoutType);
		} else if ("schLog".equals(LayoutPart.getShortLayoutType(slayoutType))) {
			String table = logView;
			// Every schLog variant shares one join tree; only the exact archive type switches the
			// root from the live view to the archive view.
			if ("schLog.Archive".equals(slayoutType)) table = logArchiveView;
			dblds = new DBLayoutDataSource(session, null, table, "0LID", null, slayoutType);
			// Every join hangs directly off the log view, so the view itself must carry each of
			// these key columns.
			dblds.addJoinTable(table, orderTable, "0ZID");
			dblds.addJoinTable(table, devprocTable, "0EID");
			dblds.addJoinTable(table, deviceTable, "0DID");
			dblds.addJoinTable(table, facilityTable, "0FID");
			dblds.addJoinTable(table, procedureTable, "0HID");
			dblds.addJoinTable(table, patientTable, "0PAI");
			dblds.addJoinTable(table, insurerTable, "0IID");
			dblds.addJoinTable(table, referrerTable, "0XID");
			dblds.addJoinTable(table, ICD9Table, "0UID");
			dblds.addJoinTable(table, studyTable, "SYUI");
		} else if ("schOrder".equals(LayoutPart.getShortLayoutType(slayoutType)) || "schPrint".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, orderTable, "0ZID", null, slayoutType);
			dblds.addJoinTable(orderTable, patientTable, "0PAI");
			dblds.addJoinTable(orderTable, ICD9Table, "09ID");
			dblds.addJoinTable(orderTable, devprocTable, "0EID");
			dblds.addJoinTable(devprocTable, deviceTable, "0DID");
			dblds.addJoinTable(orderTable, procedureTable, "0HID");
			dblds.addJoinTable(deviceTable, facilityTable, "0FID");
			dblds.addJoinTable(orderTable, orderreferrerTable, "0YID");
			dblds.addJoinTable(orderreferrerTable, referrerTable, "0XID");
			dblds.addJoinTable(orderTable, orderinsurerTable, "0QID");
			// Patient insurers hang off the patient, while order insurers hang off the order on
			// 0QID; only the patient path reaches the insurer table.
			dblds.addJoinTable(patientTable, patientinsurerTable, "0BID");
			dblds.addJoinTable(patientinsurerTable, insurerTable, "0IID");
			dblds.addJoinTable(procedureTable, interTable, "0RID");
			dblds.addJoinTable(procedureTable, procICD9Table, "0UID");
			dblds.addJoinTable(procedureTable, combprocTable, "0CID");
			// After these calls only the order, order-referrer and order-insurer tables stay
			// editable in the order layout.
			dblds.setEditable(patientTable, false);
			dblds.setEditable(ICD9Table, false);
			dblds.setEditable(devprocTable, false);
			dblds.setEditable(deviceTable, false);
			dblds.setEditable(procedureTable, false);
			dblds.setEditable(facilityTable, false);
			dblds.setEditable(referrerTable, false);
			dblds.setEditable(patientinsurerTable, false);
			dblds.setEditable(insurerTable, false);
			dblds.setEditable(interTable, false);
			dblds.setEditable(procICD9Table, false);
			dblds.setEditable(combprocTable, false);
		} else if ("schPatient".equals(LayoutPart.getShortLayoutType(slayoutType))) {
			dblds = new DBLayoutDataSource(session, null, patientTable, "0PAI", null, slayoutType);
			dblds.addJoinTable(patientTable, patientinsurerTable, "0BID");
			dblds.addJoinTable(patientinsurerTable, insurerTable, "0IID");
			dblds.setEditable(insurerTable, false);
		} else if ("schProcedure".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, procedureTable, "0HID", null, slayoutType);
			dblds.addJoinTable(procedureTable, devprocTable, "0EID");
			dblds.addJoinTable(devprocTable, deviceTable, "0DID");
			dblds.addJoinTable(procedureTable, combprocTable, "0CID");
			dblds.addJoinTable(procedureTable, interTable, "0RID");
			dblds.addJoinTable(procedureTable, procICD9Table, "0UID");
			// ICD9 is reached through the procedure-ICD9 table here, but is joined directly to the
			// order on 09ID in the order tree.
			dblds.addJoinTable(procICD9Table, ICD9Table, "09ID");
			dblds.setEditable(deviceTable, false);
			dblds.setEditable(ICD9Table, false);
		} else if ("schReferrer".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, referrerTable, "0XID", null, slayoutType);
		} else if ("schICD9".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, ICD9Table, "09ID", null, slayoutType);
		} else if ("schDevProc".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, devprocTable, "0EID", null, slayoutType);
			dblds.addJoinTable(devprocTable, deviceTable, "0DID");
			dblds.addJoinTable(deviceTable, facilityTable, "0DFA");
		} else if ("schCombProc".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, combprocTable, "0CID", null, slayoutType);
		} else if ("devicecat".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, deviceCatTable, "DCID", null, slayoutType);
		} else if ("pacsStudy".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, studyTable, "SYUI", null, slayoutType);
			// add joins
			List<String> joinFields = new Vector<String>();
			joinFields.add("SYUI");
			joinFields.add("SPUI");
			try {
				// The object join depends on the device configuration. Because this method
				// declares no checked exceptions, an IMException is rethrown as a RuntimeException
				// carrying Helper.toString of it.
				if (!DotcomConfig.selfDevice().isNoObjectTable()) dblds.addJoinTable(studyTable, objectTable, joinFields);
			} catch (IMException e) {
				throw new RuntimeException(Helper.toString(e));
			}
		    // The two report views join the study on different keys, RPID for the full view and
		    // MRID for the main view.
		    dblds.addJoinTable(studyTable, reportFullView, "RPID");
			dblds.addJoinTable(studyTable, reportView, "MRID");
			// The cache join is added only for a registered viewer; with a null session, as
			// getDefaultFields and getLinkToReferrersOf pass, it is skipped.
			if (session!=null && session.isRegisteredViewer()) {
				joinFields = new Vector<String>();
				joinFields.add("SSUI");
				joinFields.add("WSID");
				dblds.addJoinTable(studyTable, cacheTable, joinFields);
				// The cache table is replaced by a subquery limited to this session's client ID
				// and aliased back to the table's own name, so the join above can still refer to
				// cacheTable. The client ID goes through Helper.sqlEncode before it is placed
				// inside the quotes.
				dblds.setTableSqlform(cacheTable, "(select * from "+cacheTable+" where WSID='"+Helper.sqlEncode(session.getClientID())+"') as "+cacheTable);
			}
			// With a scheduler license the full order tree of schOrder is hung under the study on
			// 0ZID. setSubtreeReadonly then covers the whole order subtree in one call, instead of
			// one setEditable call per table.
			if (TabBean.hasSchedulerLicense()) {
				dblds.addJoinTable(studyTable, orderTable, "0ZID");
				dblds.addJoinTable(orderTable, patientTable, "0PAI");
				dblds.addJoinTable(orderTable, ICD9Table, "09ID");
				dblds.addJoinTable(orderTable, devprocTable, "0EID");
				dblds.addJoinTable(devprocTable, deviceTable, "0DID");
				dblds.addJoinTable(orderTable, procedureTable, "0HID");
				dblds.addJoinTable(deviceTable, facilityTable, "0FID");
				dblds.addJoinTable(orderTable, orderreferrerTable, "0YID");
				dblds.addJoinTable(orderreferrerTable, referrerTable, "0XID");
				dblds.addJoinTable(orderTable, orderinsurerTable, "0QID");
				dblds.addJoinTable(patientTable, patientinsurerTable, "0BID");
				dblds.addJoinTable(patientinsurerTable, insurerTable, "0IID");
				dblds.addJoinTable(procedureTable, interTable, "0RID");
				dblds.addJoinTable(procedureTable, procICD9Table, "0UID");
				dblds.addJoinTable(procedureTable, combprocTable, "0CID");
				dblds.setSubtreeReadonly(orderTable);
			}
		}
		else if ("callback".equals(slayoutType)) {
			// Callback URLs and their registry entries share the key CBID, which is both the root
			// ID and the join field.
			dblds = new DBLayoutDataSource(session, null, callbackURLTable, "CBID", null, slayoutType);
			dblds.addJoinTable(callbackURLTable, callbackRegistryTable, "CBID");
		}
		else if ("job".equals(slayoutType)) {
			// job, subjob and task use the same shape: their own table as root, joined to the
			// study table on SYUI.
			dblds = new DBLayoutDataSource(session, null, jobTable, "1JII", null, slayoutType);
			dblds.addJoinTable(jobTable, studyTable, "SYUI");
		}
		else if ("subjob".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, subjobTable, "1SII", null, slayoutType);
			dblds.addJoinTable(subjobTable, studyTable, "SYUI");
		}
		else if ("task".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, taskTable, "1TII", null, slayoutType);
			dblds.addJoinTable(taskTable, studyTable, "SYUI");
		}
		else if ("Doctype".equals(slayoutType)) {
			dblds = new DBLayoutDataSource(session, null, doctypeTable, "DTID", null, slayoutType);
			dblds.addJoinTable(doctypeTable, doctypeGroupTable, "DGID");
			dblds.addJoinTable(doctypeTable, doctypeUserTable, "DUID");
		}
		else if ("ldapConfig".equals(slayoutType)) {
			// A single-table layout with no joins.
			dblds = new DBLayoutDataSource(session, null, ldapConfTable, "LDID", null, slayoutType);

		}
		//
		// add other layout types here
		//
		return dblds;
	}

	/**
	 * An array of tables that are part of the entity for which the layouts shall be displayed.<br>
	 * A DBLayoutDataSource is not built.
	 * @param session
	 * @param slayoutType; see class LayoutDescriptor for known layout types
	 * @return an array of tables that are part of the entity for which the layouts shall be displayed.
	 */
	public static final String[] getTablesInLayout(IMSession session, String slayoutType) {
		// Stays null for any type without a branch below, and getDefaultFieldManager passes that
		// null on.
		String[] sa = null;
		if ("schDevice".equals(slayoutType)) {
			sa = new String[] {deviceTable, facilityTable, devprocTable, procedureTable};
		} else if ("schFacility".equals(slayoutType)) {
			sa = new String[] {facilityTable};
		} else if ("schDevProc".equals(slayoutType)) {
			sa = new String[] {devprocTable, deviceTable, facilityTable};
		} else if ("schInsurer".equals(slayoutType)) {
			sa = new String[] {insurerTable};
		} else if ("schLog".equals(LayoutPart.getShortLayoutType(slayoutType))) {
			String table = logView;
			if ("schLog.Archive".equals(slayoutType)) table = logArchiveView;
			// The order follows the join calls of getDefaultDBLDS, with the chosen log view first.
			sa = new String[] {table, orderTable, patientTable, devprocTable, deviceTable, facilityTable, procedureTable, referrerTable, insurerTable, ICD9Table, studyTable};
		} else if ("schOrder".equals(LayoutPart.getShortLayoutType(slayoutType)) || "schPrint".equals(slayoutType)) {
			sa = new String[] {orderTable, patientTable, devprocTable, deviceTable, procedureTable, facilityTable, 
					orderreferrerTable, referrerTable, patientinsurerTable, insurerTable, orderinsurerTable, ICD9Table, procICD9Table};
		} else if ("schPatient".equals(LayoutPart.getShortLayoutType(slayoutType))) {
			sa = new String[] {patientTable, patientinsurerTable, insurerTable};
		} else if ("schProcedure".equals(slayoutType)) {
			sa = new String[] {procedureTable, deviceTable, devprocTable, combprocTable, interTable, procICD9Table, ICD9Table};
		} else if ("schReferrer".equals(slayoutType)) {
			sa = new String[] {referrerTable};
		} else if ("schICD9".equals(slayoutType)) {
			sa = new String[] {ICD9Table};
		} else if ("devicecat".equals(slayoutType)) {
			sa = new String[] {deviceCatTable};
		} else if ("pacsStudy".equals(slayoutType)) {
			// Built under the same config, session and license checks as the pacsStudy join tree,
			// so the list covers the same tables that tree joins.
			List<String> a = new Vector<String>();
			a.add(studyTable);
			try {
				if (!DotcomConfig.selfDevice().isNoObjectTable()) a.add(objectTable);
			} catch (IMException e) {
				throw new RuntimeException(Helper.toString(e));
			}
			a.add(reportFullView);
			a.add(reportView);
			if (session!=null && session.isRegisteredViewer())	a.add(cacheTable);
			if (TabBean.hasSchedulerLicense()) {
				a.add(orderTable);
				a.add(patientTable);
				a.add(ICD9Table);
				a.add(devprocTable);
				a.add(deviceTable);
				a.add(procedureTable);
				a.add(facilityTable);
				a.add(orderreferrerTable);
				a.add(referrerTable);
				a.add(orderinsurerTable);
				a.add(patientinsurerTable);
				a.add(insurerTable);
				a.add(interTable);
				a.add(procICD9Table);
				a.add(combprocTable);
			}
			sa = a.toArray(new String[a.size()]);
		}
		else if ("job".equals(slayoutType)) {
			sa = new String[] {jobTable, studyTable};
		}
		else if ("subjob".equals(slayoutType)) {
			sa = new String[] {subjobTable, studyTable};
		}
		else if ("task".equals(slayoutType)) {
			sa = new String[] {taskTable, studyTable};
		}
		else if ("Doctype".equals(slayoutType)) {
			// The Doctype list also contains accessTable, which the Doctype data source does not
			// join.
			sa = new String[] {doctypeTable, doctypeGroupTable, doctypeUserTable, accessTable};
		}
		else if ("ldapConfig".equals(slayoutType)) {
			sa = new String[] {ldapConfTable};
		}
		//
		// add other layout types here
		//
		return sa;
	}

	/**
	 * 
	 * @param session
	 * @param slayoutType; see class LayoutDescriptor for known layout types
	 * @return a field manager for the tables of the layout type; null if the layout type is unknown
	 */
	public static final IMBaseFieldManager getDefaultFieldManager(IMSession session, String slayoutType) {
		// The field manager is built from the flat table list, so no data source or joins are
		// created here.
		String[] sa = getTablesInLayout(session, slayoutType);
		if (sa==null) return null;
		return new IMBaseFieldManager(sa);
	}

	/**
	 * 
	 * @param slayoutType; see class LayoutDescriptor for known layout types
	 * @return the default page for display the layout type; null if the layout type is unknown
	 */
	public static final String getDefaultPage(String slayoutType) {
		// The null check comes first; after it the page is the first entry in the descriptor's
		// page list.
		if (slayoutType==null || !LayoutDescriptor.getKnownLayoutTypes().contains(slayoutType)) return null;
		return LayoutDescriptor.getLD4LayoutType(slayoutType).m_lpages.get(0);
	}

	/**
	 * 
	 * @param slayoutType; see class LayoutDescriptor for known layout types
	 * @return the default fields of the default page for a layout type, otherwise the ID fields of its data source; null if the layout type is unknown
	 */
	public static final String[] getDefaultFields(String slayoutType) {
		String sdefaultPageID = getDefaultPage(slayoutType);
		if (sdefaultPageID!=null) {
			// try to get the default fields of the page
			String[] sfieldIDs = TableParams.getDefaultFields(sdefaultPageID, null);
			if (sfieldIDs != null)
				return sfieldIDs;
		}
		// otherwise get fields which are IDs of tables
		DBLayoutDataSource dblds = getDefaultDBLDS(null, slayoutType);
		if (dblds==null)
			return null;
		List<String> sfieldIDs = new Vector<String>();
		// The no-argument getIDField gives the ID fields of the whole data source, and their field
		// IDs are copied in that order.
		for( FieldPointer fp : dblds.getIDField())
			sfieldIDs.add(fp.m_sfieldID);
		return sfieldIDs.toArray(new String[0]);
	}
	
	public static int getListType(String slayoutType) {
		// Returns -1 for a type LayoutDescriptor does not know; otherwise the descriptor's list
		// type.
		if (!LayoutDescriptor.getKnownLayoutTypes().contains(slayoutType))
			return -1;
		else
			return LayoutDescriptor.getLD4LayoutType(slayoutType).m_ilistType;
	}
	
	/**
	 * 
	 * @param table
	 * @return a set of layout types that possibly refer to the given table in their layout
	 */
	public static final Set<String> getLayoutTypesReferringTo(IMSession session, String table) {
		Set<String> sset = new HashSet<String>();
		// The layout that owns the table is skipped, since it would always list its own table.
		LayoutDescriptor ld = LayoutDescriptor.getLD4Table(table);
		String slayoutTypeToTable = null;			// ignore the layout type which the table belongs to itself
		if (ld != null)
			slayoutTypeToTable = ld.m_slayoutType;
		for( String slayoutType : LayoutDescriptor.getKnownLayoutTypes()) {
			if (slayoutType.equals(slayoutTypeToTable))
				continue;
			// The same session is passed for every type, so the session and license checks inside
			// getTablesInLayout decide whether pacsStudy counts. A match only means the table
			// appears in the layout, hence "possibly".
			String[] stables = getTablesInLayout(session, slayoutType);
			if (stables == null)
				continue;
			if (Arrays.asList(stables).contains(table))
				sset.add(slayoutType);
		}
		return sset;
	}

	// Order is kept, which matters because callers pair the i-th field ID with the i-th row ID of
	// a RecordPointer.
	public static final List<String> getFieldIDs(List<FieldPointer> fps) {
		List<String> vsfieldIDs = new Vector<String>();
		for (FieldPointer fp : fps)
			vsfieldIDs.add(fp.m_sfieldID);
		return vsfieldIDs;
	}
	
	public static final String getLinkToReferrersOf(RecordPointer rp, String slayoutType, Properties propFilters) {
		// Requires a type that getDefaultDBLDS knows, because the result is used without a null
		// check.
		DBLayoutDataSource dblds = getDefaultDBLDS(null, slayoutType);
		// Takes the ID fields this layout's join tree uses for the referenced record's table; they
		// must match rp.m_rowIDs in count and order.
		List<String> vsfieldIDs = getFieldIDs(dblds.getIDField(rp.m_source.m_stable));
		String squery = "";
		// Properties key order is not defined, so the order of the extra filters in the URL can
		// vary between calls.
		if (propFilters != null)
			for (Object key : propFilters.keySet()) 
				squery += "&qf_"+key+"="+Helper.URLEncode(propFilters.getProperty((String)key));
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<vsfieldIDs.size(); i++)
			sb.append("&qf_"+vsfieldIDs.get(i)+"="+Helper.URLEncode(rp.m_rowIDs.get(i)));
		// substring(1) drops the leading '&' of the first ID filter, so at least one ID field is
		// needed. Example: field 0PAI, row ID "42" and filter status=A give
		// "qf_0PAI=42&qf_status=A" after the first page and "?".
		squery = sb.substring(1) + squery;
		return LayoutDescriptor.getLD4LayoutType(slayoutType).m_lpages.get(0)+"?"+squery;
	}
	
	/**
	 * 
	 * @param rp referenced RecordPointer
	 * @param slayoutType of master layout, i.e. the records that are looked for contain references to rp 
	 * @param bonlySelect2Tables
	 * @param bcheck
	 * @param propFilters additional filters; may be null
	 * @return the records of the main table of the layout type that refer to rp
	 * @throws IMException
	 */
	public static final Set<RecordPointer> getRecordsReferringTo(RecordPointer rp, String slayoutType, boolean bonlySelect2Tables, boolean bcheck, Properties propFilters) throws IMException {
		Set<RecordPointer> spointers = new HashSet<RecordPointer>();
		// A new session object is passed rather than null, so session checks such as
		// isRegisteredViewer are asked of it while the join tree is built.
		DBLayoutDataSource dblds = getDefaultDBLDS(new IMSession(""), slayoutType);
		List<String> vsfieldIDs = getFieldIDs(dblds.getIDField(rp.m_source.m_stable));
		TableParams tp = new TableParams();
		Properties pfilters = new Properties();
		// Each ID field of the referenced table is filtered to the matching row ID. putAll runs
		// afterwards, so a caller filter with the same key replaces the ID filter.
		for (int i=0; i<vsfieldIDs.size(); i++)
			pfilters.setProperty(vsfieldIDs.get(i), rp.m_rowIDs.get(i));
		if (propFilters != null)
			pfilters.putAll(propFilters);
		tp.setFilters(pfilters);
		// Only the data source's ID fields are selected, since they are all the result pointers
		// need.
		tp.setFields(getFieldIDs(dblds.getIDField()).toArray(new String[0]));

		tp.setPageSize(0);						// don't limit the number of records
		TableDescriptor td = new TableDescriptor();
		td.setTableParams(tp);
		// Exact filter matching is requested, and the two flags are passed through unchanged to
		// the wrapper that runs the query.
		DBLDSWrapperNatSqlResult ns = new DBLDSWrapperNatSqlResult(td, dblds, DBLDSWrapperNatSqlResult.FILTER_EXACT, bonlySelect2Tables, bcheck);
		while (ns.next()) {
			// Each row becomes a pointer to the main table with its ID values in getIDField order.
			// The HashSet drops repeated rows as far as RecordPointer's equals and hashCode allow.
			spointers.add(new RecordPointer(dblds.getMainTable(), ns.getFldsVal(getFieldIDs(dblds.getIDField()), null)));
		}
		return spointers;
	}

	
}
