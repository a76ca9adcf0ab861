/*
 * Renders label, URL and misc macros through the shared ButtonMacroTest helpers and compares the
 * HTML with exact strings. A class-level setup stores three studies with their reports, four
 * objects of lb.s1 and one LDAP configuration. The record tests read these rows through data
 * sources from ds(layout, id). The last test uses a DummyLayoutDataSource and also checks the
 * configuration errors that macro(...) leaves in m_serror.
 */
package mellevex.layout.macro;

import static mellevex.layout.macro.ButtonMacroTest.ds;
import static mellevex.layout.macro.ButtonMacroTest.macro;
import static mellevex.layout.macro.ButtonMacroTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;

/** The label, URL and HL7 macros: what they show of a study record and its objects, links per mode, rules. */
public class LabelMacroTest
{
	/**
	 * Runs once for the class, so all three tests read the same rows.
	 */
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestEnv.setUp();
		// lb.s1 has a REPORTID (r2) that differs from its MAINREPORTID (r1), a yyyyMMdd date and
		// text with embedded newlines. lb.s2 has the unparseable date 'x' and r3 as both report
		// ids. lb.s3 has no report at all. These three cases drive the addendum, date, report-link
		// and HL7 assertions below.
		TestEnv.sql("INSERT INTO Dcstudy (STYIUID, PNAME, PID, STYDATE, STYDESCR, MAINSTATUS, REPORTID, MAINREPORTID, STYCOMMENTS) VALUES "
				+ "('lb.s1', 'Doe^Jane', 'p1', '20240131', 'CT\nHead', 'F', 'r2', 'r1', 'Seen\ntwice'), ('lb.s2', 'Roe', 'p2', 'x', '', 'S', 'r3', 'r3', NULL), ('lb.s3', 'Poe', 'p3', '', '', 'N', NULL, NULL, NULL)",
			"INSERT INTO Report (ID, STYIUID) VALUES ('r1', 'lb.s1'), ('r2', 'lb.s1'), ('r3', 'lb.s2')",
			"INSERT INTO Dcobject (STYIUID, FNAME, SOPCLUID, ATTACHNUM, NOOFFRAMES) VALUES ('lb.s1', 'a1', '1.2.840.10008.5.1.4.1.1.7', 1, 1), "
				+ "('lb.s1', 'k1', '1.2.840.10008.5.1.4.1.1.88.59', 0, 1), ('lb.s1', 'pbr', '" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "', 0, 2), ('lb.s1', 'i1', '1.2', 0, 1)",
			"INSERT INTO LdapConfig (LDAPID) VALUES ('lu1')");
	}

	@Test
	public void studyLabels() throws Exception
	{
		TestEnv.session("admin");
		LayoutDataSource ds = ds("pacsStudy", "lb.s1");
		// The count is 1 for lb.s1, where a1 is the only object with ATTACHNUM above zero.
		assertEquals("<span class=\"attachments\">1 attachment(s)</span>", render("type=\"label\" subtype=\"attachments\"", LayoutPart.VIEWING, ds));
		assertEquals("<span class=\"keyImages\">1 key image(s)</span>", render("type=\"label\" subtype=\"keyimagescount\"", LayoutPart.EDITING, ds));
		String s = render("type=\"label\" subtype=\"reportimages\"", LayoutPart.VIEWING, ds);
		// There is one thumbnail per frame of pbr: frame 1 appears as pbr_1 with a 128x128
		// thumbnail URL and frame 2 as pbr_2, while i1 and k1, of other SOP classes, are left out.
		assertTrue(s, s.contains("cFrame=lb.s1%2Fpbr_1.128x128t.cw1") && s.contains("pbr_2.") && !s.contains("i1") && !s.contains("k1"));
		// lb.s2 has no objects, so the label falls back to a plain sentence instead of an empty
		// span.
		assertEquals("The report has no images.", render("type=\"label\" subtype=\"reportimages\"", LayoutPart.VIEWING, ds("pacsStudy", "lb.s2")));
		// lb.s1 shows the indicator, and its REPORTID r2 differs from its MAINREPORTID r1; lb.s2,
		// with r3 in both, renders an empty string.
		assertEquals("<span class=\"addendumIndicator\">Addendum</span>", render("type=\"label\" subtype=\"addendumindicator\"", LayoutPart.VIEWING, ds));
		assertEquals("", render("type=\"label\" subtype=\"addendumindicator\"", LayoutPart.VIEWING, ds("pacsStudy", "lb.s2")));
		assertEquals("<span class=\"reportStatus statusF\">Final</span>", render("type=\"label\" subtype=\"reportstatus\"", LayoutPart.VIEWING, ds));
		// STYDATE 20240131 is read as a date and rewritten with the pattern, giving 31.01.2024.
		assertEquals("31.01.2024", render("type=\"label\" subtype=\"datetime\" content=\"SYDT\" format=\"dd.MM.yyyy\"", LayoutPart.VIEWING, ds));
		// With no format, lb.s2's stored date 'x' comes back unchanged instead of producing an
		// error.
		assertEquals("x", render("type=\"label\" subtype=\"datetime\" content=\"SYDT\"", LayoutPart.VIEWING, ds("pacsStudy", "lb.s2")));
		// Placeholders in braces are replaced by field values, and the newline in DSCR stays raw
		// here, whereas the studycomments label below writes <br> before each newline.
		assertEquals("p1: CT\nHead", render("type=\"label\" subtype=\"expression\" expression=\"{PAID}: {DSCR}\"", LayoutPart.VIEWING, ds));
		assertEquals("<div class=\"studyComment\">Seen<br>\ntwice</div>", render("type=\"label\" subtype=\"studycomments\"", LayoutPart.VIEWING, ds));
		assertEquals("<span class=\"institution\">Imaging Site</span>", render("type=\"label\" subtype=\"institution\" content=\"DSCR\"", LayoutPart.VIEWING, ds("pacsStudy", "lb.s2")));
		// A null record id still renders the title; mandatory appends a non-breaking space and an
		// asterisk to the field name.
		assertEquals("<span class=\"fieldTitle\">Patient ID&nbsp;*</span>", render("type=\"label\" subtype=\"title\" content=\"PAID\" mandatory=\"true\"", LayoutPart.EDITING, ds("pacsStudy", null)));
		assertEquals("p1", render("type=\"label\" subtype=\"generic\" content=\"PAID\"", LayoutPart.EDITING, ds));
	}

	@Test
	public void linksForTheCurrentRecord() throws Exception
	{
		TestEnv.session("admin");
		LayoutDataSource ds = ds("pacsStudy", "lb.s1");
		// In VIEWING mode an existing LDAP configuration links to its edit page, with the & of the
		// query written as &amp;, as in every link in this test.
		assertEquals("<a href=\"/imadmin/ldapConfigs.jsp?cOp=Edit&amp;cLDID=lu1\">Open</a>", render("type=\"url\" subtype=\"open\"", LayoutPart.VIEWING, ds("ldapConfig", "lu1")));
		// In CREATE mode with no record there is nothing to open, so the text is rendered without
		// a link.
		assertEquals("<span class=\"noLink\">Open</span>", render("type=\"url\" subtype=\"open\"", LayoutPart.CREATE, ds("ldapConfig", null)));
		// The list link filters the task list by the study UID through qf_SYUI.
		assertEquals("<a href=\"/imadmin/tasksnew.jsp?qf_SYUI=lb.s1\">Tasks</a>", render("type=\"url\" subtype=\"list\" layout=\"task\" text=\"Tasks\"", LayoutPart.EDITING, ds));
		assertEquals("<a href=\"/cases/quickview.jsp?cSYUI=lb.s1\" target=\"quickview\">Quick view</a>", render("type=\"url\" subtype=\"quickview\"", LayoutPart.VIEWING, ds));
		// The report link carries REPORTID r2, not MAINREPORTID r1.
		assertEquals("<a href=\"/cases/report.jsp?cSYUI=lb.s1&amp;cRPID=r2\">Report</a>", render("type=\"url\" subtype=\"report\"", LayoutPart.VIEWING, ds));
		// lb.s3 has no report, so the link asks for a new one with cOp=New.
		assertEquals("<a href=\"/cases/report.jsp?cSYUI=lb.s3&amp;cOp=New\">Report</a>", render("type=\"url\" subtype=\"report\"", LayoutPart.VIEWING, ds("pacsStudy", "lb.s3")));
		String s = render("type=\"misc\" subtype=\"sendreporthl7\"", LayoutPart.VIEWING, ds);
		assertEquals("<a href=\"/scheduler/hl7test.jsp?cOp=Send&amp;cSYUI=lb.s1&amp;cRPID=r2\" target=\"hl7test\">Send report (HL7 test)</a>", s);
		// Without a report, lb.s3 gets the HL7 text as a span with no link.
		assertEquals("<span class=\"noLink\">Send report (HL7 test)</span>", render("type=\"misc\" subtype=\"sendreporthl7\"", LayoutPart.VIEWING, ds("pacsStudy", "lb.s3")));
	}

	@Test
	public void labelsOfTheirOwnPropertiesAndRules() throws Exception
	{
		// With no user session and a DummyLayoutDataSource, these macros depend only on their own
		// properties, not on a record.
		TestEnv.session(null);
		LayoutDataSource ds = new DummyLayoutDataSource();
		// text holds a message key, and BUTTON_SAVE is rendered as its localized text Save.
		assertEquals("Save", render("type=\"label\" subtype=\"text\" text=\"BUTTON_SAVE\"", LayoutPart.VIEWING, ds));
		assertEquals("<h2 class=\"layoutHeader\">Save</h2>", render("type=\"label\" subtype=\"header\" text=\"BUTTON_SAVE\" level=\"2\"", LayoutPart.EDITING, ds));
		assertEquals("<img src=\"/art/x.png\" alt=\"\" width=\"20\">", render("type=\"label\" subtype=\"image\" src=\"/art/x.png\" width=\"20\"", LayoutPart.VIEWING, ds));
		// The output is compared with the year at test time, so only the pattern decides what is
		// printed.
		assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR)), render("type=\"label\" subtype=\"currentdt\" format=\"yyyy\"", LayoutPart.VIEWING, ds));
		assertEquals("<span class=\"listName\">Default list</span>", render("type=\"label\" subtype=\"listname\"", LayoutPart.VIEWING, ds));

		// Configuration errors do not throw: each macro keeps its message in m_serror, and a given
		// id follows the class name, as in 'HeaderLabelMacro h'.
		assertEquals("Required property \"text\" missing in HeaderLabelMacro h!", macro("type=\"label\" subtype=\"header\" id=\"h\"").m_serror);
		// level must lie in 1 to 6, and 7 is reported with the rejected value quoted.
		assertEquals("Property \"level\" of HeaderLabelMacro must be 1 to 6, not \"7\"!", macro("type=\"label\" subtype=\"header\" text=\"t\" level=\"7\"").m_serror);
		assertEquals("Required property \"src\" missing in ImageLabelMacro!", macro("type=\"label\" subtype=\"image\"").m_serror);
		assertEquals("Required property \"expression\" missing in ExpressionLabelMacro!", macro("type=\"label\" subtype=\"expression\"").m_serror);
		assertEquals("Required property \"content\" missing in GenericDBLabelMacro!", macro("type=\"label\" subtype=\"generic\"").m_serror);
		// format is checked as a date pattern when the macro is built, so 'qq' fails before any
		// rendering.
		assertEquals("Property \"format\" of CurrentDTLabelMacro is no date pattern: \"qq\"!", macro("type=\"label\" subtype=\"currentdt\" format=\"qq\"").m_serror);
		assertEquals("Required property \"layout\" missing in ListURLMacro!", macro("type=\"url\" subtype=\"list\"").m_serror);
		// A layout value is checked against the known layout types even for the open URL macro,
		// which renders without one above.
		assertEquals("Unknown layout type \"nope\" in OpenURLMacro!", macro("type=\"url\" subtype=\"open\" layout=\"nope\"").m_serror);
	}
}
