package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.jsp.JspWriter;

public class JSHelper
{
	/** Javascript function library file */
	public final static String TABLESCRIPTS_JS = "/cases/js/TableScripts.js";
	/** Javascript function library file */
	public final static String LAYOUTSCRIPTS_JS = "/cases/js/LayoutScripts.js";
	/** Javascript function library file */
	public final static String JQUERY_JS = "/cases/js/jquery.js";
	/** Javascript function library file */
	public final static String PATIENTFOLDERSCRIPTS_JS = "/cases/js/patientFolderScripts.js";
	/** Javascript function library file */
	public final static String TIMELINESCRIPTS_JS = "/cases/js/TimelineScripts.js";
	/** Javascript function library file */
	public final static String IMTIMELINESCRIPTS_JS = "/cases/js/IMTimelineScripts.js";
	/** Javascript function library file */
	public final static String IMIFRAME_JS = "/cases/js/IMIframe.js";
	/** Javascript function library file */
	public final static String IMPOPUP_JS = "/cases/js/imPopup.js";
	/** Javascript function library file */
	public final static String PASSWD_JS = "/cases/js/passwd.js";
	/** Javascript function library file */
	public final static String RGBCOLOR_JS = "/cases/js/rgbcolor.js";
	/** Javascript function library file */
	public final static String USERRIGHTSSCRIPTS_JS = "/imadmin/js/UserRightsScripts.js";
	/** Javascript function library file */
	public final static String SETTINGSSCRIPTS_JS = "/imadmin/js/SettingsScripts.js";
	/** Javascript function library file */
	public final static String RICHTEXT_JS = "/cases/js/richtext.js";
	
	/**
	 *  Encode a character as a JS unicode escape sequence (\\uXXXX)
	 * 
	 * @param c
	 * @return
	 */
	private static String jsEncode(char c)
	{
		String hexString = Integer.toHexString(c);
		
		//do zero leading
		while (hexString.length() < 4)
		{
			hexString = "0" + hexString;
		}
		
		return "\\u" + hexString;
	}
	
	/**
	 *  Escape quotes, backslach, etc, according to the JSON specification
	 *  
	 * @param str
	 * @return
	 */
	public static String jsEncode(String str)
	{
		// Backslashes must be doubled first; done later, the backslashes added by the following
		// replacements would be doubled again, turning a quote into \\\" instead of \".
		str = Helper.replace(str, "\\", "\\\\"); 
		str = Helper.replace(str, "\"", "\\\""); 
		str = Helper.replace(str, "/", "\\/"); 
		str = Helper.replace(str, "\b", "\\b"); 
		str = Helper.replace(str, "\n", "\\n"); 
		str = Helper.replace(str, "\f", "\\f"); 
		str = Helper.replace(str, "\r", "\\r"); 
		str = Helper.replace(str, "\t", "\\t"); 

		// Walks backwards so replacing one char with a six-char escape never shifts the indices
		// still to visit. Only chars above 0xff are escaped; everything up to 0xff stays literal.
		// Each half of a surrogate pair is above 0xff, so it gets its own escape.
		for (int i = str.length()-1; i >= 0; --i)
		{
			if (str.charAt(i) > 0xff)
			{
				str = str.substring(0, i) + jsEncode(str.charAt(i)) + str.substring(i+1);
			}
		}
		return str;
	}

	/**
	 * JSON encoded with a structure defined by JSON
	 * @param obj
	 * @return
	 */
	public static String toJSON(Object obj)
	{
		if (obj == null) {
			return "null";
		}
		
		// Checked first, so an object's own serialization wins over the generic branches below.
		if (obj instanceof JsonObject)
		{
			return ((JsonObject) obj).toJSON();
		}
		
		if (obj instanceof Collection)
		{
			// Collections share the array branch; element order follows the collection's iterator.
			obj = ((Collection) obj).toArray();
		}

		if (obj instanceof Object[])
		{
			StringBuilder r = new StringBuilder();
			for (Object el :(Object[])obj)
			{
				// Each element gets a leading ", " and substring(2) drops the first, e.g. [1, "a"]
				// becomes [ 1, "a" ]; an empty array gives "[]".
				r.append(", " + toJSON(el));
			}
			if (r.length() > 0)
			{
				return "[ " + r.substring(2) + " ]";
			}
			else
			{
				return "[]";
			}
		}
		else if (obj instanceof Map)
		{
			Map map = (Map) obj;
			StringBuilder r = new StringBuilder();
			for (Object key : map.keySet())
			{
				// Keys also go through toJSON, so a Number key is written without quotes, e.g. { 1
				// : "x" }.
				r.append(", " + toJSON(key) + " : " + toJSON(map.get(key)));
			}
			if (r.length() > 0)
			{
				return "{ " + r.substring(2) + " }";
			}
			else
			{
				return "{}";
			}
		}
		else if ((obj instanceof Number) || (obj instanceof Boolean))
		{
			// Numbers and booleans are emitted unquoted through toString.
			return obj.toString();
		}
		else//string / other
		{
			// Everything else, including Character and enums, is quoted from toString().
			return "\"" + jsEncode(obj.toString()) + "\"";
		}
	}
	
