/*
 * Checks PluginToolbox against a plugins folder rebuilt before each test. It covers licence limits
 * per plugin, product and locale variants of plugin files, per-user settings and their defaults,
 * the main and editor admin forms, licence warnings and the info table. Plugin files carry "# Key:
 * value" header lines for name, limit and other details. Users' choices go into each user's
 * settings.cfg under plugin_<name>. Forms are posted through TestEnv sessions built from name and
 * value pairs, with field names made by the input helper.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

public class PluginToolboxTest
{
	/**
	 * The three users whose settings and access rows each test uses; their rows are recreated
	 * before each test and deleted after it.
	 */
	private static final String[] USERS = { "plg1", "plg2", "plg3" };

	@Before
	public void setUp() throws Exception
	{
		// The plugins folder is deleted and made again, so files added by one test do not leak
		// into the next.
		File dir = new File(TestEnv.setUp(), "download_home/plugins");
		Helper.removeDirectoryRecursively(dir.getPath());
		dir.mkdirs();
		// Viewer3D is the only limited plugin in the full product, at two users; its .plv file
		// supplies the version shown in the info table.
		plx("Viewer3D", "# PluginName: Viewer 3D\n# PluginShortName: V3D\n# PluginVendor: ACME\n# MaxUsers: 2\n# PluginHash: 12ab\n# PluginVersion: x\n");
		Helper.writeTextFile(dir + "/Viewer3D.plv", "1.2\n");
		plx("Report", "# PluginName: Report\n");
		// Locale and _Lite variants are not plugins of their own; Fusion exists only as a _Lite
		// file.
		plx("Report_de_DE", "");
		plx("Mpr", "");
		plx("Mpr_Lite", "# MaxUsers: 1\n");
		plx("Fusion_Lite", "");
		plx("Big", "# MaxUsers: 9999\n");
		// plg1 has rights A and the other two have none; system messages are cleared so the
		// warning test starts empty.
		TestEnv.sql("DELETE FROM Access WHERE ID LIKE 'plg%'", "INSERT INTO Access (ID, RIGHTS) VALUES ('plg1', 'A'), ('plg2', ''), ('plg3', '')",
			"DELETE FROM SystemMessage");
		// Removing the users' data folders clears any plugin choices left in their settings.cfg.
		for (String s : USERS)
			Helper.removeDirectoryRecursively(IMEnvBase.getEnv("USERS_DATA") + "/" + s);
		// Posting the main form with no plugin checked marks Report and Mpr as not handled per
		// user.
		mainForm();
	}

	@After
	public void tearDown() throws Exception
	{
		TestEnv.sql("DELETE FROM Access WHERE ID LIKE 'plg%'");
	}

	private static void plx(String sName, String sText)
	{
		Helper.writeTextFile(IMEnvBase.getEnv("DOWNLOAD_HOME") + "/plugins/" + sName + ".plx", sText);
	}

	private static void mainForm(String... asChecked) throws Exception
	{
		// Report and Mpr are the edited plugins. The checked one gets its field set to true;
		// otherwise a field named x is sent, so nothing is checked.
		PluginToolbox.processMainPluginForm(TestEnv.session("plg1", "fEditedPlugins", Helper.encodeList(new String[] { "Report", "Mpr" }),
			asChecked.length > 0 ? input("", asChecked[0]) : "x", "true").imRequest);
	}

	private static void set(String sUser, String sValue) throws Exception
	{
		Properties p = new Properties();
		p.setProperty("plugin_Viewer3D", sValue);
		PluginToolbox.setPluginsFor(sUser, p);
	}

	private static String setting(String sUser, String sPlugin)
	{
		// Returns null when the user has no such key.
		return IMProperties.readValueFromFile(IMEnvBase.getEnv("USERS_DATA") + "/" + sUser + "/settings.cfg", "plugin_" + sPlugin);
	}

	private static String input(String sUser, String sPlugin)
	{
		// An empty user gives the field name used by the main form; the encoded user and plugin
		// are joined by X.
		return "fPlugin" + Helper.encodeByRty(sUser) + "X" + Helper.encodeByRty(sPlugin);
	}

	private static boolean proliferated(String sFile)
	{
		// proliferate.log lists each file passed on, one per line, with a space before the path.
		return Helper.readTextFile(IMEnvBase.getEnv("HOME") + "/proliferate.log").contains(" " + sFile + "\n");
	}

	@Test
	public void pluginAccessIsHeldToTheLicence() throws Exception
	{
		// Only base names without a locale or _Lite suffix show, so Report_de_DE, Mpr_Lite and
		// Fusion_Lite add nothing; the list is sorted.
		assertEquals(Arrays.asList("Big", "Mpr", "Report", "Viewer3D"), Arrays.asList(PluginToolbox.getAllPlugins()));
		set("plg1", "true");
		set("plg2", "true");
		try
		{
			set("plg3", "true");
			fail();
		}
		catch (IMException e)
		{
			assertEquals("Your licence allows 2 users of the plugin Viewer3D.", e.getMessage());
		}
		assertEquals(null, setting("plg3", "Viewer3D"));
		set("plg1", "false");
		set("plg3", "true");
		// Plugins without a limit stay on, so plg1 still gets the other three after turning
		// Viewer3D off.
		assertEquals(Arrays.asList("Big", "Mpr", "Report"), PluginToolbox.getPluginsFor("plg1"));
		assertTrue(PluginToolbox.getPluginsFor("plg3").contains("Viewer3D"));
		// without a plugins folder there is no limit to hold
		Helper.removeDirectoryRecursively(PluginToolbox.PLUGINSDIR.getPath());
		set("plg2", "false");
		assertEquals("false", setting("plg2", "Viewer3D"));
	}

	@Test
	public void productAndLocalePickTheFiles() throws Exception
	{
		assertEquals(2, PluginToolbox.getLimitForPlugin("Viewer3D"));
		// No MaxUsers header, a header of 9999 and a non-numeric header all give -1.
		assertEquals(-1, PluginToolbox.getLimitForPlugin("Mpr"));
		assertEquals(-1, PluginToolbox.getLimitForPlugin("Big"));
		plx("Bad", "# MaxUsers: many\n");
		assertEquals(-1, PluginToolbox.getLimitForPlugin("Bad"));
		System.setProperty("mellevex.PRODUCT_TYPE", "LITE");
		try
		{
			// Under LITE, Fusion appears from its _Lite file, and Mpr takes its limit of one from
			// Mpr_Lite.
			assertEquals(Arrays.asList("Bad", "Big", "Fusion", "Mpr", "Report", "Viewer3D"), Arrays.asList(PluginToolbox.getAllPlugins()));
			assertEquals(1, PluginToolbox.getLimitForPlugin("Mpr"));
			assertEquals("Mpr_Lite.plx", PluginToolbox.getPluginFileName("Mpr", ".plx"));
			plx("Zoom_Lite", "");
			// A locale variant of a Lite file still yields only Zoom.
			plx("Zoom_de_DE_Lite", "");
			assertEquals(Arrays.asList("Bad", "Big", "Fusion", "Mpr", "Report", "Viewer3D", "Zoom"), Arrays.asList(PluginToolbox.getAllPlugins()));
		}
		finally
		{
			System.clearProperty("mellevex.PRODUCT_TYPE");
		}
	}

	@Test
	public void settingsDefaultsAndTheMainForm() throws Exception
	{
		// Without a user, only the unlimited plugins are on; Viewer3D is limited.
		assertEquals(Arrays.asList("Big", "Mpr", "Report"), PluginToolbox.getPluginsFor(null));
		Properties p = new Properties();
		p.setProperty("plugin_Report", "false");
		// A stored false for Report has no effect while Report is not handled per user, as the
		// next list shows.
		PluginToolbox.setPluginsFor("plg1", p);
		set("plg1", "true");
		assertEquals(Arrays.asList("Big", "Mpr", "Report", "Viewer3D"), PluginToolbox.getPluginsFor("plg1"));
		// Report is unchecked in the main form because it is not yet handled per user.
		assertTrue(PluginToolbox.getMainPluginForm(TestEnv.session("plg1"), false).contains("name=\"" + input("", "Report") + "\" value=\"true\"></td>"));
		// Report handled per user: its stored false now counts
		mainForm("Report");
		assertTrue(PluginToolbox.isPluginHandledSeparately("Report"));
		// The per-user choices go to pluginsPerUser.cfg, where the unchecked Mpr is stored as
		// false, and the file is proliferated.
		String sConf = IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg";
		assertEquals("false", IMProperties.readValueFromFile(sConf, "Mpr"));
		assertTrue(proliferated(sConf));
		// Now plg1's stored false for Report removes it from the list.
		assertEquals(Arrays.asList("Big", "Mpr", "Viewer3D"), PluginToolbox.getPluginsFor("plg1"));
		assertTrue(PluginToolbox.getMainPluginForm(TestEnv.session("plg1"), false).contains("name=\"" + input("", "Report") + "\" value=\"true\" checked=\"true\"></td>"));
	}

	@Test
	public void editorFormRoundTrip() throws Exception
	{
		set("plg2", "true");
		String sForm = PluginToolbox.getEditorForm(TestEnv.session("plg1"), null, false);
		// Big is not handled per user, so plg2's row shows a check image plus a hidden true field
		// instead of a checkbox.
		assertTrue(sForm.contains("<td>plg2</td>\n<td align=\"center\"><IMG SRC=\"/imadmin/art/check.gif\" border=0></td>\n<input type=hidden name=\"" + input("plg2", "Big") + "\" value=\"true\">"));
		assertTrue(sForm.contains("name=\"" + input("plg2", "Viewer3D") + "\" value=\"true\" checked=\"true\">"));
		assertTrue(sForm.contains("name=\"" + input("plg1", "Viewer3D") + "\" value=\"true\">"));

		String sPlugins = Helper.encodeList(new String[] { "Viewer3D", "Report" });
		// Only plg1's fields are posted, so plg2's missing checkboxes turn both of its edited
		// plugins to false.
		PluginToolbox.processEditorForm(TestEnv.session("plg1", "fEditedPluginUsers", Helper.encodeList(new String[] { "plg1", "plg2" }), "fEditedPlugins", sPlugins,
			input("plg1", "Viewer3D"), "true", input("plg1", "Report"), "true").imRequest);
		assertEquals("true", setting("plg1", "Viewer3D"));
		assertEquals("true", setting("plg1", "Report"));
		assertEquals("false", setting("plg2", "Viewer3D"));
		assertEquals("false", setting("plg2", "Report"));
		assertTrue(proliferated(IMEnvBase.getEnv("USERS_DATA") + "/plg2/settings.cfg"));
		// One userMODIFY row per changed user is expected, in order. In the LIKE pattern, _
		// matches one character and the doubled quote is an apostrophe.
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT INFO FROM SchedulerLog WHERE ACTION='userMODIFY' AND INFO LIKE '%plg_''s data.%' ORDER BY LOGID");
		assertTrue(rs.next());
		assertTrue(rs.getString(1), rs.getString(1).matches("(?s).*plg1's data.*The plugin Viewer3D was set to true. The plugin Report was set to true. .*"));
		assertTrue(rs.next());
		assertTrue(rs.getString(1).matches("(?s).*plg2's data.*The plugin Viewer3D was set to false. .*"));
		assertFalse(rs.next());

		try
		{
			// Three users checked against a limit of two fail the whole form, and no setting
			// changes, as the checks after the catch show.
			PluginToolbox.processEditorForm(TestEnv.session("plg1", "fEditedPluginUsers", Helper.encodeList(USERS), "fEditedPlugins", sPlugins,
				input("plg1", "Viewer3D"), "true", input("plg2", "Viewer3D"), "true", input("plg3", "Viewer3D"), "true").imRequest);
			fail();
		}
		catch (IMGeneralException e)
		{
			assertEquals("The licensed number of users of the plugin Viewer3D is exceeded.", e.getMessage());
		}
		assertEquals("false", setting("plg2", "Viewer3D"));
		assertEquals(null, setting("plg3", "Viewer3D"));

		// the light form edits one user (qn_ID) under the listed name, and only per-user plugins
		String sLight = PluginToolbox.getEditorForm(TestEnv.session("plg1"), "plg1", true);
		// The light form lists only per-user plugins, so Big is missing.
		assertTrue(sLight.contains("SelectUsers(true, 'X" + Helper.encodeByRty("Viewer3D") + "')") && !sLight.contains("Big"));
		PluginToolbox.processEditorForm(TestEnv.session("plg1", "fEditedPluginUsers", Helper.encodeList(new String[] { "plg1" }), "fEditedPlugins",
			Helper.encodeList(new String[] { "Viewer3D" }), "qn_ID", "plg3", input("plg1", "Viewer3D"), "true").imRequest, true);
		assertEquals("true", setting("plg3", "Viewer3D"));
	}

	@Test
	public void exceededLimitRaisesAndClearsTheWarning() throws Exception
	{
		// Three users with Viewer3D on, one more than its limit of two.
		Map<String, IMProperties> conf = new HashMap<String, IMProperties>();
		for (String s : USERS)
		{
			conf.put(s, new IMProperties());
			conf.get(s).setProperty("plugin_Viewer3D", "true");
		}
		assertTrue(PluginToolbox.isPluginExceedLimits("Viewer3D", conf));
		// Exceeding the limit stores a warning for rights A, keyed by the plugin name.
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT MSGRIGHT, MESSAGE FROM SystemMessage WHERE MSGKEY='PluginLicenseProblem-Viewer3D'");
		assertTrue(rs.next());
		assertEquals("A", rs.getString(1));
		assertEquals("<center>The plugin: Viewer3D is licensed for 2 users, but 3 users have access to it</center>", rs.getString(2));
		conf.get("plg3").setProperty("plugin_Viewer3D", "false");
		// Back at two users, the check passes and the warning is deleted, leaving the table empty.
		assertFalse(PluginToolbox.isPluginExceedLimits("Viewer3D", conf));
		assertFalse(IMEnv.getDB().createStatement().executeQuery("SELECT * FROM SystemMessage").next());
	}

	@Test
	public void infoTableShowsTheHeaderLines() throws Exception
	{
		String s = PluginToolbox.getPluginsInfoTable();
		// Header keys get labels, Max. users comes from MaxUsers, and Version comes from the .plv
		// file rather than the header.
		assertTrue(s, s.contains("Name Viewer 3D<br>\nShort name V3D<br>\nID: Viewer3D<br>\nVendor ACME<br>\nMax. users 2<br>\nVersion 1.2<br>\nConfigured per user Yes"));
		// The PluginHash value is not shown.
		assertFalse(s.contains("12ab"));
		assertTrue(s.contains("Name Report<br>\nConfigured per user No"));
	}
}
