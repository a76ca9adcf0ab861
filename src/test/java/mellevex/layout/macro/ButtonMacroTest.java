/*
 * Renders button, counter and complex macros parsed from small layout snippets and checks three
 * things: their HTML in each operating mode, their errors for missing or bad properties, and the
 * add and remove record operations that buttons submit. The helpers parse, macro, ds and render
 * are shared with InputMacroTest. macro parses one macro element and returns it, ds loads or
 * creates a record of a layout type as its data source, and render asserts the macro parsed
 * without error before asking for its HTML. Tests call TestEnv.setUp and TestEnv.session first,
 * since ds and the back and cancel buttons read the current session.
 */
package mellevex.layout.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.macro.button.RecordButtonMacro;

/** The button, complex and counter macros. */
public class ButtonMacroTest
{
	/**
	 * The modes that buttonsShowTheirLabelInTheirModes walks; their first letters make the V, E
	 * and C codes.
	 */
	private static final OperatingMode[] MODES = { LayoutPart.VIEWING, LayoutPart.EDITING, LayoutPart.CREATE };

	static LayoutRoot parse(String sbody) throws Exception
	{
		// Wraps the snippet in a layout element, so a caller passes just the inner XML.
		LayoutRoot root = new LayoutRoot("test");
		root.parseXML("<layout>" + sbody + "</layout>", null);
		return root;
	}

	static Macro macro(String sattribs) throws Exception
	{
		// The snippet holds one macro, so it is the first child. A bad property is left in its
		// m_serror, which the tests read, rather than thrown.
		return (Macro)parse("<macro " + sattribs + "/>").getChildren().get(0);
	}

	/** A record of the layout type from the DB, or a new one with the given values (field, value, ...). */
	static DBLayoutDataSource ds(String stype, String sid, String... values) throws Exception
	{
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(IMSession.getSession(), stype);
		// The entry holds the records, so it is set before initFromDB or addRecord can use it.
		ds.setEntry(new DBLDSEntry(ds));
		// With no ID, a new root record is added with an empty ID instead of loading one from the
		// DB.
		if (sid != null)
			ds.getEntry().initFromDB(sid);
		else
			ds.getEntry().addRecord(ds.getTable(), null).setID(DBLDSEntry.asList(""));
		// values are field and value pairs, so an odd count runs past the end of the array; each
		// value is set on the current record of the main table.
		for (int i = 0; i < values.length; i += 2)
			ds.getCurrentRecord(ds.getTable()).setValue(values[i], values[i + 1]);
		return ds;
	}

	/** The HTML of a macro that has no error. */
	static String render(String sattribs, OperatingMode mode, LayoutDataSource ds) throws Exception
	{
		Macro m = macro(sattribs);
		// Fails the test on a parse error, so callers only ever get the HTML of a valid macro.
		assertNull(m.m_serror);
		return m.getMacroHtml("", mode, ds, null);
	}

