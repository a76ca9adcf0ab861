/*
 * Starts a slapd of its own, loads a small directory into it and registers three LdapConfig rows
 * that point at it. It then checks LdapToolbox password checks, filter escaping, search binding,
 * config lookup, the per-user LDAP decision and LDIF parsing. The server is set up once per class
 * and stopped afterwards, when the rows added here are removed as well. The directory lets
 * anonymous users use passwords only to authenticate, and hides one subtree from anonymous search.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.util.Helper;

/** Runs against a slapd of its own on a free loopback port. */
public class LdapToolboxTest
{
	/**
	 * The server process, kept so the class teardown can stop it.
	 */
	private static Process s_slapd;
	/**
	 * LDAP URI of the server, used both to start it and in the LdapConfig rows.
	 */
	private static String s_uri;

	@BeforeClass
	public static void startSlapd() throws Exception
	{
		File dir = new File(TestEnv.setUp(), "ldap");
		new File(dir, "db").mkdirs();
		String sBase = "dc=example,dc=org";
		// The access rules let passwords be used only for binding, keep the hidden subtree
		// readable only by bound users, and leave everything else readable.
		Helper.writeTextFile(dir + "/slapd.conf", "include /etc/ldap/schema/core.schema\n"
			+ "include /etc/ldap/schema/cosine.schema\ninclude /etc/ldap/schema/inetorgperson.schema\n"
			+ "allow bind_anon_dn\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\npidfile " + dir + "/slapd.pid\n"
			+ "database mdb\nsuffix \"" + sBase + "\"\nrootdn \"cn=admin," + sBase + "\"\nrootpw secret\ndirectory " + dir + "/db\n"
			+ "access to attrs=userPassword by anonymous auth by self read by * none\n"
			+ "access to dn.subtree=\"ou=hidden," + sBase + "\" by users read by anonymous auth\n"
			+ "access to * by * read\n");
		// Entries: the base, two people directly under it (one with an asterisk in its uid), and a
		// hidden organizational unit holding a third person.
		Helper.writeTextFile(dir + "/data.ldif", "dn: " + sBase + "\nobjectClass: dcObject\nobjectClass: organization\no: Example\ndc: example\n\n"
			+ person("jdoe", sBase, "pw1") + person("st*r", sBase, "pw2")
			+ "dn: ou=hidden," + sBase + "\nobjectClass: organizationalUnit\nou: hidden\n\n" + person("ghost", "ou=hidden," + sBase, "pw3"));
		// slapadd loads the LDIF straight into the database before the server runs; a nonzero exit
		// code fails the setup.
		assertEquals(0, Helper.runCommandEx(new String[] { "/usr/sbin/slapadd", "-f", dir + "/slapd.conf", "-l", dir + "/data.ldif" }).getExitCode());
		int iPort;
		// Binding port 0 lets the OS choose a free port, which is released again so slapd can take
		// it.
		try (ServerSocket ss = new ServerSocket(0))
		{
			iPort = ss.getLocalPort();
		}
		s_uri = "ldap://127.0.0.1:" + iPort + "/";
		s_slapd = new ProcessBuilder("/usr/sbin/slapd", "-d", "0", "-f", dir + "/slapd.conf", "-h", s_uri).redirectErrorStream(true)
			.redirectOutput(new File(dir, "slapd.log")).start();
		// Polls for a connection every 100 ms. After about 102 failed tries (roughly ten seconds),
		// or as soon as the process has exited, setup fails with the server log in the message.
		for (int i = 0; ; i++)
			try (Socket s = new Socket("127.0.0.1", iPort))
			{
				break;
			}
			catch (Exception e)
			{
				if (i > 100 || !s_slapd.isAlive())
					throw new IllegalStateException("slapd did not start: " + Helper.readTextFile(dir + "/slapd.log"));
				Thread.sleep(100);
			}
		// H5L1 searches anonymously with the default filter, and H5MAIL matches on mail with
		// $$USID$$ taking the given name. H5BIND searches while bound as the first person.
		TestEnv.sql("INSERT INTO LdapConfig VALUES ('H5L1', '" + s_uri + "', '" + sBase + "', NULL, NULL, NULL)",
			"INSERT INTO LdapConfig VALUES ('H5MAIL', '" + s_uri + "', '" + sBase + "', '(mail=$$USID$$)', '', '')",
			"INSERT INTO LdapConfig VALUES ('H5BIND', '" + s_uri + "', '" + sBase + "', NULL, 'uid=jdoe," + sBase + "', 'pw1')");
	}

	private static String person(String sUid, String sBase, String sPw)
	{
		// Each entry ends with a blank line, which separates entries in LDIF.
		return "dn: uid=" + sUid + "," + sBase + "\nobjectClass: inetOrgPerson\nuid: " + sUid + "\ncn: " + sUid + "\nsn: " + sUid
			+ "\nmail: " + sUid + "@example.org\nuserPassword: " + sPw + "\n\n";
	}

