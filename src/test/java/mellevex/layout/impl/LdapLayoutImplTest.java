/*
 * Drives the LDAP configuration pages through LayoutImpl.doOper as an admin user, the way a
 * browser would. It renders the list and the New, Edit and Delete forms, reads the inputs and
 * hidden fields out of the returned HTML, and posts them back with new values. page() is the
 * single entry point; post() and save() build its parameters from a rendered form, and a proxy
 * response records any redirect in s_redirect for the next step to read. Results are checked in
 * the HTML, in the LdapConfig table and in the newest SchedulerLog row for the ID. The database is
 * set up once for the class, so each test uses its own IDs.
 */
package mellevex.layout.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

public class LdapLayoutImplTest
{
	/**
	 * URL passed to sendRedirect by the last page() call, or null when that call did not redirect.
	 */
	private static String s_redirect;

	@BeforeClass
	public static void admin() throws Exception
	{
		// the session's folder, which sign-in makes
		new File(TestEnv.setUp(), "users_data/admin/Session_test").mkdirs();
		// Admin rights ('A') for the user that every page() call signs in as.
		TestEnv.sql("INSERT IGNORE INTO Access (ID, RIGHTS) VALUES ('admin', 'A')");
	}

	/** The LDAP page for the parameters, as the admin; a redirect is kept in s_redirect. */
	private static String page(String... params) throws Exception
	{
		IMSession is = TestEnv.session("admin", params);
		// Reset before each call so a redirect left over from an earlier page is never read as
		// this one's.
		s_redirect = null;
		// The response is a proxy: sendRedirect stores its URL, and every other method does
		// nothing and returns null, so the page's output is read from the session instead.
		is.response = (HttpServletResponse) Proxy.newProxyInstance(LdapLayoutImplTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
			if ("sendRedirect".equals(m.getName()))
				s_redirect = (String) a[0];
			return null;
		});
		LayoutImpl.doOper(is, new String[] { "ldapConfig" });
		return TestEnv.output(is);
	}

	private static String find(String regex, String text)
	{
		Matcher m = Pattern.compile(regex).matcher(text);
		// First capture group of the first match, or null when the text has no match.
		return m.find() ? m.group(1) : null;
	}

	/** Posts the form of the page (New or Edit) with the values for its inputs, in order (null keeps one). */
	private static String save(String form, String... values) throws Exception
	{
		return post("Save", form, values);
	}

	private static String post(String op, String form, String... values) throws Exception
	{
		// Every post repeats cBack and cEntryName as the form holds them, and adds isNew when the
		// form is a new one, so the server finds the form's entry and where to go afterwards.
		List<String> params = new ArrayList<String>(Arrays.asList("cOp", op, "cBack", find("name=\"cBack\" value=\"([^\"]*)\"", form), "cEntryName", find("name=cEntryName value=\"([^\"]+)\"", form)));
		if (form.contains("name=isNew value=\"Yes\""))
			params.addAll(Arrays.asList("isNew", "Yes"));
		// The qe_ inputs are matched in page order to the values. A null value skips its input,
		// and inputs beyond the last value are not posted. Names are read from HTML, so &amp; is
		// turned back into &.
		Matcher m = Pattern.compile("name=\"(qe_[^\"]+)\"").matcher(form);
		for (int i = 0; m.find() && i < values.length; i++)
			if (values[i] != null)
				params.addAll(Arrays.asList(m.group(1).replace("&amp;", "&"), values[i]));
		return page(params.toArray(new String[0]));
	}

	private static String one(String sql) throws Exception
	{
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql);
		// First column of the first row, or null when the query returns nothing.
		return rs.next() ? rs.getString(1) : null;
	}

	private static String lastLog(String id) throws Exception
	{
		// ORDER BY LOGID DESC makes the first row, the only one that one() returns, the newest log
		// entry for the ID.
		return one("SELECT CONCAT(ACTION, '|', TARGET, '|', INFO) FROM SchedulerLog WHERE INFO='LDAP Configuration ID: " + id + "' ORDER BY LOGID DESC");
	}

	@Test
	public void newSaveListEditDelete() throws Exception
	{
		// the list's links add cBack (redirPage_b)
		String form = page("cOp", "New", "cBack", "/imadmin/ldapConfigs.jsp");
		// The New form posts to the list page that came in as cBack.
		assertTrue(form, form.contains("<FORM action=\"/imadmin/ldapConfigs.jsp\""));
		assertTrue(form.contains("type=\"password\""));
		// a refresh renders the form again from the entry file, with the values posted
		form = post("Refresh", form, "flow1", "ldap://refreshed");
		assertTrue(form, form.contains("value=\"ldap://refreshed\""));
		// After the refresh the form is still a new one, so the save below creates a record
		// instead of editing one.
		assertTrue(form.contains("name=isNew value=\"Yes\""));
		// The second value lands in the server URI and the sixth in the password, as the two
		// queries below confirm.
		String done = save(form, "flow1", "ldap://127.0.0.1:3890", "dc=example,dc=org", "(uid=%s)", "cn=admin", "pw1");
		// A successful save returns a script that sends the browser back to cBack.
		assertTrue(done, done.contains("document.location=\"/imadmin/ldapConfigs.jsp\""));
		assertEquals("ldap://127.0.0.1:3890", one("SELECT LDAP_SERVER_URI FROM LdapConfig WHERE LDAPID='flow1'"));
		assertEquals("pw1", one("SELECT LDAP_SEARCH_PASSWORD FROM LdapConfig WHERE LDAPID='flow1'"));
		assertEquals("Create|LDAP Configuration|LDAP Configuration ID: flow1", lastLog("flow1"));

		// Called with no parameters, the page redirects; the list context is taken from the end of
		// the redirect URL.
		page();
		String ctx = find("cContext=(.+)$", s_redirect);
		String list = page("cContext", ctx);
		assertTrue(list, list.contains("cLDID=flow1&amp;cOp=Edit"));
		assertTrue(list.contains("cLDID=flow1&amp;cOp=Delete"));
		assertTrue(list.contains("<td>dc=example,dc=org</td>"));
		// The stored password is shown neither in the list nor, below, in the edit form.
		assertFalse(list.contains("pw1"));

		form = page("cOp", "Edit", "cLDID", "flow1", "cBack", "/imadmin/ldapConfigs.jsp?cContext=" + ctx);
		assertTrue(form, form.contains("value=\"ldap://127.0.0.1:3890\""));
		assertFalse(form.contains("pw1"));
		// a browser posts the blank password input too: the stored password stays
		done = save(form, "ldap://127.0.0.1:3891", "dc=example,dc=org", "(uid=%s)", "cn=admin", "");
		// The redirect keeps the list context that came in with cBack.
		assertTrue(done, done.contains("document.location=\"/imadmin/ldapConfigs.jsp?cContext=" + ctx + "\""));
		assertEquals("ldap://127.0.0.1:3891", one("SELECT LDAP_SERVER_URI FROM LdapConfig WHERE LDAPID='flow1'"));
		assertEquals("pw1", one("SELECT LDAP_SEARCH_PASSWORD FROM LdapConfig WHERE LDAPID='flow1'"));
		assertEquals("Edit|LDAP Configuration|LDAP Configuration ID: flow1", lastLog("flow1"));

		String ask = page("cOp", "Delete", "cLDID", "flow1");
		// Delete only asks for confirmation; the row stays until DeleteSure is posted.
		assertTrue(ask, ask.contains("Do you really want to delete this LDAP configuration?"));
		assertTrue(ask.contains("\"DeleteSure\""));
		assertEquals("flow1", one("SELECT LDAPID FROM LdapConfig WHERE LDAPID='flow1'"));
		page("cOp", "DeleteSure", "cLDID", "flow1");
		assertNull(one("SELECT LDAPID FROM LdapConfig WHERE LDAPID='flow1'"));
		assertEquals("Delete|LDAP Configuration|LDAP Configuration ID: flow1", lastLog("flow1"));
	}

	@Test
	public void saveIsRefusedForMissingDuplicateAndReservedIDs() throws Exception
	{
		// With the ID and the URI both empty, both errors appear and no redirect script is
		// written.
		String out = save(page("cOp", "New"), "", "");
		assertTrue(out, out.contains("LDAP Configuration ID must be given."));
		assertTrue(out.contains("LDAP Server URI must be given."));
		assertFalse(out.contains("document.location"));

		save(page("cOp", "New"), "dup", "ldap://a");
		out = save(page("cOp", "New"), "dup", "ldap://b");
		assertTrue(out, out.contains("LDAP Configuration ID: the value dup is already used by another LDAP configuration."));
		// The refused save leaves the first record's URI in place.
		assertEquals("ldap://a", one("SELECT LDAP_SERVER_URI FROM LdapConfig WHERE LDAPID='dup'"));
		// the record itself does not count
		out = save(page("cOp", "Edit", "cLDID", "dup"), "ldap://c");
		assertTrue(out, out.contains("document.location"));

		out = save(page("cOp", "New"), "SYSTEM", "ldap://d");
		// SYSTEM is one of the reserved IDs, so nothing is stored under it.
		assertTrue(out, out.contains("SYSTEM The IDs EP, GROUP and SYSTEM are reserved"));
		assertNull(one("SELECT LDAPID FROM LdapConfig WHERE LDAPID='SYSTEM'"));
	}

	@Test
	public void onlyUnusedConfigurationsCanBeDeletedAndTheListHonoursItsControls() throws Exception
	{
		// use1 is the auth target of a user, use2 of a group, and use3 (set just below) of the
		// system property; only use4 is referred to by nothing.
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('use1', 'ldap://u1'), ('use2', 'ldap://u2'), ('use3', 'ldap://u3'), ('use4', 'ldap://u4')",
			"INSERT INTO Access (ID, USRAUTHTARGET) VALUES ('u1', 'use1')", "INSERT INTO UserGroups (ID, GRPAUTHTARGET) VALUES ('g2', 'use2')");
		System.setProperty("mellevex.SYS_AUTHTARGET", "use3");
		try
		{
			// The filter "use" keeps just the four use rows, and -LDID sorts them descending, so
			// use4 comes before use1.
			String list = page("cContext", "none", "qf_LDID", "use", "cSort_1", "-LDID");
			for (String id : new String[] { "use1", "use2", "use3", "use4" })
				assertTrue(list, list.contains("cLDID=" + id + "&amp;cOp=Edit"));
			// All four rows can be edited, but Delete is offered only for the unreferenced use4.
			assertFalse(list.contains("cLDID=use1&amp;cOp=Delete"));
			assertFalse(list.contains("cLDID=use2&amp;cOp=Delete"));
			assertFalse(list.contains("cLDID=use3&amp;cOp=Delete"));
			assertTrue(list.contains("cLDID=use4&amp;cOp=Delete"));
			assertTrue(list.indexOf("<td>use4</td>") < list.indexOf("<td>use1</td>"));
			assertFalse(list.contains("<td>dup</td>"));

			// Sorted ascending with three rows per page, page 2 of the four rows holds only use4.
			list = page("cContext", "none", "qf_LDID", "use", "cSort_1", "LDID", "cPageSize", "3", "cPage", "2");
			assertTrue(list, list.contains("Page 2 of 2 (4 rows)"));
			assertTrue(list.contains("<td>use4</td>"));
			assertFalse(list.contains("<td>use1</td>"));
		}
		finally
		{
			// Cleared in finally so the auth target does not stay set for other tests in the JVM.
			System.clearProperty("mellevex.SYS_AUTHTARGET");
		}
	}

	@Test
	public void aSavedListKeepsItsFieldsFiltersAndSorts() throws Exception
	{
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('sav1', 'ldap://s1'), ('sav2', 'ldap://s2'), ('other', 'ldap://o')");
		// cFields picks the columns; together with the filter and the sort, cListSaveName stores
		// them under the name mine.
		String out = page("cContext", "none", "cFields", "LDID", "cFields", "LDSU", "qf_LDID", "sav", "cSort_1", "-LDSU", "cListSaveName", "mine");
		assertTrue(out, out.contains("The list mine is saved."));
		// cList_17 loads the saved list by owner and name; the selected option carries that key
		// URL-encoded.
		String list = page("cContext", "none", "cList_17", "admin/mine");
		assertTrue(list, list.contains("<OPTION value=\"admin%2Fmine\" selected>mine"));
		assertTrue(list.contains("<td>ldap://s2</td>"));
		// The saved sort -LDSU still holds: sav2's URI sorts after sav1's, so sav2 comes first.
		assertTrue(list.indexOf("<td>sav2</td>") < list.indexOf("<td>sav1</td>"));
		assertFalse(list.contains("<td>other</td>"));
		// Only the two chosen fields are columns, so the search base header is absent.
		assertFalse(list.contains("LDAP Search Base</th>"));
	}
}
