/*
 * Exercises field types and admin helpers against LDAP configurations, user groups and users
 * inserted once for the class. The authentication-target type is tested through its static select
 * builder and through displayField on rows that carry only an id, so its defaults are resolved
 * from the database. Other tests cover rights lookups, the group select with its per-group script
 * arrays, ICD and password inputs, type lookup by code, value display, filter matching, date
 * parsing and attachment SQL. positions and assertAscending check that HTML fragments occur in a
 * given order.
 */
package mellevex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.tables.Result;
import mellevex.types.date.IMTypeDate;
import mellevex.types.enumeration.IMTypeACTN;
import mellevex.types.enumeration.IMTypeat;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.enumeration.IMTypeit;
import mellevex.types.enumeration.IMTypell;
import mellevex.types.flag.IMTypeur;
import mellevex.types.number.IMTypeATNM;
import mellevex.types.string.IMTypeLDSP;
import mellevex.types.string.IMTypePN;
import mellevex.types.string.IMTypeString;

public class IMTypeTest
{
	@BeforeClass
	public static void data() throws Exception
	{
		TestEnv.setUp();
		// t1ldapB is inserted before t1ldapA, and the selects below list t1ldapA first. t1g1 has
		// target t1ldapA and t1g2 none; the users cover an unset target, SYSTEM, GROUP, EP, and no
		// group at all.
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('t1ldapB','ldap://b'), ('t1ldapA','ldap://a')",
			"INSERT INTO UserGroups (ID, RIGHTS, GRPAUTHTARGET) VALUES ('t1g1','I','t1ldapA'), ('t1g2','AV',NULL)",
			"INSERT INTO Access (ID, RIGHTS, AGROUP, USRAUTHTARGET) VALUES ('t1u1','V','t1g1',NULL), "
				+ "('t1u2','','t1g1','SYSTEM'), ('t1u3',NULL,'t1g2','GROUP'), ('t1u4',NULL,NULL,'EP'), ('t1u5',NULL,NULL,NULL)");
	}

	private static IMTypeat at(final int iType)
	{
		// The anonymous subclass fixes only the configuration type, so displayField can be tried
		// for user and for group records with the same class.
		return new IMTypeat() { protected int getATConfigType() { return iType; } };
	}

	private static Result row(final String sID)
	{
		// A stub row with no field data, only its id; displayField has to look up the record by
		// that id to resolve group and system defaults.
		return new Result(null)
		{
			public boolean next() { return false; }
			public String getValue(String sfieldID) { return null; }
			public String getRowID() { return sID; }
		};
	}

	private static int[] positions(String s, String... as)
	{
		// Uses one indexOf per fragment, so -1 marks a fragment that was not found.
		int[] ai = new int[as.length];
		for (int i = 0; i < as.length; i++)
			ai[i] = s.indexOf(as[i]);
		return ai;
	}

	private static void assertAscending(int[] ai)
	{
		for (int i = 0; i < ai.length; i++)
			assertTrue(Arrays.toString(ai), ai[i] > -1 && (i == 0 || ai[i] > ai[i - 1]));
	}

	@Test
	public void authTargetSelectAndDisplay() throws Exception
	{
		// The user select offers Group default, System default and Built-in, then each
		// configuration, marks t1ldapA as chosen, and ends with a script telling whether the
		// system default is LDAP.
		String s = IMTypeat.inputAT("USAT", "t1ldapA", IMTypeat.AUTHCONFTYPE_USER);
		assertTrue(s, s.startsWith("<SELECT name=\"USAT_g\" id=\"USAT\" onChange=\"changeGroup();\">"));
		assertAscending(positions(s, "\"GROUP\">Group&nbsp;default", "\"SYSTEM\">System&nbsp;default", "\"EP\">Built-in",
			"\"t1ldapA\" SELECTED>t1ldapA", "\"t1ldapB\">t1ldapB", "var systemIsLdap=false;"));
		// For a group there is no Group default option and no script, and with a null value
		// nothing is selected.
		s = IMTypeat.inputAT("GRAT", null, IMTypeat.AUTHCONFTYPE_GROUP);
		assertFalse(s.contains("\"GROUP\"") || s.contains("SCRIPT") || s.contains("SELECTED"));
		assertAscending(positions(s, "\"SYSTEM\"", "\"EP\"", "\"t1ldapA\""));
		s = IMTypeat.inputAT("x", "EP", IMTypeat.AUTHCONFTYPE_SYSTEM);
		// For the system setting itself, System default is not offered.
		assertTrue(s.contains("\"EP\" SELECTED") && !s.contains("\"SYSTEM\""));

		IMTypeat user = at(IMTypeat.AUTHCONFTYPE_USER);
		// t1u1 has no target and its group t1g1 uses t1ldapA, so the group default is shown with
		// that name.
		assertEquals("Group default (t1ldapA)", user.displayField(null, "USAT", row("t1u1"), null, null));
		assertEquals("System default (Built-in)", user.displayField("SYSTEM", "USAT", row("t1u2"), null, null));
		// t1u3's group t1g2 has no target, so the group default resolves in turn to the system
		// default, which is built-in; t1u5, with no group, shows the same chain.
		assertEquals("Group default (System default (Built-in))", user.displayField("GROUP", "USAT", row("t1u3"), null, null));
		assertEquals("Group default (System default (Built-in))", user.displayField("GROUP", "USAT", row("t1u5"), null, null));
		assertEquals("t1ldapB", user.displayField("t1ldapB", "USAT", row("t1u1"), null, null));
		// For group t1g1 an empty value is shown as the system default with t1ldapA in
		// parentheses.
		assertEquals("System default (t1ldapA)", at(IMTypeat.AUTHCONFTYPE_GROUP).displayField("", "GRAT", row("t1g1"), null, null));
		// Without a row no default can be resolved, so only the label is shown.
		assertEquals("Group default", user.displayFieldText("", "USAT", null, null));
	}

	@Test
	public void rightsGroupsAndUnknownUsers() throws Exception
	{
		try
		{
			// An unknown user is an exception here, while the rights lookup below returns null for
			// the same id.
			IMAdminToolbox.getAuthTargets("t1nobody");
			fail();
		}
		catch (IMException e)
		{
		}
		assertEquals("V", IMAdminToolbox.getRightsForUser("t1u1"));
		// Group t1g2 is stored with AV and read as AIV, while user t1u1's V comes back as stored.
		assertEquals("AIV", IMAdminToolbox.getRightsForGroup("t1g2"));
		assertNull(IMAdminToolbox.getRightsForUser("t1nobody"));
		assertEquals("t1g2", IMAdminToolbox.getUserGroup("t1u3"));
		assertNull(IMAdminToolbox.getUserGroup("t1u4"));
		assertEquals("AIVx", IMTypeur.applyForcedRights(" xA "));
		assertEquals("", IMTypeur.applyForcedRights(null));
	}

	@Test
	public void groupSelectWithRightsAndLdapFlags() throws Exception
	{
		IMTypegr gr = new IMTypegr();
		String[] groups = gr.enumValues();
		int i = Arrays.asList(groups).indexOf("t1g1");
		// t1g2 directly follows t1g1 in the enum values, and those positions index the script
		// arrays checked below.
		assertEquals("t1g2", groups[i + 1]);
		String s = gr.input("UGRP", "t1g2", false, null, null);
		// groupRights holds each group's rights in the form getRightsForGroup returns, AIV for
		// t1g2. isGroupLdap is true for t1g1, which has a target, and false for t1g2.
		assertAscending(positions(s, "<SELECT name=\"UGRP_g\" id=\"id_UGRP_sel\" onChange=\"changeGroup();\">",
			"\"t1g1\">t1g1", "\"t1g2\" SELECTED>t1g2", "<script>",
			"groupRights[" + i + "]=\"I\";", "isGroupLdap[" + i + "]=true;",
			"groupRights[" + (i + 1) + "]=\"AIV\";", "isGroupLdap[" + (i + 1) + "]=false;"));
	}

	@Test
	public void icdSelectRendersAndConverts() throws Exception
	{
		IMTypeit it = new IMTypeit();
		String s = it.inputField("ICDV", "ICD10", null, null, false, null);
		// The hidden qo_ field carries the original value beside the qe_ select that submits the
		// new one.
		assertEquals("<input type=\"hidden\" name=\"qo_ICDV\" value=\"ICD10\">\n<select name=\"qe_ICDV\" id=\"ICDV\">\n"
			+ "  <option value=\"ICD9\">ICD9</option>\n  <option value=\"ICD10\" selected>ICD10</option>\n</select>\n", s);
		Properties p = new Properties();
		p.setProperty("EmptyInit", "");
		// With EmptyInit an empty option is added and selected, and no hidden original-value field
		// is written.
		s = it.inputField("ICDV", "ICD10", p, null, false, null);
		assertTrue(s, s.startsWith("<select") && s.contains("<option value=\"\" selected>") && !s.contains("ICD10\" selected"));
		// With the fifth argument true the value is set by script: inside the double-quoted
		// comparison the apostrophe stays as is, while in the single-quoted assignment it is
		// escaped with a backslash.
		s = it.inputField("ICDV", "it's", null, null, true, null);
		assertTrue(s, s.contains("if (f.qe_ICDV.options[i].value == \"it's\")") && s.endsWith("f.qe_ICDV.value='it\\'s';\n"));
		// The new value is read from the qe_ parameter of the request.
		assertEquals("ICD9", it.convertNewValue(TestEnv.session(null, "qe_ICDV", "ICD9").request, "ICDV"));
		assertEquals("&nbsp;", it.selectField("ICDV", null, null, null));
	}

	@Test
	public void levelsWithoutObjectSeriesAndSchedulerLevels()
	{
		// The list must hold exactly these five levels, in this order.
		assertEquals(Arrays.asList("ADMIN", "LDAP Configuration", "OTHER", "STUDY", "TIME"), Arrays.asList(new IMTypell().enumValues()));
	}

	@Test
	public void passwordIsNeverShown() throws Exception
	{
		IMTypeLDSP pw = new IMTypeLDSP();
		// The stored value is not put into the field; the value attribute stays empty.
		assertEquals("<input name=\"qe_LDSP\" id=\"LDSP\" value=\"\" size=\"64\" maxlength=\"64\" type=\"password\">",
			pw.inputField("LDSP", "secret", null, null, false, null));
		// Blank and absent input both give null; other input is trimmed only at the ends, keeping
		// the inner space of ' s3 t '.
		assertNull(pw.convertNewValue(TestEnv.session(null, "qe_LDSP", "  ").request, "LDSP"));
		assertNull(pw.convertNewValue(TestEnv.session(null).request, "LDSP"));
		assertEquals("s3 t", pw.convertNewValue(TestEnv.session(null, "qe_LDSP", " s3 t ").request, "LDSP"));
		assertEquals("", pw.displayField("LDSP", "secret", null, null, null) + pw.displayFieldText("LDSP", "secret", null, null)
			+ pw.displayProcessable("secret"));
	}

	@Test
	public void typeCodesAndDisplays() throws Exception
	{
		assertTrue(IMType.getTypeFor("PN") instanceof IMTypePN);
		assertTrue(IMType.getTypeFor("ACTN", null) instanceof IMTypeACTN);
		assertTrue(IMType.getTypeFor("LDSP") instanceof IMTypeLDSP);
		// Codes map to classes by name, here IMTypexi in the number package.
		assertEquals("mellevex.types.number.IMTypexi", IMType.getTypeFor("xi").getClass().getName());
		for (String sCode : new String[] {"Enum", "nope", "../x"})
		{
			try
			{
				// With a field id the lookup throws for an unknown or malformed code, whereas the
				// one-argument form below falls back to the string type.
				IMType.getTypeFor(sCode, "F1");
				fail(sCode);
			}
			catch (IMException e)
			{
				assertTrue(e.getMessage().startsWith("Unknown type "));
			}
		}
		assertEquals(IMTypeString.class, IMType.getTypeFor("nope").getClass());

		// Person names split on ^ into family, given, middle, prefix and suffix and print as
		// 'family, prefix given middle, suffix'; the part after = is ignored and empty components
		// drop out.
		assertEquals("Doe, Dr. John A, Jr", IMType.getTypeFor("PN").displayText("Doe^John^A^Dr.^Jr=X^Y"));
		assertEquals("Doe", IMType.getTypeFor("PN").displayText("Doe^^^^"));
		assertEquals("-", IMType.getTypeFor("PN").displayText("-"));
		assertEquals("Final", IMType.getTypeFor("st").display("F"));
		assertEquals("&lt;q&gt;", IMType.getTypeFor("st").display("<q>"));
		assertNull(IMType.getTypeFor("st").display(null));
		// Seconds split into days, hours, minutes and seconds: 90125 = 86400 + 3600 + 120 + 5.
		assertEquals("1 d 1 h 2 min 5 s", IMType.getTypeFor("xi").display("90125"));
		// Negative values keep their sign and zero shows as 0 s, while text that is not a number
		// is shown as given.
		assertEquals("-1 min", IMType.getTypeFor("xi").display("-60"));
		assertEquals("0 s", IMType.getTypeFor("xi").display("0"));
		assertEquals("abc", IMType.getTypeFor("xi").display("abc"));
	}

	@Test
	public void filtersMatch() throws Exception
	{
		IMType t = IMType.getTypeFor("ACTN", null);
		// An empty filter matches anything, * matches any run of characters, and case is ignored
		// when the third argument is false.
		assertTrue(t.isMatching("", "x", false) && t.isMatching("user*", "userCREATE", false));
		// Commas separate alternatives, spaces after a comma are ignored, and ? stands for one
		// character.
		assertTrue(t.isMatching("open, USER?ODIFY", "userMODIFY", false));
		assertFalse(t.isMatching("USER*", "userMODIFY", true));
		// A ! entry excludes values an earlier entry admitted, and a filter made only of
		// exclusions admits everything else.
		assertFalse(t.isMatching("user*,!userDELETE", "userDELETE", false));
		assertTrue(t.isMatching("!user*", "open", false));
		// A dot is a literal character, not a regular-expression wildcard.
		assertFalse(t.isMatching("a.c", "abc", false));
	}

	@Test
	public void datesAndAttachmentClauses()
	{
		// Without the flag an ISO date becomes yyyyMMdd, and with it the ISO date is kept.
		// Month-first slash dates and day-first dotted dates with times become yyyyMMdd_HHmmss,
		// with seconds defaulting to 00.
		assertEquals("20261217", IMTypeDate.parseDate("2026-12-17", false));
		assertEquals("2026-12-17", IMTypeDate.parseDate("2026-12-17", true));
		assertEquals("20261217_093000", IMTypeDate.parseDate("12/17/2026 09:30", true));
		assertEquals("20260105_235959", IMTypeDate.parseDate("05.01.2026 23:59:59", true));
		// Blank input gives an empty string, and a compact value with month 13 comes back
		// unchanged instead of being rejected.
		assertEquals("", IMTypeDate.parseDate(" ", true));
		assertEquals("20261317", IMTypeDate.parseDate("20261317", true));
		// COALESCE makes a null ATTACHNUM count as zero, and the PDF clause adds one SOPCLUID
		// condition to the same test.
		assertEquals("(COALESCE(ATTACHNUM,0)>0)", IMTypeATNM.isAttachmentClause());
		assertEquals("((COALESCE(ATTACHNUM,0)>0) AND SOPCLUID='1.2.840.10008.5.1.4.1.1.104.1')", IMTypeATNM.isPDFAttachmentClause());
	}
}
