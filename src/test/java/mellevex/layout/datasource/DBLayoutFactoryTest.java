/*
 * Checks the static lookups of DBLayoutFactory against a seeded test database: for each registered
 * layout type, the default data source, its joins, field manager, page, list type and default
 * fields; which records and layout types refer to a given record or table; and how a list query
 * over a default data source filters, sorts and reads values. Tests that touch data first call
 * TestEnv.setUp and insert their rows with TestEnv.sql. They then read back either through the
 * factory directly or through a DBLDSWrapperNatSqlResult built from a TableDescriptor.
 */
package mellevex.layout.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.layout.datasource.pointer.RecordPointer;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

public class DBLayoutFactoryTest
{
	/** Every registered layout type: its data source, and a query over all its joins runs. */
	@Test
	public void everyLayoutTypeBuildsItsDataSource() throws Exception
	{
		TestEnv.setUp();
		// IGNORE keeps the insert from failing when a viewer_h2 row is already present.
		TestEnv.sql("INSERT IGNORE INTO Access (ID, RIGHTS) VALUES ('viewer_h2', 'V')");
		IMSession is = TestEnv.session("viewer_h2");
		for (String stype : LayoutDescriptor.getKnownLayoutTypes())
		{
			DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(is, stype);
			LayoutDescriptor ld = LayoutDescriptor.getLD4LayoutType(stype);
			assertEquals(stype, ld.m_stable, ds.getMainTable());
			// Every table of the layout except the access table must have a join data source.
			for (String stable : DBLayoutFactory.getTablesInLayout(is, stype))
				if (!stable.equals(DBLayoutFactory.accessTable))
					assertNotNull(stype + " " + stable, ds.getJoinDataSource(stable));
			assertNotNull(DBLayoutFactory.getDefaultFieldManager(is, stype));
			assertEquals(ld.m_lpages.get(0), DBLayoutFactory.getDefaultPage(stype));
			assertEquals(ld.m_ilistType, DBLayoutFactory.getListType(stype));
			// The default fields, set on a TableDescriptor, make a real query: next() runs the SQL
			// for them, so a bad join or field name fails the test here.
			String[] fields = DBLayoutFactory.getDefaultFields(stype);
			assertTrue(stype, fields.length > 0);
			TableParams tp = new TableParams();
			tp.setFields(fields);
			TableDescriptor td = new TableDescriptor();
			td.setTableParams(tp);
			new DBLDSWrapperNatSqlResult(td, ds).next();
		}
		// The pacsStudy source reads from a subquery aliased Cache that is limited to WSID 'test'.
		assertTrue(DBLayoutFactory.getDefaultDBLDS(is, "pacsStudy").getFromClause(null).contains("where WSID='test') as Cache"));
		// An unknown layout type yields null, or -1 for the list type, rather than an exception.
		assertEquals(null, DBLayoutFactory.getDefaultDBLDS(is, "nosuch"));
		assertEquals(null, DBLayoutFactory.getDefaultPage("nosuch"));
		assertEquals(-1, DBLayoutFactory.getListType("nosuch"));
		assertEquals(null, DBLayoutFactory.getDefaultFieldManager(is, "nosuch"));
		assertEquals("/scheduler/orders.jsp", DBLayoutFactory.getDefaultPage("schOrder"));
		assertEquals(LayoutDescriptor.getTab4Page("/imadmin/doctypes.jsp"), LayoutDescriptor.getTab4Page("/imadmin/ldapConfigs.jsp"));
	}

