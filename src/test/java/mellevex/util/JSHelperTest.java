/*
 * Checks the JavaScript snippet builders: JSON output, localized buttons and image links written
 * as script calls, plain HTML for the Lynx browser, variable definitions, and versioned script
 * includes resolved under a document root taken from a system property.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;

public class JSHelperTest
{
	@Test
	public void pageScriptsOfAPage() throws Exception
	{
		Map<Object, Object> m = new LinkedHashMap<Object, Object>();
		m.put("ids", Arrays.asList(1, "a\"b"));
		m.put(2, new Object[0]);
		m.put("none", null);
		// Keys and strings are quoted with inner quotes escaped, the number key 2 stays bare, an
		// empty array prints as [] and null as null. The LinkedHashMap keeps insertion order for
		// the exact comparison.
		assertEquals("{ \"ids\" : [ 1, \"a\\\"b\" ], 2 : [], \"none\" : null }", JSHelper.toJSON(m));

		IMSession is = TestEnv.session(null);
		String button = JSHelper.getJsInputLocalizedButton(is, "termYES", "cOp", "Save");
		// termYES is looked up as a term, and its text Yes is passed as the button label.
		assertEquals("<script language=\"JavaScript\">getInputLocalizedButton(\"Yes\", \"cOp\", \"Save\");</script>", button);
		assertEquals("var x=\"a\\\\b\";", JSHelper.getPureJSVarDef("x", "a\\b"));
		assertEquals("<a href=\"JavaScript:doIt()\"><script language=\"JavaScript\">getImage(\"edit\", 18, 20, \" alt=\\\"Edit\\\" title=\\\"Edit\\\"\");</script></a>",
			JSHelper.getJsImageLink(is, "doIt()", "edit", 18, 20, "Edit"));
	}

	@Test
	public void lynxGetsPlainButtons() throws Exception
	{
		IMSession is = TestEnv.session(null, "User-Agent", "Lynx/2.9");
		// For a Lynx user agent the button is a plain submit input with its value HTML-escaped,
		// and getJsButton returns the image name unchanged.
		assertEquals("<input type=\"submit\" name=\"cOp\" value=\"a&quot;b\">", JSHelper.getJsInputLocalizedButton(is, "termYES", "cOp", "a\"b"));
		assertEquals("x.png", JSHelper.getJsButton(is, "x.png", "text"));
	}

	@Test
	public void varDefsTakeEveryStringProperty()
	{
		Properties p = new Properties();
		p.setProperty("a", "1");
		assertEquals("<SCRIPT language=\"JavaScript\">\nvar a=\"1\";\n</SCRIPT>\n\n", JSHelper.getJSVarDefs(p));
	}

	@Test
	public void jsIncludeNeedsTheFile() throws Exception
	{
		File root = new File(TestEnv.setUp(), "docroot");
		new File(root, "cases/js").mkdirs();
		File js = new File(root, "cases/js/TableScripts.js");
		Helper.writeTextFile(js.getPath(), "function f(){}");
		// The include looks for the file under this document root, and the finally block clears
		// the property so later tests see no root set.
		System.setProperty("mellevex.DOCUMENT_ROOT", root.getPath());
		StringWriter out = new StringWriter();
		JSHelper.printJsInclude(out, JSHelper.TABLESCRIPTS_JS);
		// The ver parameter is the file's modification time, so the URL changes whenever the file
		// does.
		assertTrue(out.toString().contains("src=\"/cases/js/TableScripts.js?ver=" + js.lastModified() + "\""));
		try
		{
			// A path with no file behind it fails with a RuntimeException naming that path.
			JSHelper.getJsInclude("/cases/js/none.js");
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("Invalid JS include: /cases/js/none.js", e.getMessage());
		}
		finally
		{
			System.clearProperty("mellevex.DOCUMENT_ROOT");
		}
	}
}