	/**
	 * Modify a string to be a valid JS literal
	 * @param s
	 * @return
	 */
	public static String protect(String s)
	{
		// Backslash first for the same reason as in jsEncode. Single quotes become backticks, so
		// the text can sit inside the single-quoted ws('...') handler without ending it; this
		// changes the displayed text.
		s = Helper.replace(s, "\\", "\\\\");
		s = Helper.replace(s, "\"", "\\\"");
		s = Helper.replace(s, "'", "`");
		
		return s;
	}
	
	/** Javascript button without onclick */
	public static String getJsImage(IMSession imSession, String file, String text)
	{
		return getJsImage(imSession, file, 0, 0, text);
	}
	
	/** Javascript button without onclick */
	public static String getJsImage(IMSession imSession, String file, int width, int height, String text)
	{
		return Button.getJsImage2(imSession, file, width, height, " alt=\\\"" + protect(text) + "\\\" title=\\\"" + protect(text) + "\\\"");
	}

	/** Javascript link with button */
	public static String getJsImageLink(IMSession imSession, String onclick, String file, String text)
	{
		return getJsImageLink(imSession, onclick, file, 0, 0, text);
	}
	
	/** javascript link with button */
	public static String getJsImageLink(IMSession imSession, String onclick, String file, int width, int height, String text)
	{
		StringBuffer b = new StringBuffer();
		b.append("<a href=\"JavaScript:" + onclick + "\">");
		b.append(getJsImage(imSession, file, width, height, text));
		b.append("</a>");

		return b.toString();
	}

	/** Javascript button */
	public static String getJsButton(IMSession imSession, String file, String text)
	{
		return getJsButton(imSession, file, 0, 0, text, text);
	}

	/** Javascript button */
	public static String getJsButton(IMSession imSession, String file, int width, int height, String text)
	{
		return getJsButton(imSession, file, width, height, text, text);
	}
	
	/** Javascript button */
	public static String getJsButton(IMSession imSession, String file, int width, int height, String text, String hover)
	{
		String returnValue = null;

		// Scripts are only emitted for non-Lynx sessions; Lynx gets just the file reference.
		if (!imSession.isLynx())
		{
			//JS button
			StringBuffer buffer = new StringBuffer();
			buffer.append("<script language=\"JavaScript\">");
			buffer.append("getButtonFull(\"");
			buffer.append(file);
			buffer.append("\", ");
			buffer.append(width);
			buffer.append(", ");
			buffer.append(height);
			buffer.append(", ");
			// The attribute string is itself inside a JS double-quoted literal, so its HTML quotes
			// are written as \"; e.g. text Save gives " alt=\"Save\" title=\"Save\"".
			buffer.append("\" alt=\\\"" + protect(text) + "\\\" title=\\\"" + protect(text) + "\\\"");
			// A null hover drops onMouseOver entirely; the shorter overloads pass text as hover,
			// so it is always present there.
			buffer.append(hover != null ? " onMouseOver=\\\"ws('" + protect(hover) + "'); return true;\\\"" : "");
			buffer.append("\");");
			buffer.append("</script>");
			returnValue = buffer.toString();
		}
		else
		{//text-only browser: plain file reference
			returnValue = file;
		}
   			
		return returnValue;
	}

	/** Javascript button in HTML eleemnt */
	public static String addJsButtonTo(IMSession imSession, String id, String file, int width, int height, String text, String hover)
	{
		String returnValue = null;

		if (!imSession.isLynx())
		{
			//JS button
			StringBuffer buffer = new StringBuffer();
			buffer.append("<script language=\"JavaScript\">");
			buffer.append("addButtonFullTo(\"");
			buffer.append(id);
			buffer.append("\", \"");
			buffer.append(file);
			buffer.append("\", ");
			buffer.append(width);
			buffer.append(", ");
			buffer.append(height);
			buffer.append(", ");
			buffer.append("\" alt=\\\"" + protect(text) + "\\\" title=\\\"" + protect(text) + "\\\"");
			buffer.append(hover != null ? " onMouseOver=\\\"ws('" + protect(hover) + "'); return true;\\\"" : "");
			buffer.append("\");");
			buffer.append("</script>");
			returnValue = buffer.toString();
		}
		else
		{//text-only browser: plain file reference
			returnValue = file;
		}
   			
		return returnValue;
	}
	
