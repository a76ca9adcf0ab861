/*
 * Checks how a request of user lsann becomes a list descriptor: saved lists, folders, compound and
 * custom lists, and which saved default applies. Each test starts from cleared list directories
 * and fresh Access rows, where lsann and lsbob belong to group lsgrp and lsadm to none. saveList
 * writes list files where GenericUserList places them, and process builds the request and returns
 * its descriptor.
 */
package mellevex.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

public class ListDescriptorTest
{
	@Before
	public void setUp() throws Exception
	{
		TestEnv.setUp();
		// lsann and lsbob share the group lsgrp, so lsgrp's saved lists apply to lsann.
		TestEnv.sql("DELETE FROM Access WHERE ID LIKE 'ls%'", "INSERT INTO Access (ID, RIGHTS, AGROUP) VALUES ('lsann', 'I', 'lsgrp'), ('lsbob', '', 'lsgrp'), ('lsadm', 'AI', NULL)");
		// Deletes the directory holding each owner's type-17 list files, the type the LDAP page
		// uses, so no list or saved default from an earlier run remains.
		for (String s : new String[] { "lsann", "lsbob", "lsadm", "#lsgrp", "@system" })
			Helper.removeDirectoryRecursively(new File(GenericUserList.getListFileName(17, s, "x")).getParent());
	}

	@After
	public void tearDown() throws Exception
	{
		TestEnv.sql("DELETE FROM Access WHERE ID LIKE 'ls%'");
	}

	/**
	 * Writes sText as the file of list sName of owner sOwner and type iType, creating its
	 * directories first.
	 */
	public static void saveList(int iType, String sOwner, String sName, String sText)
	{
		File f = new File(GenericUserList.getListFileName(iType, sOwner, sName));
		f.getParentFile().mkdirs();
		Helper.writeTextFile(f.getPath(), sText);
	}

	/** The list of a request of lsann, on the LDAP page unless it names another. */
	private static ListDescriptor process(String... asParams) throws Exception
	{
		// The default page is appended after the caller's parameters, and a caller that passes its
		// own cIndexPage, as with /cases/index.jsp below, gets that page.
		String[] as = Arrays.copyOf(asParams, asParams.length + 2);
		as[as.length - 2] = "cIndexPage";
		as[as.length - 1] = "/imadmin/ldapConfigs.jsp";
		IMRequest r = TestEnv.session("lsann", as).imRequest;
		// The descriptor is built once per request and the same object is returned on later calls.
		assertSame(r.getListDescriptor(), r.getListDescriptor());
		return r.getListDescriptor();
	}

	private static String ownerAndName(ListDescriptor ld)
	{
		return ld.getListOwner() + "/" + ld.getListName();
	}

	@Test
	public void requestGivesTheSavedList() throws Exception
	{
		// In the file the two characters backslash and n separate the lists, so the value names a
		// and lsann/b. The unowned a is taken as lsbob's, since lsbob owns the saved list.
		saveList(17, "lsbob", "mine", "cCompoundLists=a\\nlsann/b\n");
		ListDescriptor ld = process("cList_17", "lsbob/mine");
		assertEquals(ListDescriptor.SAVED_STATE | ListDescriptor.COMPOUND_STATE, ld.getState());
		assertEquals("lsbob/mine", ownerAndName(ld));
		assertEquals(GenericUserList.getListFileName(17, "lsbob", "mine"), ld.getFileName());
		assertEquals("lsbob/a", ownerAndName(ld.getCompLists().get(0)));
		assertEquals("lsann/b", ownerAndName(ld.getCompLists().get(1)));

		// The cases index page has list type 0, and the list name x goes to the requesting user.
		ld = process("cIndexPage", "/cases/index.jsp", "cList", "x");
		assertEquals(0, ld.getListType());
		assertEquals("lsann/x", ownerAndName(ld));
		// an unknown page takes its type from the cList_N parameter
		ld = process("cIndexPage", "/none.jsp", "cList_5", "y");
		assertEquals(GenericUserList.getListFileName(5, "lsann", "y"), ld.getFileName());
		// With neither a known page nor a cList_N parameter the type is -1.
		assertEquals(-1, process("cIndexPage", "/none.jsp").getListType());
	}

	@Test
	public void folderCompoundAndCustomStates() throws Exception
	{
		ListDescriptor ld = process("cFolder", "lsbob/Work");
		assertEquals(ListDescriptor.FOLDER_STATE, ld.getState());
		// The folder file path is USERS_DATA, owner, folders, folder name, then default.rec.
		assertEquals(IMEnvBase.getEnv("USERS_DATA") + "/lsbob/folders/Work/default.rec", ld.getFileName());
		// A folder named without an owner belongs to the requesting user.
		assertEquals("lsann/Mine", ownerAndName(process("cFolder", "Mine")));

		// A compound list given in the request is custom and unsaved, so it has no file; its
		// unowned entry a goes to lsann, the requester.
		ld = process("cCompoundLists", "a\nlsbob/b");
		assertEquals(ListDescriptor.COMPOUND_STATE | ListDescriptor.CUSTOM_STATE, ld.getState());
		assertTrue(ld.isStateNewCompound());
		assertEquals("lsbob", ld.getCompLists().get(1).getListOwner());
		assertEquals("lsann/a", ownerAndName(ld.getCompLists().get(0)));
		assertNull(ld.getFileName());

		// A field selection alone makes the list custom and expanded.
		ld = process("cFields", "LDID");
		assertEquals(ListDescriptor.CUSTOM_STATE | ListDescriptor.EXPANDED_STATE, ld.getState());
		assertNull(ld.getFileName());
		assertTrue(process().isStateDefault());
	}

	@Test
	public void savedDefaultOfUserElseGroupElseSystem() throws Exception
	{
		// Saved defaults are added for system, then group, then user, and each assertion expects
		// the newer, narrower owner to win.
		saveList(17, "@system", "default", "");
		ListDescriptor ld = process();
		assertEquals(ListDescriptor.SAVED_STATE | ListDescriptor.SAVEDDEFAULT_STATE, ld.getState());
		assertEquals("@system", ld.getListOwner());
		saveList(17, "#lsgrp", "default", "");
		assertEquals("#lsgrp", process().getListOwner());
		saveList(17, "lsann", "default", "");
		ld = process();
		assertEquals(GenericUserList.getListFileName(17, "lsann", "default"), ld.getFileName());
		// A custom request is not a saved default even when saved defaults exist.
		assertFalse(process("cFields", "LDID").isStateSavedDefault());
	}
}