	@AfterClass
	public static void stopSlapd() throws Exception
	{
		// Removes the rows inserted by this class and by isLdapFollowsTheAuthTarget, matched by
		// their ID prefixes.
		TestEnv.sql("DELETE FROM LdapConfig WHERE LDAPID LIKE 'H5%'", "DELETE FROM Access WHERE ID LIKE 'ld%'", "DELETE FROM UserGroups WHERE ID='ldgrp'");
		if (s_slapd != null)
		{
			s_slapd.destroy();
			// Waiting makes sure the process has ended before the class finishes.
			s_slapd.waitFor();
		}
	}

	@Test
	public void passwordIsCheckedAgainstLdap() throws Exception
	{
		assertTrue(LdapToolbox.verifyPW("H5L1", "jdoe", "pw1"));
		assertFalse(LdapToolbox.verifyPW("H5L1", "jdoe", "wrong"));
		assertFalse(LdapToolbox.verifyPW("H5L1", "nobody", "pw1"));
		// the server (allow bind_anon_dn) takes an empty password as an unauthenticated bind
		assertFalse(LdapToolbox.verifyPW("H5L1", "jdoe", ""));
	}

	@Test
	public void filterCharactersInTheUidMatchOnlyLiterally() throws Exception
	{
		assertTrue(LdapToolbox.verifyPW("H5L1", "st*r", "pw2"));
		// Unescaped, j* would match jdoe; taken literally, the uid j* matches nobody.
		assertFalse(LdapToolbox.verifyPW("H5L1", "j*", "pw1"));
		// A uid that closes and reopens the filter matches nothing.
		assertFalse(LdapToolbox.verifyPW("H5L1", "jdoe)(uid=*", "pw1"));
	}

	@Test
	public void customFilterAndSearchBindAreHonoured() throws Exception
	{
		assertTrue(LdapToolbox.verifyPW("H5MAIL", "jdoe@example.org", "pw1"));
		// Under the mail filter, a bare uid is not found.
		assertFalse(LdapToolbox.verifyPW("H5MAIL", "jdoe", "pw1"));
		// the hidden entry is found only by a bound search
		assertFalse(LdapToolbox.verifyPW("H5L1", "ghost", "pw3"));
		assertTrue(LdapToolbox.verifyPW("H5BIND", "ghost", "pw3"));
	}

	@Test
	public void unknownConfigThrowsTheLocalizedMessage() throws Exception
	{
		try
		{
			LdapToolbox.verifyPW("NONE", "jdoe", "pw1");
			fail();
		}
		catch (IMException e)
		{
			assertEquals("The LDAP configuration NONE does not exist.", e.getMessage());
		}
	}

	@Test
	public void isLdapFollowsTheAuthTarget() throws Exception
	{
		// ldgrpuser defers to its group, whose target is H5L1; ldep's own target, EP, is not an
		// LDAP config.
		TestEnv.sql("DELETE FROM Access WHERE ID LIKE 'ld%'", "DELETE FROM UserGroups WHERE ID='ldgrp'",
			"INSERT INTO UserGroups (ID, GRPAUTHTARGET) VALUES ('ldgrp', 'H5L1')",
			"INSERT INTO Access (ID, AGROUP, USRAUTHTARGET) VALUES ('ldone', NULL, 'H5L1'), ('ldgrpuser', 'ldgrp', 'GROUP'), ('ldep', 'ldgrp', 'EP')");
		assertTrue(LdapToolbox.isLdap("ldone"));
		assertTrue(LdapToolbox.isLdap("ldgrpuser"));
		assertFalse(LdapToolbox.isLdap("ldep"));
		assertFalse(LdapToolbox.isLdap("ldunknown"));
		assertFalse(LdapToolbox.isLdap(null));
		// Names listed in STATIC_USERS are not LDAP users, even when they have an LDAP target.
		System.setProperty("mellevex.STATIC_USERS", "admin,ldone");
		try
		{
			assertFalse(LdapToolbox.isLdap("ldone"));
		}
		finally
		{
			System.clearProperty("mellevex.STATIC_USERS");
		}
	}

	@Test
	public void parseSearchResultJoinsFoldedLinesAndKeepsTheLastValue()
	{
		// The line starting with a space continues the dn, the comment line is skipped and the
		// second mail wins. The url keeps the colons inside its value.
		Properties p = LdapToolbox.parseSearchResult("# comment\ndn: uid=jdoe,dc=exa\n mple,dc=org\nmail: a@x\nmail: b@x\nurl: http://h:1/\n");
		assertEquals("uid=jdoe,dc=example,dc=org", p.getProperty("dn"));
		assertEquals("b@x", p.getProperty("mail"));
		assertEquals("http://h:1/", p.getProperty("url"));
		assertEquals(3, p.size());
	}
}