	/** javascript link with button */
	public static String getJsButtonLink(IMSession imSession, String onclick, String file, int width, int height, String text)
	{
		return getJsButtonLink(imSession, onclick, file, width, height, text, text);
	}
	
	/** javascript link with button */
	public static String getJsButtonLink(IMSession imSession, String onclick, String file, int width, int height, String text, String hover)
	{
		// Prefixes "JavaScript:" so onclick is run as code; the SLink variants take a complete
		// href as given.
		return getJsButtonSLink(imSession, "JavaScript:" + onclick, file, width, height, text, hover);
	}

	/** javascript link with button */
	public static String getJsButtonSLink(IMSession imSession, String onclick, String file, int width, int height, String text)
	{
		return getJsButtonSLink(imSession, onclick, file, width, height, text, text);
	}
	
	/** javascript link with button */
	public static String getJsButtonSLink(IMSession imSession, String onclick, String file, int width, int height, String text, String hover)
	{
		StringBuffer b = new StringBuffer();
		b.append("<a href=\"" + onclick + "\">");
		b.append(getJsButton(imSession, file, width, height, text, hover));
		b.append("</a>");

		return b.toString();
	}

	/** javascript link with button added to the link element by id */
	public static String getJsSafeButtonSLink(IMSession imSession, String onclick, String imagePath, int buttonWidth, int buttonHeight, String text)
	{
		return getJsSafeButtonSLink(imSession, onclick, imagePath, buttonWidth, buttonHeight, text, text);
	}
	
	/** javascript link with button */
	public static String getJsSafeButtonSLink(IMSession imSession, String onclick, String imagePath, int buttonWidth, int buttonHeight, String text, String hover)
	{
		StringBuffer b = new StringBuffer();

		//generate unique link ID from the current time and a counter; the button is added to this element
		String linkId = "lnk." + System.currentTimeMillis() + "." + Helper.getCounter();
		
		// The <a> start tag is written before the script, so the element with linkId already
		// exists when addButtonFullTo runs.
		b.append("<a href=\"" + onclick + "\" id=\"" + linkId + "\">");

		b.append(addJsButtonTo(imSession, linkId, imagePath, buttonWidth, buttonHeight, text, hover));

		b.append("</a>");

		return b.toString();
	}
	
	/** Javascript dynamic button */
	public static String getJsLocalizedButton(String resourceName, String messageName, boolean enabled)
	{
		return getJsLocalizedButton(resourceName, messageName, enabled, null);
	}

	/** Javascript dynamic button */
	public static String getJsDynamicButton(String name, String text, boolean enabled)
	{
		return getJsDynamicButton(name, text, enabled, null);
	}
	
	/** Javascript dynamic button */
	public static String getJsLocalizedButton(String resourceName, String messageName, boolean enabled, Properties params)
	{
		return getJsLocalizedButton(resourceName, messageName, enabled, params, true);
	}

	/** Javascript dynamic button */
	public static String getJsLocalizedButton(String resourceName, String messageName, boolean enabled, Properties params, boolean wrapScript)
	{
		try
		{
			// The resource name is URL-encoded as UTF-8 before it becomes the button name; the
			// message text is passed as is.
			return getJsDynamicButton(URLEncoder.encode(LocalizedMessage.getSimpleMessage(resourceName), "UTF-8"), LocalizedMessage.getSimpleMessage(messageName), enabled, params, wrapScript);
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this is not expected to be reached.
			throw new RuntimeException("UTF-8 encoding not supported by URLEncoder."); //it is built-in encoding
		}
	}
	
	/** Javascript dynamic button */
	public static String getJsDynamicButton(String name, String text, boolean enabled, Properties params)
	{
		return getJsDynamicButton(name, text, enabled, params, true);
	}

	/** Javascript dynamic button */
	public static String getJsDynamicButton(String name, String text, boolean enabled, Properties params, boolean wrapScript)
	{
		String returnValue = null;

		//parameters
		StringBuilder paramsString = new StringBuilder("");

		if (params != null)
		{
			//go through parameters
			for (Object key : params.keySet())
			{
				String value = params.getProperty(key.toString());

				// Values are HTML-encoded first, then the whole attribute string goes through
				// protect for the JS literal.
				value = Helper.htmlEncode(value);
				
				paramsString.append(" " + key + "=\"" + value + "\"");
			}
		}

		// With wrapScript false the bare call can be placed inside an existing script block.
		if (wrapScript)
		{
			returnValue = "<SCRIPT language=\"JavaScript\">writeDynamicButton(\"" + protect(name) + "\", \"" + protect(text) + "\", \"" + protect(paramsString.toString()) + "\", " + enabled + ");</SCRIPT>\n";
		}
		else
		{
			returnValue = "writeDynamicButton(\"" + protect(name) + "\", \"" + protect(text) + "\", \"" + protect(paramsString.toString()) + "\", " + enabled + ");";
		}
		
		return returnValue;
	}

