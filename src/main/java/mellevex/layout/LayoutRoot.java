package mellevex.layout;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.util.JSHelper;

/**
 * The top of a layout tree: the body of a layout file, HTML text with macros in it. Written as
 * <layout attributes>text<macro .../>text...</layout>. m_texts holds the text before each child
 * and, last, the text after them, so it is always one longer than m_children.
 */
public class LayoutRoot extends LayoutPart
{
	private static final String TAG = "layout";

	private final String m_sfullLayoutType;
	private boolean m_bstretching = true;
	private final List<Macro> m_children = new ArrayList<Macro>();
	private List<String> m_texts = new ArrayList<String>();

	public LayoutRoot(String sfullLayoutType)
	{
		super(null, null);
		m_sfullLayoutType = sfullLayoutType;
		m_texts.add("");
	}

	public String getFullLayoutType()
	{
		return m_sfullLayoutType;
	}

	/** A stretching layout takes the full width of the page. */
	public void setStretching(boolean bstretching)
	{
		m_bstretching = bstretching;
	}

	public String getHtml(String prefix, OperatingMode mode, DBLayoutDataSource ds)
	{
		return getHtml(prefix, mode, ds, ds.getTable());
	}

	/**
	 * The text and the visible children in order; a part with an error shows the error. In an
	 * editing mode the input chosen by the macros' focus rules gets the focus.
	 */
	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		StringBuilder sb = new StringBuilder(4096);
		sb.append(prefix).append("<table class=\"layout\" cellspacing=0 cellpadding=0").append(m_bstretching ? " width=\"100%\"" : "").append("><tr><td>\n");
		String sfocus = null;
		for (int i = 0; i < m_children.size(); i++)
		{
			sb.append(m_texts.get(i));
			Macro macro = m_children.get(i);
			if (macro.m_serror != null)
				sb.append(errorHtml(macro.m_serror));
			else if (macro.isVisible(mode, ds))
			{
				sb.append(macro.getMacroHtml(prefix, mode, ds, callerContent));
				if (EDITING.equals(mode) && ds instanceof DBLayoutDataSource)
					sfocus = macro.getFocusID((DBLayoutDataSource)ds, sfocus);
			}
		}
		sb.append(m_texts.get(m_children.size()));
		sb.append("\n").append(prefix).append("</td></tr></table>\n");
		if (sfocus != null)
			sb.append("<SCRIPT language=\"JavaScript\">var focusElem=document.getElementById(\"").append(JSHelper.protect(sfocus))
				.append("\"); if (focusElem) focusElem.focus();</SCRIPT>\n");
		return sb.toString();
	}

	public List<LayoutPart> getChildren()
	{
		return Collections.<LayoutPart>unmodifiableList(m_children);
	}

	/** Reads the layout from sxml followed by what buff still holds (buff may be null). */
	public void parseXML(String sxml, BufferedReader buff) throws IMException
	{
		StringBuilder sb = new StringBuilder(sxml == null ? "" : sxml);
		try
		{
			for (String sline = buff == null ? null : buff.readLine(); sline != null; sline = buff.readLine())
				sb.append(sline).append('\n');
		}
		catch (IOException e)
		{
			throw new IMException("Reading layout " + m_sfullLayoutType + " failed: " + e.getMessage());
		}
		String tail = sb.toString().trim();
		// an XML declaration and comments may come before the layout tag
		while (tail.startsWith("<?") || tail.startsWith("<!--"))
		{
			int iend = tail.indexOf(tail.startsWith("<?") ? "?>" : "-->");
			if (iend < 0)
				break;
			tail = tail.substring(iend + (tail.startsWith("<?") ? 2 : 3)).trim();
		}
		if (!tail.startsWith("<" + TAG) || tail.length() == TAG.length() + 1 || Character.isLetterOrDigit(tail.charAt(TAG.length() + 1)))
			throw new IMException("Layout " + m_sfullLayoutType + " does not start with <" + TAG + ">");
		tail = tail.substring(TAG.length() + 1).trim();
		Properties props = new Properties();
		while (!tail.startsWith(">") && !tail.startsWith("/>"))
			tail = parseAttribute(tail, props, null);
		m_properties = props;
		if (tail.startsWith("/>"))
			return;
		tail = tail.substring(1);
		int iend = tail.lastIndexOf("</" + TAG + ">");
		if (iend < 0)
			throw new IMException("No </" + TAG + "> in layout " + m_sfullLayoutType);
		parseBody(tail.substring(0, iend));
	}

	/** Reads the text and macros of sbody into m_texts and m_children. */
	private void parseBody(String sbody) throws IMException
	{
		String tail = sbody;
		for (int i = tail.indexOf("<macro"); i >= 0; i = tail.indexOf("<macro"))
		{
			appendText(tail.substring(0, i));
			List<Macro> macros = new ArrayList<Macro>();
			tail = Macro.getMacro(tail.substring(i), macros, this);
			for (Macro macro : macros)
			{
				m_children.add(macro);
				m_texts.add("");
			}
		}
		appendText(tail);
	}

	private void appendText(String stext)
	{
		int ilast = m_texts.size() - 1;
		m_texts.set(ilast, m_texts.get(ilast) + stext);
	}

	public String generateXML(String prefix)
	{
		StringBuilder sb = new StringBuilder(prefix).append("<" + TAG).append(props2attribs(m_properties)).append(">");
		for (int i = 0; i < m_children.size(); i++)
			sb.append(m_texts.get(i)).append(m_children.get(i).generateXML(""));
		return sb.append(m_texts.get(m_children.size())).append("</" + TAG + ">\n").toString();
	}

	/** A deep copy: own properties, texts and cloned children. A root has no parent. */
	public LayoutRoot clone(LayoutPart parent)
		throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		LayoutRoot root = new LayoutRoot(m_sfullLayoutType);
		root.m_properties.putAll(m_properties);
		root.m_bstretching = m_bstretching;
		root.m_texts = new ArrayList<String>(m_texts);
		for (Macro macro : m_children)
			root.m_children.add((Macro)macro.clone(root));
		return root;
	}
}
