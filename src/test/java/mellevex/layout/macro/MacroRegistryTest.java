/*
 * Builds one layout holding a macro for every type and subtype the registry reports. It checks
 * that they all parse without errors, that a clone writes the same XML, and that rendering in
 * three modes against two data sources never yields a layout error. Each macro's HTML from the six
 * renders is concatenated, so a macro fails only if all six outputs are empty.
 */
package mellevex.layout.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.button.RecordButtonMacro;

/** One macro of every registered type/subtype pair in one layout. */
public class MacroRegistryTest
{
	/**
	 * These seven macro types are the ones whose registered subtypes are enumerated, and a type
	 * not listed here is not exercised.
	 */
	private static final String[] TYPES = { Macro.BUTTON, Macro.COMPLEX, Macro.COUNTER, Macro.INPUT, Macro.LABEL, Macro.MISC, Macro.URL };

	@Test
	public void everyRegisteredPairParsesClonesAndRenders() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO LdapConfig (LDAPID, LDAP_SERVER_URI) VALUES ('rg1', 'ldap://rg')");
		TestEnv.session(null, "cBack", "/back.jsp");
		StringBuilder sb = new StringBuilder();
		int icount = 0;
		// Sorting the subtypes keeps their order, and with it the ids m0, m1 and so on, the same
		// on every run.
		for (String stype : TYPES)
			for (String ssubtype : new TreeSet<String>(Macro.getSubtypes(stype)))
			{
				// Every tag carries all properties any macro may require, so no macro lacks a
				// required one; only input/status gets content 0LST, and every other macro gets
				// LDSU.
				sb.append("[").append(stype).append("/").append(ssubtype).append("]<macro type=\"").append(stype).append("\" subtype=\"")
					.append(ssubtype).append("\" content=\"").append("input/status".equals(stype + "/" + ssubtype) ? "0LST" : "LDSU")
					.append("\" page=\"/p.jsp\" oper=\"add\" table=\"LdapConfig\" limit=\"LDSB\" right=\"A\" options=\"a,b\" expression=\"{LDSU}!\"")
					.append(" text=\"T\" src=\"/x.png\" layout=\"ldapConfig\" id=\"m").append(icount++).append("\"/>\n");
			}
		LayoutRoot root = ButtonMacroTest.parse(sb.toString());
		// Expects exactly one child per macro tag, so the bracketed text between tags must not add
		// children.
		assertEquals(icount, root.getChildren().size());
		StringBuilder serrors = new StringBuilder();
		for (LayoutPart part : root.getChildren())
			if (part.m_serror != null)
				serrors.append(part.m_serror).append("\n");
		assertEquals("", serrors.toString());
		// The copy, not the original, is rendered below, so the clone has to carry every property
		// for the output checks to pass.
		LayoutRoot copy = (LayoutRoot)root.clone(null);
		assertEquals(root.generateXML(""), copy.generateXML(""));
		String[] outputs = new String[icount];
		Arrays.fill(outputs, "");
		for (LayoutDataSource ds : new LayoutDataSource[] { ButtonMacroTest.ds("ldapConfig", "rg1"), new DummyLayoutDataSource() })
			for (OperatingMode mode : new OperatingMode[] { LayoutPart.VIEWING, LayoutPart.EDITING, LayoutPart.CREATE })
			{
				String s = copy.getHtml("", mode, ds, "LdapConfig");
				assertTrue(s, !s.contains("layoutError"));
				for (int i = 0; i < icount; i++)
					outputs[i] += ((Macro)copy.getChildren().get(i)).getMacroHtml("", mode, ds, "LdapConfig").replace("&nbsp;", "").trim();
			}
		// a record button needs a joined table (ButtonMacroTest.recordOperations)
		for (int i = 0; i < icount; i++)
			if (!(copy.getChildren().get(i) instanceof RecordButtonMacro))
				assertTrue(copy.getChildren().get(i).getClass().getSimpleName() + " shows nothing", outputs[i].length() > 0);
	}
}
