/*
 * Renders the stored ldapConfig layout in editing, create and viewing modes and checks the HTML.
 * It then covers the mode comparison rules and how parseXML turns bad macros into error parts or
 * exceptions. ldapDS builds the data source each render needs, and parse wraps a fragment in a
 * layout element before parsing it.
 */
package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.MacroError;
import mellevex.layout.macro.input.GenericDBInputMacro;

public class LayoutTest
{
	private static DBLayoutDataSource ldapDS(IMSession is, String sid) throws Exception
	{
		// With an ID, the entry is loaded from the LdapConfig row; without one, an empty root
		// record stands in for a new row.
		DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(is, "ldapConfig");
		DBLDSEntry entry = new DBLDSEntry(ds);
		ds.setEntry(entry);
		if (sid != null)
			entry.initFromDB(sid);
		else
			entry.addRecord(ds.getTable(), null);
		return ds;
	}

	static LayoutRoot parse(String sbody) throws IMException
	{
		LayoutRoot root = new LayoutRoot("test");
		root.parseXML("<layout>" + sbody + "</layout>", null);
		return root;
	}

	@Test
	public void ldapConfigFormPerMode() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI, LDAP_SEARCH_PASSWORD) VALUES ('lt1', 'ldap://h:1', 'secret')");
		// The cBack parameter supplies the target of the Back link.
		IMSession is = TestEnv.session(null, "cBack", "/imadmin/ldapConfigs.jsp");
		LayoutRoot root = LayoutCache.getSystemLayout(is, "ldapConfig");

		String edit = root.getHtml("", LayoutPart.EDITING, ldapDS(is, "lt1"));
		// The URI input carries a qe_ name and is filled from the stored row.
		assertTrue(edit, edit.matches("(?s).*<input type=\"text\" name=\"qe_[^\"]*LDSU_\"[^>]*value=\"ldap://h:1\".*"));
		assertFalse("a stored ID is shown, not edited", edit.contains("LDID_\" id="));
		assertTrue(edit.contains(">lt1<"));
		// The password is shown as a password input, and its stored value is not written into the
		// page.
		assertTrue(edit, edit.matches("(?s).*type=\"password\".*") && !edit.contains("secret"));
		assertTrue(edit.contains("doSubmit(self.document.saveForm,'Save');") && edit.contains("HREF=\"/imadmin/ldapConfigs.jsp\""));
		assertTrue("focus goes to the first editable input", edit.contains("focusElem"));

		String create = root.getHtml("", LayoutPart.CREATE, ldapDS(is, null));
		assertTrue(create, create.matches("(?s).*name=\"qe_[^\"]*LDID_\".*"));
		// In create mode the ID field is editable, and the focus script picks it.
		assertTrue("the ID grabs the focus when it is editable", create.matches("(?s).*getElementById\\(\"[^\"]*LDID_\"\\); if \\(focusElem\\).*"));

		String view = root.getHtml("", LayoutPart.VIEWING, ldapDS(is, "lt1"));
		assertFalse(view.contains("<input") || view.contains("doSubmit"));
		assertTrue(view.contains("ldap://h:1") && view.contains("Back"));

		// Stretching is turned off on this instance only; the layout fetched next from the cache
		// still renders at full width.
		root.setStretching(false);
		assertFalse(root.getHtml("", LayoutPart.VIEWING, ldapDS(is, "lt1")).contains("width=\"100%\""));
		assertTrue("the cache hands out copies", LayoutCache.getSystemLayout(is, "ldapConfig").getHtml("", LayoutPart.VIEWING, ldapDS(is, "lt1")).contains("width=\"100%\""));
		try
		{
			// A name that leaves the layout folder is refused.
			LayoutCache.getSystemLayout(is, "../x");
			fail();
		}
		catch (IMException e)
		{
		}
	}

	@Test
	public void createIsASubModeOfEditing()
	{
		// equals is one-sided: EDITING accepts CREATE but not the reverse, and equalsStrict tells
		// them apart.
		assertTrue(LayoutPart.EDITING.equals(LayoutPart.CREATE));
		assertFalse(LayoutPart.CREATE.equals(LayoutPart.EDITING));
		assertFalse(LayoutPart.EDITING.equalsStrict(LayoutPart.CREATE));
		assertFalse(LayoutPart.EDITING.equals(LayoutPart.VIEWING));
		// Equal hash codes keep the hashCode contract for the pair that equals matches.
		assertEquals(LayoutPart.EDITING.hashCode(), LayoutPart.CREATE.hashCode());
	}

	@Test
	public void badMacrosBecomeErrors() throws Exception
	{
		// The fragment holds four macros: one with no type, one with an unknown type and one with
		// an unknown subtype. The fourth is a generic input with a single-quoted type, an unquoted
		// subtype and an entity-encoded attribute.
		LayoutRoot root = parse("a<macro subtype=\"save\"/>b<macro type=\"nope\" subtype=\"x\"/><macro type=\"button\" subtype=\"nope\"/>"
			+ "<macro type='input' subtype=generic id=\"g\" x=\"&quot;&amp;\"/>c");
		List<LayoutPart> parts = root.getChildren();
		// The children are the four macros in order; the text between them is not among them.
		assertEquals(4, parts.size());
		assertTrue(parts.get(0) instanceof MacroError && parts.get(0).m_serror.startsWith("Type or SubType definition missing in macro:<macro subtype"));
		assertEquals("Invalid macro type: nope", parts.get(1).m_serror);
		// A macro with an unknown type keeps its attributes when written back to XML.
		assertTrue(((Macro)parts.get(1)).generateXML("").contains(" subtype=\"x\""));
		assertEquals("Invalid macro subtype: nope", parts.get(2).m_serror);
		assertTrue(parts.get(3) instanceof GenericDBInputMacro);
		assertEquals("Required property \"content\" missing in GenericDBInputMacro g!", parts.get(3).m_serror);
		// Attribute values are decoded, so &quot;&amp; becomes "&.
		assertEquals("\"&", parts.get(3).getProperty("x"));
		String html = root.getHtml("", LayoutPart.VIEWING, ldapDS(TestEnv.session(null), null), null);
		// Errors render as red spans with the macro text escaped, in place between the surrounding
		// text.
		assertTrue(html, html.contains("a<span class=\"layoutError\" style=\"color:red\">Type or SubType definition missing in macro:&lt;macro subtype=&quot;save&quot;/&gt;</span>b")
			&& html.contains("missing in GenericDBInputMacro g!</span>c"));
		LayoutRoot copy = root.clone(null);
		assertEquals(root.generateXML(""), copy.generateXML(""));
		assertEquals("Invalid macro subtype: nope", copy.getChildren().get(2).m_serror);
		// Parsing the generated XML again, without the outer element, gives the same XML.
		assertEquals(root.generateXML(""), parse(root.generateXML("").replaceAll("^<layout>|</layout>\n$", "")).generateXML(""));
		// Malformed markup throws instead of producing error parts.
		for (String sbad : new String[] { "<macro type=\"button\" =\"x\"/>", "<macro type=\"button", "<macro type=\"a\" b/>" })
			try
			{
				parse(sbad);
				fail(sbad);
			}
			catch (IMException e)
			{
			}
	}
}
