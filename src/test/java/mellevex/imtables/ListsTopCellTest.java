/*
 * Checks the HTML that ListsTopCell prints for list type 17. It prints a drop-down of the user's
 * own saved lists and their group's lists, marks an entry selected from the session parameters,
 * and adds entries for an admin. A read-only cell prints a plain title instead. setUp saves lists
 * for lsann, lsbob and the group lsgrp before each test, and tearDown undoes the setup through
 * ListDescriptorTest.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptorTest;
import mellevex.tables.TableDescriptor;

public class ListsTopCellTest
{
	@Before
	public void setUp() throws Exception
	{
		new ListDescriptorTest().setUp();
		// The lists are saved as b, a and .access, while the expected drop-down shows a before b
		// and hides .access unless the viewer is an admin.
		for (String s : new String[] { "b", "a", ".access" })
			ListDescriptorTest.saveList(17, "lsann", s, "");
		ListDescriptorTest.saveList(17, "#lsgrp", "g1", "");
		ListDescriptorTest.saveList(17, "lsbob", "bobs", "");
	}

	@After
	public void tearDown() throws Exception
	{
		new ListDescriptorTest().tearDown();
	}

	private static String print(String sUser, boolean bAdmin, boolean bReadOnly, String... asParams) throws Exception
	{
		// Adds cIndexPage so the jumpToList call in the output points at that page; for example,
		// cList_17, lsann/b becomes four entries.
		String[] as = Arrays.copyOf(asParams, asParams.length + 2);
		as[as.length - 2] = "cIndexPage";
		as[as.length - 1] = "/imadmin/ldapConfigs.jsp";
		IMSession is = TestEnv.session(sUser, as);
		new ListsTopCell(17, new TableDescriptor(), sUser, bAdmin, bReadOnly).printContent(is);
		return TestEnv.output(is);
	}

	@Test
	public void dropDownOffersTheUsersAndTheGroupsLists() throws Exception
	{
		String s = print("lsann", false, false, "cList_17", "lsann/b");
		// Option values are URL-encoded, so # and / in #lsgrp/g1 appear as %23 and %2F.
		assertTrue(s, s.contains("<B>&nbsp; lsann :</b></font>\n<SELECT NAME=\"selOtherLists\" onChange='jumpToList(\"/imadmin/ldapConfigs.jsp\", this, \"cList_17=\", \"\");'>\n"
			+ "<OPTION value=\"\">Default\n<optgroup label=\"Lists of lsann:\">\n<OPTION value=\"lsann%2Fa\">a\n<OPTION value=\"lsann%2Fb\" selected>b\n</optgroup label=\"\">\n"
			+ "<optgroup label=\"lsgrp group's lists:\">\n<OPTION value=\"%23lsgrp%2Fg1\">g1\n</optgroup label=\"\">\n</select>&nbsp;\n"));
		assertTrue(s.contains("<a href=\"/cases/lists.jsp?cListType=17\">"));
		// Of the users checked, only lsann's output is expected to have the link to lists.jsp.
		assertFalse(print("lsbob", false, false).contains("/cases/lists.jsp"));
		// a user whose group has no saved lists gets an empty group part
		s = print("lsadm", false, false);
		assertTrue(s, s.contains("<optgroup label=\"Lists of lsadm:\">\n</optgroup label=\"\">\n<optgroup") && s.contains("</optgroup label=\"\">\n</select>"));
	}

	@Test
	public void stateDecidesTheSelectedEntry() throws Exception
	{
		String s = print("lsann", false, false, "cList_17", "#lsgrp/g1");
		assertTrue(s, s.contains("<OPTION value=\"%23lsgrp%2Fg1\" selected>g1"));
		assertTrue(s.contains("<OPTION value=\"lsann%2Fb\">b"));
		assertTrue(print("lsann", false, false).contains("<OPTION value=\"\" selected>Default"));
		s = print("lsann", false, false, "cFields", "LDID");
		// A cFields parameter with no list chosen adds a selected Unnamed entry ahead of Default.
		assertTrue(s, s.contains("<OPTION value=\" --- Unnamed --- \" selected>  --- Unnamed ---  \n<OPTION value=\"\">Default"));
		// A folder shows in angle brackets, HTML-escaped in both value and text.
		assertTrue(print("lsann", false, false, "cFolder", "Work").contains("<OPTION value=\"&lt;Work&gt;\" selected> &lt;Work&gt; "));
		// Read-only prints just the owner and the list name, with no drop-down.
		assertEquals("<NOBR><FONT size=4>\n<B>&nbsp; lsbob: \nbobs</b></font></NOBR></td>", print("lsann", false, true, "cList_17", "lsbob/bobs"));
	}

	@Test
	public void hiddenListsAndOtherUsersListsForAnAdmin() throws Exception
	{
		// An admin also sees the .access list, labelled Global restriction.
		assertTrue(print("lsann", true, false).contains("<OPTION value=\"lsann%2F.access\">Global restriction\n"));
		// an admin looking at another user's list gets that user's lists and then his own
		String s = print("lsann", true, false, "cList_17", "lsbob/bobs");
		assertTrue(s, s.contains("<a href=\"index.jsp\" alt=\"Back to lsann's lists\" title=\"Back to lsann's lists\">lsbob</a>"));
		assertTrue(s.contains("<optgroup label=\"Lists of lsbob:\">\n<OPTION value=\"lsbob%2Fbobs\" selected>bobs\n</optgroup label=\"\">\n<optgroup label=\"Lists of lsann:\">"));
		// and another group's lists point into that group
		s = print("lsadm", true, false, "cList_17", "#lsgrp/g1");
		assertTrue(s, s.contains("<optgroup label=\"lsgrp group's lists:\">\n<OPTION value=\"%23lsgrp%2Fg1\" selected>g1\n"));
	}
}
