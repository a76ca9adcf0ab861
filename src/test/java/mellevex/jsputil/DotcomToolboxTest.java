/*
 * Checks the device and listing helpers of DotcomToolbox against rows in the Target table: one
 * parent, two children and one W device, added once before the tests. The tests look devices up by
 * address and type, page and filter table listings, and stage studies for the parent. The queued
 * tasks and stored state that staging produces are read back through StudyForwarderTest helpers.
 * The staging test drives behaviour through system properties and clears them in a finally block,
 * so later tests see the defaults.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.dcprocessing.StudyForwarderTest;
import mellevex.exception.IMException;
import mellevex.util.StoreState;

public class DotcomToolboxTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// The study setup runs first so the test database exists before the Target rows are
		// inserted.
		StudyForwarderTest.setUp();
		// Each address belongs to exactly one device, so lookups by address are unambiguous; only
		// the parent has a port and an AE title.
		TestEnv.sql("insert into Target (ID, HOST, PORT, AE, TYPE) values ('P1', '127.0.0.1', '104', 'PARENT', 'P'), ('C1', '127.0.0.2', null, null, 'C'), "
			+ "('C2', '127.0.0.3', null, null, 'C'), ('W1', '127.0.0.4', null, null, 'W')");
	}

	@Test
	public void devicesFromTheTargetTable() throws Throwable
	{
		Properties p = DotcomToolbox.checkIPAddress("127.0.0.1", null);
		// Copying into a TreeMap sorts the keys, so the string comparison does not depend on the
		// Properties order.
		assertEquals("{AE=PARENT, HOST=127.0.0.1, ID=P1, PORT=104, TYPE=P}", new java.util.TreeMap<Object, Object>(p).toString());
		assertEquals("W1", DotcomToolbox.checkIPAddress("127.0.0.4", "CW").getProperty("ID"));
		// With no type list the W device is not matched, while the list "CW" admits it.
		assertNull(DotcomToolbox.checkIPAddress("127.0.0.4", null));
		// the test session's request comes from 127.0.0.1
		assertEquals("P1", DotcomToolbox.checkClient(TestEnv.session(null), "P", false).getProperty("ID"));
		try
		{
			// The session's address belongs to the parent, not to a child, so the child check
			// refuses it.
			DotcomToolbox.checkClientC(TestEnv.session(null));
			fail();
		}
		catch (Throwable t)
		{
			assertEquals("Permission denied", t.getMessage());
		}
		assertEquals("P1", DotcomToolbox.getParentID());
		// C2 has type C and counts as a child; P1 has type P and does not.
		assertTrue(DotcomToolbox.isChild("C2"));
		assertFalse(DotcomToolbox.isChild("P1"));
	}

	@Test
	public void listTablePagesWithFilterAndSort() throws Exception
	{
		Properties filter = new Properties();
		filter.setProperty("TYPE", "C");
		// The first row carries the record count in NUMOFREC, and data rows follow. Sorted by ID
		// descending, the matches are C2 then C1; skipping one record leaves only C1, so two rows
		// come back in all.
		Properties[] rows = DotcomToolbox.listTable(TestEnv.session(null), "Target", 1, 5, filter, "ID desc", null, false);
		assertEquals("2 C1 127.0.0.2", rows[0].getProperty("NUMOFREC") + " " + rows[1].getProperty("ID") + " " + rows[1].getProperty("HOST"));
		assertEquals(2, rows.length);
		// ? and * act as wildcards here: only C1 has a matching host, type C and an ID ending in
		// 1, so the count drops to one.
		filter.setProperty("HOST", "127.0.0.?");
		filter.setProperty("ID", "*1");
		rows = DotcomToolbox.listTable(TestEnv.session(null), "Target", 0, 5, filter, null, null, false);
		assertEquals("1 C1", rows[0].getProperty("NUMOFREC") + " " + rows[1].getProperty("ID"));
		// other devices than this one can't be asked, and changing statements are refused
		assertNull(DotcomToolbox.listTable(TestEnv.session(null), "Target", 0, 5, null, null, "OTHER", false));
		assertNull(DotcomToolbox.listTable(TestEnv.session(null), "Target; delete from Target", 0, 5, null, null, null, false));
		// Every table named in m_tables must be listable without a device.
		for (String stable : DotcomToolbox.m_tables)
			assertNotNull(stable, DotcomToolbox.listTable(TestEnv.session(null), stable, 0, 5, null, null, null, false));
	}

	@Test
	public void setParentStaged() throws Exception
	{
		// Study 2.1 holds one object, IMG1; study 2.2 holds none.
		StudyForwarderTest.study("2.1", 0, null, "IMG1");
		StudyForwarderTest.study("2.2", 0, null);
		try
		{
			// no parent, or a parent keeping only the database: nothing to do
			DotcomToolbox.setParentStaged(null, "2.1");
			System.setProperty("mellevex.DOTCOM_PARENT", "P1");
			System.setProperty("mellevex.DOTCOM_PARENT_DBONLY", "true");
			DotcomToolbox.setParentStaged(null, "2.1");
			// With the DB-only flag set, no task is queued for the study.
			assertEquals(0, StudyForwarderTest.tasks("2.1").size());
			System.clearProperty("mellevex.DOTCOM_PARENT_DBONLY");

			// Staging records P1 as a device in the study's StoreState and adds a child_P1
			// directory reference. It also queues two tasks: forwarding the object to P1, then
			// setting the setparentstaged property there.
			DotcomToolbox.setParentStaged(null, "2.1");
			StoreState ss = new StoreState("2.1");
			ss.load();
			assertArrayEquals(new String[] { "P1" }, ss.getDotcomDevices());
			assertTrue(StudyForwarderTest.refs("2.1").contains("STUDYDIR 2.1 child_P1 1"));
			List<String> t = StudyForwarderTest.tasks("2.1");
			assertTrue(t.size() == 2 && t.get(0).startsWith("FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF cases.ObjectForward -H P1 -u system -s 2.1 -o IMG1"));
			assertTrue(t.get(1), t.get(1).startsWith("SET_STUDY_PROPERTY null ") && t.get(1).endsWith(".SetStudyPrp -s 2.1 -o setparentstaged -H P1"));
			// staged already; a study without objects is only staged
			DotcomToolbox.setParentStaged(null, "2.1");
			DotcomToolbox.setParentStaged(null, "2.2");
			// Three tasks for P1 are the two of 2.1 plus the staging task of 2.2, so the repeated
			// call on 2.1 queued nothing new.
			assertEquals(3, StudyForwarderTest.tasks("P1").size());
			try
			{
				// A study with no folder must raise IMException.
				DotcomToolbox.setParentStaged(null, "9.9");
				fail("no study folder");
			}
			catch (IMException e)
			{
			}
		}
		finally
		{
			System.clearProperty("mellevex.DOTCOM_PARENT");
			System.clearProperty("mellevex.DOTCOM_PARENT_DBONLY");
		}
	}
}