	@Test
	public void devicesReferringToAFacility() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO SchedulerFacility (ID, NAME) VALUES (71, 'North'), (72, 'South')",
			"INSERT INTO SchedulerDevice (ID, NAME, FACILITYID) VALUES (81, 'CT', 71), (82, 'MR', 71), (83, 'US', 72)");
		RecordPointer rp = new RecordPointer(DBLayoutFactory.facilityTable, Arrays.asList("71"));
		// Of the three devices only 81 and 82 have FACILITYID 71; device 83 belongs to facility 72
		// and is not returned.
		Set<RecordPointer> found = DBLayoutFactory.getRecordsReferringTo(rp, "schDevice", true, true, null);
		assertEquals(new HashSet<RecordPointer>(Arrays.asList(
			new RecordPointer(DBLayoutFactory.deviceTable, Arrays.asList("81")),
			new RecordPointer(DBLayoutFactory.deviceTable, Arrays.asList("82")))), found);
		Properties filters = new Properties();
		// The 0DNM filter narrows the two devices to the one named MR. The link carries the
		// facility (0DFA=71) and then the filter, both as qf_ parameters.
		filters.setProperty("0DNM", "MR");
		assertEquals(1, DBLayoutFactory.getRecordsReferringTo(rp, "schDevice", true, true, filters).size());
		assertEquals("/scheduler/devices.jsp?qf_0DFA=71&qf_0DNM=MR", DBLayoutFactory.getLinkToReferrersOf(rp, "schDevice", filters));

		Set<String> types = DBLayoutFactory.getLayoutTypesReferringTo(null, DBLayoutFactory.facilityTable);
		assertTrue(types.containsAll(Arrays.asList("schDevice", "schOrder", "schLog")));
		// A layout type does not count as referring to its own table.
		assertFalse(types.contains("schFacility"));
		assertTrue(DBLayoutFactory.getLayoutTypesReferringTo(null, DBLayoutFactory.ICD9Table).contains("schLog"));
	}

	@Test(expected = mellevex.exception.IMException.class)
	public void checkedLookupRefusesAFieldOfNoTable() throws Exception
	{
		Properties filters = new Properties();
		filters.setProperty("0FNM", "North");
		// 0FNM is not a field of the ldapConfig layout's tables, so the checked lookup throws
		// IMException.
		DBLayoutFactory.getRecordsReferringTo(new RecordPointer(DBLayoutFactory.ldapConfTable, Arrays.asList("x")), "ldapConfig", true, true, filters);
	}

	@Test
	public void listFiltersMatchPartsAndSort() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('west_h2', 'ldap://w'), ('east_h2', 'ldap://e'), ('x%y_h2', 'ldap://x')");
		TableParams tp = new TableParams();
		tp.setFields(new String[] { "LDSU" });
		Properties filters = new Properties();
		// Filters match parts of values: st_h2 is found in west_h2 and east_h2 but not in x%y_h2.
		// The sort -LDID then puts west_h2 before east_h2.
		filters.setProperty("LDID", "st_h2");
		tp.setFilters(filters);
		tp.setSorts(new String[] { "-LDID" });
		TableDescriptor td = new TableDescriptor();
		td.setTableParams(tp);
		DBLDSWrapperNatSqlResult res = new DBLDSWrapperNatSqlResult(td, DBLayoutFactory.getDefaultDBLDS(null, "ldapConfig"));
		// LDUF is fetched although it is not a shown field; the rows have no value for it, so
		// getFldsVal returns the default "-".
		res.setRequiredFields(new String[] { "LDUF" });
		assertTrue(res.next());
		assertEquals("west_h2", res.getRowID());
		assertEquals("ldap://w", res.getValue("LDSU"));
		assertTrue(res.next());
		assertEquals(Arrays.asList("east_h2", "ldap://e", "-"), res.getFldsVal(Arrays.asList("LDID", "LDSU", "LDUF"), "-"));
		assertFalse(res.next());
		// A % in the filter matches only a literal %, so of the three rows just x%y_h2 comes back.
		filters.setProperty("LDID", "%");
		tp.setFilters(filters);
		res = new DBLDSWrapperNatSqlResult(td, DBLayoutFactory.getDefaultDBLDS(null, "ldapConfig"));
		assertTrue(res.next());
		assertEquals("x%y_h2", res.getRowID());
		assertFalse(res.next());
	}
}