	/** Javascript input button */
	public static String getJsInputLocalizedButton(IMSession imSession, String buttonTextName, String name, String value)
	{
		return getJsInputLocalizedButton(imSession, buttonTextName, name, value, null);
	}
	
	public static String getJsInputLocalizedButton(IMSession imSession, String buttonTextName, String name, String value,
			String tooltipTextName) 
	{
		String returnValue = null;

		String buttonTxt = LocalizedMessage.getSimpleMessage(buttonTextName);
		String txtOfMouseOver = tooltipTextName == null ? null : LocalizedMessage.getSimpleMessage(tooltipTextName);

		if (!imSession.isLynx()) 
		{
			// JS button
			StringBuffer buffer = new StringBuffer();
			buffer.append("<script language=\"JavaScript\">");
			buffer.append("getInputLocalizedButton(");
			// These arguments use toJSON rather than protect, so quotes are escaped and
			// apostrophes kept.
			buffer.append(toJSON(buttonTxt));
			buffer.append(", ");
			buffer.append(toJSON(name));
			buffer.append(", ");
			buffer.append(toJSON(value));
			// Without a tooltip name the fourth argument is left out entirely.
			buffer.append(txtOfMouseOver == null ? "" : ", " + toJSON(txtOfMouseOver));
			buffer.append(");");
			buffer.append("</script>");
			returnValue = buffer.toString();
		} 
		else 
		{//simple HTML button
			// String.valueOf turns a null name or value into the text "null".
			returnValue = "<input type=\"submit\" name=\"" + Helper.htmlEncode(String.valueOf(name)) + "\" value=\"" + Helper.htmlEncode(String.valueOf(value)) + "\">";
		}

		return returnValue;
	}

	/**
	 * Javascript hidden input
	 * 
	 * @param out
	 * @param name
	 * @param value
	 * @throws IOException
	 */
	public static void printHiddenInput(JspWriter out, String name, String value) throws IOException 
	{
		out.println("<input type=\"hidden\" name=\"" + name + "\" value=\"" + Helper.htmlEncode(String.valueOf(value)) + "\">");
	}
	
	/** Javascript variable definition */
	public static String getJSVarDef(String name, String value)
	{
		return "<SCRIPT language=\"JavaScript\">" + JSHelper.getPureJSVarDef(name, value) + "</SCRIPT>\n";
	}

	/** Javascript variable definition */
	public static String getJSVarDefs(Properties properties)
	{
		StringBuilder returnValue = new StringBuilder("<SCRIPT language=\"JavaScript\">\n");

		// stringPropertyNames also covers defaults and skips non-String keys or values.
		Set<String> keys = properties.stringPropertyNames();
		for (Iterator<String> it = keys.iterator(); it.hasNext();)
		{
			String key = it.next();
			String value = properties.getProperty(key);
			returnValue.append(JSHelper.getPureJSVarDef(key, value) + "\n");
		}

		returnValue.append("</SCRIPT>\n\n");

		return returnValue.toString();
	}

	/** Javascript variable definition */
	public static String getPureJSVarDef(String name, String value)
	{
		// A null value is written as the string "null", i.e. var x="null";.
		return "var " + name + "=\"" + jsEncode(String.valueOf(value)) + "\";";
	}

	/**
	 * Javascript file including. Checks if the file is present
	 * 
	 * @param out
	 * @param jsPath
	 * @throws IOException
	 */
	public static void printJsInclude(Writer out, String jsPath) throws IOException
	{
		// The file is looked up under the DOCUMENT_ROOT environment value; lastModified in ?ver=
		// changes whenever the file changes, so browsers fetch it again instead of using a cached
		// copy.
		File jsFile = new File(IMEnvBase.getEnv("DOCUMENT_ROOT") + jsPath);
		if (jsFile.exists())
		{
			out.write("<script language=\"JavaScript\" src=\"" + jsPath + "?ver=" + jsFile.lastModified() + "\"></script>\n");
		}
		else
		{//help to find missing file
			// Throwing makes the bad path fail while the page renders instead of emitting a script
			// tag that loads nothing.
			throw new RuntimeException("Invalid JS include: " + jsPath);
		}
	}

	/**
	 * Javascript file including. Checks if the file is present
	 * 
	 * @param jsPath
	 * @throws IOException
	 */
	public static String getJsInclude(String jsPath) throws IOException
	{
		StringWriter out = new StringWriter();
		printJsInclude(out, jsPath);

		return out.toString();
	}
}