	/** Which of VIEWING, EDITING, CREATE show the button (V, E, C), each with its own label: one button per rule. */
	@Test
	public void buttonsShowTheirLabelInTheirModes() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('bt1', 'ldap://b')");
		// No user is signed in, but cBack is /back.jsp for the back and cancel buttons.
		TestEnv.session(null, "cBack", "/back.jsp");
		String[][] expected = {
			{ "save", "EC", "Save" }, { "approve", "EC", "Approve" }, { "addNote", "VEC", "Add Note" }, { "back", "VEC", "Back" },
			{ "copy", "E", "Copy" }, { "log", "VE", "Log" }, { "unfinal", "V", "Unfinal" } };
		for (String[] exp : expected)
		{
			Macro m = macro("type=\"button\" subtype=\"" + exp[0] + "\"");
			assertNull(m.m_serror);
			String sshown = "";
			for (OperatingMode mode : MODES)
			{
				// CREATE gets a new record; the other modes get the stored bt1.
				String s = m.getMacroHtml("", mode, ds("ldapConfig", mode == LayoutPart.CREATE ? null : "bt1"), null);
				// A button that is hidden in a mode renders as just &nbsp;.
				if (!"&nbsp;".equals(s))
				{
					// Collects the first letter of each mode that shows the button: copy, shown
					// only while editing, yields E.
					sshown += mode.toString().charAt(0);
					// The label appears twice, once with spaces as + and once as written, so Add
					// Note gives Add+Note and Add Note.
					assertTrue(s, s.contains("writeDynamicButton(\"" + exp[2].replace(" ", "+") + "\", \"" + exp[2] + "\""));
				}
			}
			assertEquals(exp[0], exp[1], sshown);
		}
		String s = macro("type=\"button\" subtype=\"saveconfirm\"").getMacroHtml("", LayoutPart.EDITING, new DummyLayoutDataSource(), null);
		// saveconfirm wraps the Save submit in a confirm dialog.
		assertTrue(s, s.contains("HREF=\"javascript:if (confirm(&#39;Do you really want to save?&#39;)) doSubmit(self.document.saveForm,&#39;Save&#39;);\""));
		s = macro("type=\"button\" subtype=\"cancel\"").getMacroHtml("", LayoutPart.EDITING, new DummyLayoutDataSource(), null);
		// cancel goes to cBack, with its slash escaped for the script string.
		assertTrue(s, s.contains("location.href=&#39;\\/back.jsp&#39;"));
		s = macro("type=\"button\" subtype=\"popupaddrecord\" page=\"/p.jsp?x=1\"").getMacroHtml("", LayoutPart.EDITING, new DummyLayoutDataSource(), null);
		// The page already has a query string, so cOp=New is joined to it with an escaped &.
		assertTrue(s, s.contains("window.open(&#39;\\/p.jsp?x=1&amp;cOp=New&#39;"));
		// A cBack that is a javascript: URL is not put into the link; back then uses the browser
		// history instead.
		TestEnv.session(null, "cBack", "javascript:evil()");
		s = macro("type=\"button\" subtype=\"back\"").getMacroHtml("", LayoutPart.VIEWING, new DummyLayoutDataSource(), null);
		assertTrue(s, s.contains("HREF=\"javascript:history.back();\""));
	}

	@Test
	public void requiredAndBadProperties() throws Exception
	{
		// Messages name the macro class and, when one is given, its id (r here).
		assertEquals("Required property \"table\" missing in RecordButtonMacro r!", macro("type=\"button\" subtype=\"recordoper\" oper=\"add\" id=\"r\"").m_serror);
		assertTrue(macro("type=\"button\" subtype=\"recordoper\" oper=\"x\" table=\"t\"").m_serror.contains("\"oper\""));
		assertEquals("Required property \"page\" missing in PopupAddRecordButtonMacro!", macro("type=\"button\" subtype=\"popupaddrecord\"").m_serror);
		assertEquals("Required property \"content\" missing in CharCounterMacro!", macro("type=\"counter\" subtype=\"char\"").m_serror);
		assertTrue(macro("type=\"counter\" subtype=\"word\" content=\"LDSU\" max=\"a\"").m_serror.contains("\"max\""));
		// Each name in buttons must be a known button subtype; nope is reported by name.
		assertEquals("Invalid macro subtype: nope (in ReportButtonsMacro)", macro("type=\"complex\" subtype=\"reportbuttons\" buttons=\"save,nope\"").m_serror);
	}

	@Test
	public void countersAndButtonGroups() throws Exception
	{
		TestEnv.setUp();
		// ' two  words ' is 12 characters counting its spaces, and 2 words.
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('ct1', ' two  words ')");
		TestEnv.session(null);
		DBLayoutDataSource ds = ds("ldapConfig", "ct1");
		String s = macro("type=\"counter\" subtype=\"char\" content=\"LDSU\" max=\"20\"").getMacroHtml("", LayoutPart.VIEWING, ds, null);
		// Viewing shows the count over max as plain text in a counter span.
		assertTrue(s, s.matches("<span class=\"counter\" id=\"[^\"]*LDSU_\">12</span>/20"));
		s = macro("type=\"counter\" subtype=\"word\" content=\"LDSU\"").getMacroHtml("", LayoutPart.EDITING, ds, null);
		// Editing also adds script that recounts the qe_ input, splitting it on runs of
		// whitespace.
		assertTrue(s, s.contains(">2</span>") && s.contains("getElementsByName(\"qe_") && s.contains("split(/\\s+/)"));

		Macro group = macro("type=\"complex\" subtype=\"reportbuttons\"");
		s = group.getMacroHtml("", LayoutPart.EDITING, ds, null);
		// Without a buttons property the group uses its default set; in EDITING that gives Save,
		// Approve and Back but not Unfinal.
		assertTrue(s, s.contains("\"Save\"") && s.contains("\"Approve\"") && s.contains("\"Back\"") && !s.contains("Unfinal"));
		// A clone renders like the original; in VIEWING it shows Unfinal instead of Save.
		s = ((Macro)group.clone(null)).getMacroHtml("", LayoutPart.VIEWING, ds, null);
		assertTrue(s, s.contains("\"Unfinal\"") && !s.contains("\"Save\""));
		s = macro("type=\"complex\" subtype=\"timelinebuttons\"").getMacroHtml("", LayoutPart.EDITING, ds, null);
		assertTrue(s, s.contains("Save and Previous") && s.contains("Skip") && s.contains("Save and Next"));
	}

	/** RecordAdd and RecordRemove on the entry, as LayoutImpl.doRefresh runs them. */
	@Test
	public void recordOperations() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO SchedulerPatient (ID, NAME) VALUES (71, 'Doe')");
		TestEnv.session(null);
		// The patient's insurer is a child table of the patient record.
		String ins = DBLayoutFactory.patientinsurerTable;
		DBLayoutDataSource ds = ds("schPatient", "71");
		DBLDSRecord patient = ds.getEntry().getRootRecord();
		Macro add = macro("type=\"button\" subtype=\"recordoper\" oper=\"add\" table=\"" + ins + "\"");
		Macro remove = macro("type=\"button\" subtype=\"recordoper\" oper=\"remove\" table=\"" + ins + "\"");
		// Remove shows nothing while there is no insurer record, and add shows nothing in VIEWING.
		assertEquals("&nbsp;", remove.getMacroHtml("", LayoutPart.CREATE, ds, null));
		assertEquals("&nbsp;", add.getMacroHtml("", LayoutPart.VIEWING, ds, null));
		String s = add.getMacroHtml("", LayoutPart.CREATE, ds, null);
		// Pulls the operation string out of the doSubmit call in the button's link.
		String sop = s.replaceAll("(?s).*doSubmit\\(self.document.saveForm,&#39;(.*?)&#39;\\).*", "$1");
		// The add operation names the child table, the parent table and the parent ID, 71.
		assertEquals("RecordAdd:" + ins + ":" + ds.getTable() + ":71", sop);

		// Running the operation adds one child under the patient, with a temporary row ID that
		// starts with "new".
		RecordButtonMacro.doRecordOperation(ds, TestEnv.session(null, "cOp", sop));
		List<DBLDSRecord> children = patient.m_children.get(ins);
		assertEquals(1, children.size());
		assertTrue(children.get(0).m_rowID.get(0).startsWith("new"));
		// Input name of the child's 0IID field. Posting 9 to it and saving writes the insurer row
		// and links it to the patient.
		String sname = new FieldInstancePointer(ins, children.get(0).m_rowID, "0IID").composeFormInputName();
		ds.getEntry().initFromRequest(TestEnv.session(null, "qe_" + sname, "9").imRequest);
		ds.getEntry().saveToDB();
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT i.ID, i.INSURERID FROM SchedulerPatient p JOIN " + ins + " i ON i.ID=p.PATIENTINSURERID WHERE p.ID=71");
		assertTrue(rs.next());
		assertEquals("9", rs.getString(2));
		List<String> rowID = children.get(0).m_rowID;
		// Saving replaces the temporary row ID with the database one, and the entry finds the same
		// record object under the new ID.
		assertEquals(DBLDSEntry.asList(rs.getString(1)), rowID);
		assertTrue(ds.getEntry().getRecord(ins, rowID) == children.get(0));
		s = remove.getMacroHtml("", LayoutPart.CREATE, ds, null);
		// The remove operation carries the encoded row ID; &amp; is undone to get the string the
		// browser posts.
		sop = s.replaceAll("(?s).*doSubmit\\(self.document.saveForm,&#39;(.*?)&#39;\\).*", "$1").replace("&amp;", "&");
		assertEquals("RecordRemove:" + ins + ":" + FieldInstancePointer.encode(rowID), sop);

		RecordButtonMacro.doRecordOperation(ds, TestEnv.session(null, "cOp", sop));
		// Remove drops the child both from the patient and from the entry's lookup.
		assertTrue(patient.m_children.get(ins).isEmpty());
		assertNull(ds.getEntry().getRecord(ins, rowID));
		// Refresh is not a record operation and passes without error.
		RecordButtonMacro.doRecordOperation(ds, TestEnv.session(null, "cOp", "Refresh"));
		try
		{
			// The child is already gone, so removing it a second time throws
			// IllegalArgumentException.
			RecordButtonMacro.doRecordOperation(ds, TestEnv.session(null, "cOp", sop));
			assertTrue("a record removed already", false);
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}
