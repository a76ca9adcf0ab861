package mellevex.layout;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import mellevex.exception.IMException;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A node of a layout tree: the root, or a macro inside it. A part carries its attributes as
 * properties and renders itself as HTML for an operating mode and a data source.
 */
public abstract class LayoutPart
{
	/** Read-only display. */
	public static final OperatingMode VIEWING = new OperatingMode("VIEWING", null);
	/** Editing a stored record. */
	public static final OperatingMode EDITING = new OperatingMode("EDITING", null);
	/** Creating a new record; a sub-mode of EDITING. */
	public static final OperatingMode CREATE = new OperatingMode("CREATE", EDITING);

	public static final List<LayoutPart> EMPTYCHILDLIST = Collections.emptyList();

	public Properties m_properties = new Properties();
	/** The error found in the properties or the check, shown instead of the part; null if none. */
	public String m_serror;
	private final LayoutPart m_parent;

	/** sContent is not kept: a part holds its content in its properties (callers pass null). */
	public LayoutPart(LayoutPart parent, String sContent)
	{
		m_parent = parent;
	}

	public abstract String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent);

	/** "schPatient.CheckIn" gives "schPatient"; a type without a dot is its own short type. */
	public static String getShortLayoutType(String sLayoutType)
	{
		if (sLayoutType == null)
			return null;
		int i = sLayoutType.indexOf('.');
		return i < 0 ? sLayoutType : sLayoutType.substring(0, i);
	}

	public String getProperty(String sname)
	{
		return m_properties == null ? null : m_properties.getProperty(sname);
	}

	/**
	 * The property, or an IMException naming it, the class and the part's ID when it is missing,
	 * for checkProperties.
	 */
	protected String getRequiredProperty(String sname) throws IMException
	{
		String svalue = getProperty(sname);
		if (svalue == null)
		{
			String id = getID();
			throw new IMException("Required property \"" + sname + "\" missing in " + getClass().getSimpleName()
				+ (id == null ? "" : " " + id) + "!");
		}
		return svalue;
	}

	public String getID()
	{
		return getProperty("id");
	}

	public LayoutRoot getRoot()
	{
		LayoutPart part = this;
		while (part != null && !(part instanceof LayoutRoot))
			part = part.m_parent;
		return (LayoutRoot)part;
	}

	/**
	 * Reads one attribute (name="value", name='value' or name=value) from the start of tail into
	 * props and returns the rest, trimmed. Entities written by props2attribs are decoded. Input
	 * that holds no attribute throws, so every call consumes input. No caller limits the names:
	 * allowed is always null.
	 */
	public String parseAttribute(String tail, Properties props, Set<String> allowed)
		throws IMException
	{
		tail = tail.trim();
		int i = 0;
		while (i < tail.length() && (Character.isLetterOrDigit(tail.charAt(i)) || "_-:.".indexOf(tail.charAt(i)) >= 0))
			i++;
		if (i == 0)
			throw new IMException("Attribute expected at: \"" + tail + "\"");
		String sname = tail.substring(0, i);
		tail = tail.substring(i).trim();
		if (!tail.startsWith("="))
			throw new IMException("Value of attribute \"" + sname + "\" missing");
		tail = tail.substring(1).trim();
		String svalue;
		if (tail.startsWith("\"") || tail.startsWith("'"))
		{
			int iend = tail.indexOf(tail.charAt(0), 1);
			if (iend < 0)
				throw new IMException("Unterminated value of attribute \"" + sname + "\"");
			svalue = tail.substring(1, iend);
			tail = tail.substring(iend + 1);
		}
		else
		{
			int iend = 0;
			while (iend < tail.length() && !Character.isWhitespace(tail.charAt(iend)) && tail.charAt(iend) != '>'
				&& !tail.startsWith("/>", iend))
				iend++;
			svalue = tail.substring(0, iend);
			tail = tail.substring(iend);
		}
		svalue = svalue.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		props.setProperty(sname, svalue);
		return tail.trim();
	}

	/** The properties as attributes, each led by a space: type and subtype first, the rest by name. */
	public static String props2attribs(Properties props)
	{
		if (props == null)
			return "";
		StringBuilder sb = new StringBuilder();
		Set<String> names = new TreeSet<String>(props.stringPropertyNames());
		for (String sname : new String[] { "type", "subtype" })
			if (names.remove(sname))
				sb.append(attrib(sname, props.getProperty(sname)));
		for (String sname : names)
			sb.append(attrib(sname, props.getProperty(sname)));
		return sb.toString();
	}

	private static String attrib(String sname, String svalue)
	{
		return " " + sname + "=\"" + svalue.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") + "\"";
	}

	/** A visible error text, shown in place of a part that can't be rendered. */
	protected static String errorHtml(String serror)
	{
		return "<span class=\"layoutError\" style=\"color:red\">" + Helper.htmlEncode(serror) + "</span>";
	}
}
