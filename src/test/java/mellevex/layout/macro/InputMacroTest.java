/*
 * Renders input and misc macros against records of the ldapConfig and schOrder layouts and checks
 * their HTML in each mode. It also checks option lists that come from other rows in the database,
 * and the errors for missing or bad properties. It reuses ds, macro and render from
 * ButtonMacroTest. Each test inserts its own rows and sets the session user before building data
 * sources, since the restrictable and note macros depend on that user. The database is set up once
 * for the class, so rows stay between tests and each test uses its own IDs.
 */
package mellevex.layout.macro;

import static mellevex.layout.macro.ButtonMacroTest.ds;
import static mellevex.layout.macro.ButtonMacroTest.macro;
import static mellevex.layout.macro.ButtonMacroTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

/** The input macros but the generic and checkbox ones: mode branches, options from the DB, rules. */
public class InputMacroTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestEnv.setUp();
	}

	private static String name(LayoutDataSource ds, String sfieldID)
	{
		// The field's form input name as it appears, HTML-encoded, in the rendered attributes.
		return Helper.htmlEncode(ds.getFormInputName(new FieldPointer((String)null, sfieldID)));
	}

	@Test
	public void textInputsByMode() throws Exception
	{
		// The URI holds a < and a newline, the search base two parts split by a backslash, and the
		// UID filter two parts joined by ^.
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI, LDAP_SEARCH_BASE, LDAP_UID_FILTER) VALUES ('in1', 'a<b\nc', 'x\\\\y', 'Doe^John')");
		TestEnv.session("admin");
		DBLayoutDataSource ds = ds("ldapConfig", "in1");
		String sname = name(ds, "LDSU");
		// Viewing escapes the text and puts <br> before each newline.
		assertEquals("a&lt;b<br>\nc", render("type=\"input\" subtype=\"textarea\" content=\"LDSU\"", LayoutPart.VIEWING, ds));
		String s = render("type=\"input\" subtype=\"textarea\" content=\"LDSU\" rows=\"2\"", LayoutPart.EDITING, ds);
		// Editing gives a textarea (rows from the property, 60 columns by default) plus a hidden
		// qo_ input holding the value as loaded.
		assertEquals("<textarea id=\"" + sname + "\" name=\"qe_" + sname + "\" rows=2 cols=60>a&lt;b\nc</textarea>"
			+ "<input type=hidden name=\"qo_" + sname + "\" value=\"a&lt;b\nc\">", s);
		// The focus ID is the raw input name, not the HTML-encoded one.
		assertEquals(ds.getFormInputName(new FieldPointer((String)null, "LDSU")), macro("type=\"input\" subtype=\"textarea\" content=\"LDSU\"").getFocusID(ds, null));

		// Multivalue shows the backslash-separated parts one per line and edits them one per
		// textarea line, while the hidden input keeps the stored backslash form.
		assertEquals("x<br>\ny", render("type=\"input\" subtype=\"multivalue\" content=\"LDSB\"", LayoutPart.VIEWING, ds));
		s = render("type=\"input\" subtype=\"multivalue\" content=\"LDSB\"", LayoutPart.EDITING, ds);
		assertTrue(s, s.contains(">x\ny</textarea>") && s.contains("value=\"x\\y\""));
		s = render("type=\"input\" subtype=\"note\" content=\"LDSU\"", LayoutPart.CREATE, ds);
		// A note shows the old text and adds script that heads a new note with the user's name in
		// brackets.
		assertTrue(s, s.contains("<div class=\"notes\">a&lt;b<br>\nc</div>") && s.contains("\\n[admin 20") && s.contains("value=\"a&lt;b\nc\""));
		s = render("type=\"input\" subtype=\"datetime\" content=\"LDSU\"", LayoutPart.EDITING, ds);
		// datetime adds a Now link beside its input.
		assertTrue(s, s.contains("name=\"qe_" + sname + "\"") && s.contains(">Now</a>"));

		// shredEdit splits the value at ^ into the named parts: the two parts fill Last and First,
		// Middle stays empty, and the third input's ID has _2 appended.
		s = render("type=\"misc\" subtype=\"shredEdit\" content=\"LDUF\" parts=\"Last,First,Middle\"", LayoutPart.EDITING, ds);
		assertTrue(s, s.contains("Last&nbsp;<input type=text id=\"" + name(ds, "LDUF") + "\" value=\"Doe\"") && s.contains("value=\"John\"")
			&& s.contains("Middle&nbsp;<input type=text id=\"" + name(ds, "LDUF") + "_2\" value=\"\""));
		// Viewing joins the parts with a space.
		assertEquals("Doe John", render("type=\"misc\" subtype=\"shredEdit\" content=\"LDUF\"", LayoutPart.VIEWING, ds));
		// aggregatedecoy writes the raw value into a hidden qe_ input while editing, and nothing
		// while viewing.
		s = render("type=\"misc\" subtype=\"aggregatedecoy\" content=\"LDUF\"", LayoutPart.EDITING, ds);
		assertTrue(s, s.startsWith("<input type=hidden name=\"qe_" + name(ds, "LDUF") + "\" value=\"Doe^John\">"));
		assertEquals("", render("type=\"misc\" subtype=\"aggregatedecoy\" content=\"LDUF\"", LayoutPart.VIEWING, ds));
		s = render("type=\"misc\" subtype=\"applyToShortcut\" content=\"LDUF\"", LayoutPart.EDITING, ds);
		// applyToShortcut is a checkbox named cApplyToShortcut_ plus the input name, with the
		// field ID as its value.
		assertTrue(s, s.contains("name=\"cApplyToShortcut_" + name(ds, "LDUF") + "\" value=\"LDUF\">&nbsp;Apply to shortcut"));
	}

	/** Modes where a field can't be edited show it; generated numbers and restricted fields have their own rules. */
	@Test
	public void generatedRestrictedAndIndicator() throws Exception
	{
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('7', 'yes'), ('900000012', 'no')");
		TestEnv.session("usr2");
		DBLayoutDataSource dsnew = ds("ldapConfig", null);
		String s = render("type=\"input\" subtype=\"generated\" content=\"LDID\"", LayoutPart.CREATE, dsnew);
		// For a new record the generated ID, here 900000013, the next number after the stored
		// 900000012, is shown and also posted in a hidden qe_ input.
		assertTrue(s, s.contains(">900000013</span><input type=hidden name=\"qe_" + name(dsnew, "LDID") + "\" value=\"900000013\">"));
		// Once stored, the generated ID is only shown, even while editing, and it takes no focus.
		assertEquals("900000012", render("type=\"input\" subtype=\"generated\" content=\"LDID\"", LayoutPart.EDITING, ds("ldapConfig", "900000012")));
		assertNull(macro("type=\"input\" subtype=\"generated\" content=\"LDID\"").getFocusID(dsnew, null));

		// restrictable needs the right A to edit: usr2 sees the plain value and gets no focus,
		// while adm2, given A below, gets an input.
		Macro m = macro("type=\"input\" subtype=\"restrictable\" content=\"LDSU\" right=\"A\"");
		assertEquals("yes", m.getMacroHtml("", LayoutPart.EDITING, ds("ldapConfig", "7"), null));
		assertNull(m.getFocusID(ds("ldapConfig", "7"), null));
		TestEnv.sql("INSERT INTO Access (ID, RIGHTS) VALUES ('adm2', 'A')");
		TestEnv.session("adm2");
		assertTrue(m.getMacroHtml("", LayoutPart.EDITING, ds("ldapConfig", "7"), null).contains("name=\"qe_" + name(ds("ldapConfig", "7"), "LDSU") + "\" id="));

		// indicator marks the field by its value: yes gets a title ending in Yes, and yes and no
		// render different marks.
		assertTrue(render("type=\"input\" subtype=\"indicator\" content=\"LDSU\"", LayoutPart.VIEWING, ds("ldapConfig", "7")).contains("title=\"LDAP Server URI: Yes\">&#9679;"));
		assertTrue(render("type=\"input\" subtype=\"indicator\" content=\"LDSU\"", LayoutPart.VIEWING, ds("ldapConfig", "900000012")).contains("&#9675;"));
	}

	@Test
	public void selectsTakeTheirOptionsFromTheDB() throws Exception
	{
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI, LDAP_SEARCH_BASE) VALUES ('sel1', 'uri one', 'b1'), ('sel2', 'uri two', 'b1'), ('sel3', 'uri one', 'b2')",
			"INSERT INTO Access (ID, RIGHTS) VALUES ('rad1', 'RV'), ('tra1', 'T'), ('usr1', 'V')");
		TestEnv.session("admin");
		DBLayoutDataSource ds = ds("ldapConfig", "sel1");
		// options are value=label pairs, and a bare value is its own label; viewing b1 shows Base
		// one.
		assertEquals("Base one", render("type=\"input\" subtype=\"select\" content=\"LDSB\" options=\"b1=Base one,b2\"", LayoutPart.VIEWING, ds));
		String s = render("type=\"input\" subtype=\"select\" content=\"LDSB\" options=\"b1=Base one,b2\"", LayoutPart.EDITING, ds);
		// Spaces in labels become &nbsp;, and the current value is selected.
		assertTrue(s, s.contains("<option value=\"b1\" selected>Base&nbsp;one</option>\n  <option value=\"b2\">b2</option>\n</select>"));
		s = render("type=\"input\" subtype=\"genericSelectable\" content=\"LDSU\"", LayoutPart.EDITING, ds);
		// genericSelectable offers the column's values from the database, each only once: uri one
		// is in two rows but gives one option.
		assertTrue(s, s.contains("<option value=\"uri one\" selected>") && s.contains("<option value=\"uri two\">") && s.indexOf("<option value=\"uri one\"") == s.lastIndexOf("<option value=\"uri one\""));
		s = render("type=\"input\" subtype=\"typeahead\" content=\"LDSU\"", LayoutPart.EDITING, ds);
		// typeahead keeps a text input with the value and lists the other values as options.
		assertTrue(s, s.contains("value=\"uri one\" list=") && s.contains("<option value=\"uri two\">"));

		// foreignid shows the display field of the record the ID names; sel1's URI is uri one.
		assertEquals("uri one", render("type=\"input\" subtype=\"foreignid\" content=\"LDID\" display=\"LDSU\"", LayoutPart.VIEWING, ds));
		// filteredid offers only records whose limit field matches this record's: with LDSB b1
		// that is sel1 and sel2, not sel3.
		s = render("type=\"input\" subtype=\"filteredid\" content=\"LDID\" limit=\"LDSB\"", LayoutPart.CREATE, ds("ldapConfig", null, "LDSB", "b1"));
		assertTrue(s, s.contains("value=\"sel1\"") && s.contains("value=\"sel2\"") && !s.contains("sel3"));
		// the record itself is left out, so its ID has no label among the options
		assertEquals("sel1", render("type=\"input\" subtype=\"filteredexceptid\" content=\"LDID\" limit=\"LDSB\" display=\"LDSU\"", LayoutPart.VIEWING, ds));

		// Device 5 does procedures 100 and 101, and device 6 does 102; order 920 uses
		// device-procedure 910, which belongs to device 5.
		TestEnv.sql("INSERT INTO SchedulerDevProc (ID, DEVICEID, PROCEDUREID) VALUES (910, 5, 100), (911, 5, 101), (912, 6, 102)",
			"INSERT INTO SchedulerProcedure (ID) VALUES (100), (101), (102)", "INSERT INTO SchedulerOrder (ID, DEVPROCID, PROCEDUREID) VALUES (920, 910, 100)");
		s = render("type=\"input\" subtype=\"orderprocedure\" content=\"0HID\"", LayoutPart.EDITING, ds("schOrder", "920"));
		// So the order offers only device 5's procedures, with its own 100 selected.
		assertTrue(s, s.contains("<option value=\"100\" selected>") && s.contains("<option value=\"101\">") && !s.contains("102"));
		s = render("type=\"input\" subtype=\"radiologist\" content=\"LDSU\"", LayoutPart.EDITING, ds);
		// radiologist lists a blank option and the users with right R: rad1 (RV), but not tra1 (T)
		// or usr1 (V).
		assertTrue(s, s.contains("<option value=\"\">&nbsp;</option>") && s.contains("<option value=\"rad1\">") && !s.contains("tra1") && !s.contains("usr1"));
		s = render("type=\"input\" subtype=\"popupid\" content=\"LDID\" display=\"LDSU\"", LayoutPart.CREATE, ds("ldapConfig", null, "LDID", "sel2"));
		// popupid opens the ldapConfig list with cPopupInput naming the input, and shows the
		// chosen record's display field next to the hidden ID.
		assertTrue(s, s.contains("window.open(&#39;/imadmin/ldapConfigs.jsp?cPopupInput=qe_") && s.contains("&nbsp;uri two<input type=hidden"));
		s = render("type=\"input\" subtype=\"status\" content=\"0LST\"", LayoutPart.EDITING, new DummyLayoutDataSource());
		// status offers the states of the field's enumerated type; a dummy source is enough for
		// that.
		assertTrue(s, s.contains("<option value=\"F\">Final</option>"));
	}

	@Test
	public void requiredAndBadProperties() throws Exception
	{
		assertEquals("Required property \"options\" missing in SelectInputMacro!", macro("type=\"input\" subtype=\"select\" content=\"LDSU\"").m_serror);
		assertEquals("Required property \"right\" missing in RestrictableInputMacro!", macro("type=\"input\" subtype=\"restrictable\" content=\"LDSU\"").m_serror);
		assertEquals("Required property \"limit\" missing in NatLimitedFIDInputMacro!", macro("type=\"input\" subtype=\"filteredid\" content=\"LDID\"").m_serror);
		// limit must name a field of the layout's table, and USID is not one of LdapConfig's.
		assertEquals("Field \"USID\" of property \"limit\" is not in table LdapConfig!", macro("type=\"input\" subtype=\"filteredexceptid\" content=\"LDID\" limit=\"USID\"").m_serror);
		// status needs a field that has an enumerated type.
		assertEquals("Field \"LDSU\" of StatusInputMacro has no enumerated type!", macro("type=\"input\" subtype=\"status\" content=\"LDSU\"").m_serror);
		// cols must be a number.
		assertTrue(macro("type=\"input\" subtype=\"richtext\" content=\"LDSU\" cols=\"x\"").m_serror.contains("\"cols\""));
	}
}
