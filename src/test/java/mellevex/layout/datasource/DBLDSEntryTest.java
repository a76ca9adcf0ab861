/*
 * Exercises DBLDSEntry and the layout data sources against the database. It covers loading a
 * record with its joined records, reading and repeating rows, and adding, removing and saving
 * records. It also writes and reads an entry file in the session folder, takes posted form values
 * and round-trips form input names. An entry holds records keyed by table and row IDs. The data
 * source answers field lookups through the entry passed to setEntry, so that call comes before
 * reads by pointer.
 */
package mellevex.layout.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;

public class DBLDSEntryTest
{
	/**
	 * Table names from DBLayoutFactory, used to build pointers and form names.
	 */
	private static final String FAC = DBLayoutFactory.facilityTable, DEV = DBLayoutFactory.deviceTable;

	private static String one(String ssql) throws Exception
	{
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery(ssql);
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void loadsARecordWithItsJoinedRecords() throws Exception
	{
		IMSession is = TestEnv.session(null);
		// Device 1 points to facility 11 and to device-procedure link 21, which points to
		// procedure 31, so loading the device reaches all three.
		TestEnv.sql("INSERT INTO SchedulerFacility (ID, NAME) VALUES (11, 'Clinic')",
			"INSERT INTO SchedulerProcedure (ID, NAME) VALUES (31, 'Head')",
			"INSERT INTO SchedulerDevProc (ID, DEVICEID, PROCEDUREID) VALUES (21, 1, 31)",
			"INSERT INTO SchedulerDevice (ID, NAME, FACILITYID, DEVPROCID) VALUES (1, 'CT', 11, 21)");
		DBLDSEntry entry = DBLDSEntry.createEntryFromDB("schDevice", DBLDSEntry.asList("1"));
		DBLayoutDataSource ds = entry.m_dataSource;
		ds.setEntry(entry);
		DBLDSRecord root = entry.getRootRecord();
		assertEquals("CT", root.getValue("0DNM"));
		assertEquals("Clinic", ds.getValue(new FieldPointer(FAC, "0FNM")));
		assertEquals("Head", ds.getValue(new FieldPointer(DBLayoutFactory.procedureTable, "0HNM")));
		// Joined records can be looked up directly by table and row ID.
		assertEquals("31", entry.getRecord(DBLayoutFactory.procedureTable, DBLDSEntry.asList("31")).getValue("0HID"));
		// the facility is read-only here, and so is the ID of a stored record
		assertFalse(ds.isEditable(new FieldPointer(FAC, "0FNM")));
		assertFalse(ds.isEditable(new FieldPointer(DEV, "0DID")));
		// A null table means the root table, here the device.
		assertTrue(ds.isEditable(new FieldPointer((String)null, "0DNM")));
		// The form name combines the table, the row ID 1 and the field code, each set off by
		// underscores.
		assertEquals("_FFP_" + DEV + "_1__0DNM_", ds.getFormInputName(new FieldPointer((String)null, "0DNM")));
		assertTrue(entry.toString().contains(DBLayoutFactory.procedureTable + "[31]"));
	}

	@Test
	public void aRowDataSourceReadsTheDBAndRepeatsJoinedRecords() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO Dcstudy (STYIUID, SPUID, PNAME) VALUES ('1.2.3.h2', 'sp', 'Doe^J')",
			"INSERT INTO Dcobject (STYIUID, SPUID, FNAME) VALUES ('1.2.3.h2', 'sp', 'a.dcm'), ('1.2.3.h2', 'sp', 'b.dcm')");
		// SingleStudyDataSource reads one study by its UID.
		LayoutDataSource ss = new SingleStudyDataSource(null, "1.2.3.h2");
		assertEquals("Doe^J", ss.getValue(new FieldPointer("Dcstudy", "PANM")));
		// A missing value falls back to the given default.
		assertEquals("-", ss.getValue(new FieldPointer("Dcstudy", "ACCN"), "-"));
		// An unknown UID yields null rather than an error.
		assertNull(new DBLayoutDataSource(null, null, "Dcstudy", "SYUI", "9.9").getValue(new FieldPointer("Dcstudy", "PANM")));

		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(null, "pacsStudy");
		DBLDSEntry entry = new DBLDSEntry(ds);
		ds.setEntry(entry);
		entry.initFromDB("1.2.3.h2");
		FieldPointer fname = new FieldPointer("Dcobject", "FNAM");
		Set<String> names = new java.util.HashSet<String>();
		// Index 2 is past the two object rows and reads null; a set is used because row order is
		// not fixed.
		for (int i = 0; i < 3; i++)
		{
			ds.setRepeatPointer("Dcobject", i);
			names.add(ds.getValue(fname));
		}
		assertEquals(new java.util.HashSet<String>(Arrays.asList("a.dcm", "b.dcm", null)), names);
	}

	@Test
	public void addsRemovesAndSavesRecords() throws Exception
	{
		IMSession is = TestEnv.session(null);
		String pat = DBLayoutFactory.patientTable, pi = DBLayoutFactory.patientinsurerTable;
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(is, "schPatient");
		DBLDSEntry entry = new DBLDSEntry(ds);
		// A null parent makes the patient the root; the insurer link is added as its child.
		DBLDSRecord root = entry.addRecord(pat, null);
		root.setValue("0PNM", "Doe");
		DBLDSRecord child = entry.addRecord(pi, root);
		child.setValue("0IID", "5");
		// Saving inserts both rows, stores the new link ID in the patient row and fills each
		// record's row ID.
		Set<FieldInstancePointer> changed = entry.saveToDB();
		String sid = root.m_rowID.get(0);
		String spi = one("SELECT PATIENTINSURERID FROM " + pat + " WHERE ID=" + sid);
		assertEquals("5", one("SELECT INSURERID FROM " + pi + " WHERE ID=" + spi));
		assertEquals(Arrays.asList(spi), child.m_rowID);
		assertTrue(changed.contains(new FieldInstancePointer(new FieldPointer(pi, "0IID"), spi)));
		// The patient's 0BID field also counts as changed by the save.
		assertTrue(changed.contains(new FieldInstancePointer(new FieldPointer(pat, "0BID"), sid)));
		// Saving keeps the same record object under its new row ID.
		assertSame(root, entry.getRecord(pat, root.m_rowID));

		root.setValue("0PNM", "Roe");
		changed = entry.saveToDB();
		// Only the name differs from the stored row, so one field is reported.
		assertEquals(1, changed.size());
		assertEquals("Roe", one("SELECT NAME FROM " + pat + " WHERE ID=" + sid));

		// A removed record leaves the entry at once; its row is deleted on the next save.
		entry.removeRecord(pi, child.m_rowID);
		assertNull(entry.getRecord(pi, child.m_rowID));
		entry.saveToDB();
		assertNull(one("SELECT ID FROM " + pi + " WHERE ID=" + spi));

		try
		{
			// The insurer table cannot be added under a patient record, and the link table cannot
			// be a root.
			entry.addRecord(DBLayoutFactory.insurerTable, root);
			fail();
		}
		catch (RuntimeException e)
		{
		}
		try
		{
			entry.addRecord(pi, null);
			fail();
		}
		catch (RuntimeException e)
		{
		}

		entry = DBLDSEntry.createEntryFromDB("schPatient", DBLDSEntry.asList(sid));
		// Marking the root as deleted removes the patient row on save.
		entry.getRootRecord().setDeleted();
		entry.saveToDB();
		assertNull(one("SELECT ID FROM " + pat + " WHERE ID=" + sid));
	}

	private static void assertSame(Object a, Object b)
	{
		// Checks identity, not equality.
		assertTrue(a == b);
	}

	@Test
	public void entryFileIsReadOnceOrKept() throws Exception
	{
		IMSession is = TestEnv.session("admin");
		// The session folder must exist for the entry file to be written there.
		new File(IMEnvBase.getEnv("USERS_DATA") + "/admin/Session_" + is._sid).mkdirs();
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('main_h2', 'ldap://old')");
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(is, "ldapConfig");
		DBLDSEntry entry = new DBLDSEntry(ds);
		entry.initFromDB("main_h2");
		String sname = DBLDSEntry.writeFile(is, entry);
		// Writing the same entry again reuses the file name.
		assertEquals(sname, DBLDSEntry.writeFile(is, entry));

		// With true, the file is kept for later reads.
		DBLDSEntry back = DBLDSEntry.readFile(is, sname, ds, true);
		assertEquals("ldap://old", back.getRootRecord().getValue("LDSU"));
		// Without the flag the read consumes the file, so the next read fails with
		// IMContextException.
		back = DBLDSEntry.readFile(is, sname, ds);
		assertNotNull(back.getRecord(DBLayoutFactory.ldapConfTable, DBLDSEntry.asList("main_h2")));
		try
		{
			DBLDSEntry.readFile(is, sname, ds);
			fail();
		}
		catch (IMContextException e)
		{
		}
		try
		{
			// A name that leaves the session folder is refused.
			DBLDSEntry.readFile(is, "../x", ds);
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}

		// posted values: a changed one is taken, the ID of a stored record is not
		String suri = new FieldInstancePointer(DBLayoutFactory.ldapConfTable, "main_h2", "LDSU").composeFormInputName();
		String sid = new FieldInstancePointer(DBLayoutFactory.ldapConfTable, "main_h2", "LDID").composeFormInputName();
		String sbind = new FieldInstancePointer(DBLayoutFactory.ldapConfTable, "main_h2", "LDBD").composeFormInputName();
		// qe_ holds the posted value and qo_ the value shown before. The URI changed, the bind
		// stayed the same, and a new ID is posted for a stored record.
		IMSession post = TestEnv.session("admin", "qe_" + suri, "ldap://new", "qo_" + suri, "ldap://old", "qe_" + sid, "other",
			"qe_" + sbind, "cn=x", "qo_" + sbind, "cn=x");
		ds.setEntry(back);
		back.initFromRequest(post.imRequest);
		Set<FieldInstancePointer> changed = back.saveToDB();
		// Only the URI is saved: the posted ID is ignored, and the unchanged bind is not written,
		// so its column stays null.
		assertEquals(1, changed.size());
		assertEquals("ldap://new", one("SELECT LDAP_SERVER_URI FROM LdapConfig WHERE LDAPID='main_h2'"));
		assertNull(one("SELECT LDAP_SEARCH_BIND FROM LdapConfig WHERE LDAPID='main_h2'"));
	}

	@Test
	public void formInputNamesRoundTrip() throws Exception
	{
		// Covers a row ID with separator characters and an empty row ID.
		for (List<String> rows : Arrays.asList(Arrays.asList("1", "a/b&;c_"), Arrays.asList("")))
		{
			FieldInstancePointer fip = new FieldInstancePointer("T", rows, "F1");
			// Text after the composed name, like the trailing x, is tolerated when decoding.
			String s = "qe_" + fip.composeFormInputName() + "x";
			FieldInstancePointer back = FieldInstancePointer.decomposeFormInputName(s);
			assertEquals(fip, back);
			assertEquals(fip.hashCode(), back.hashCode());
		}
		// A name with no encoded pointer decodes to null.
		assertNull(FieldInstancePointer.decomposeFormInputName("qe_x"));
		// A plain field pointer is not equal to an instance pointer with the same table and field.
		assertFalse(new FieldPointer("T", "F1").equals(new FieldInstancePointer("T", "1", "F1")));
	}
}
