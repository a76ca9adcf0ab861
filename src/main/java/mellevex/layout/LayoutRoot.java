package mellevex.layout;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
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
	public static final String TAG = "layout";

	private final String m_sfullLayoutType;
	private boolean m_bstretching = true;
	private List<LayoutPart> m_children = new ArrayList<LayoutPart>();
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
			LayoutPart part = m_children.get(i);
			if (part.m_serror != null)
				sb.append(errorHtml(part.m_serror));
			else if (part.isVisible(mode, ds))
			{
				if (part instanceof Macro)
				{
					Macro macro = (Macro)part;
					sb.append(macro.getMacroHtml(prefix, mode, ds, callerContent));
					if (EDITING.equals(mode) && ds instanceof DBLayoutDataSource)
						sfocus = macro.getFocusID((DBLayoutDataSource)ds, sfocus);
				}
				else
					sb.append(part.getHtml(prefix, mode, ds, callerContent));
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
		return m_children;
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

	/** Appends the text and macros of sbody after the present children. */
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

	/** Appends the text and macros of xml_data at the end of the layout. */
	public void addChild(String prefix, String xml_data, IMRequest req) throws IMException
	{
		parseBody(xml_data);
	}

	/** Removes the child; the texts around it join. */
	public void removeChild(String id) throws IMException
	{
		int i = indexOf(id);
		m_children.remove(i);
		m_texts.set(i, m_texts.get(i) + m_texts.remove(i + 1));
	}

	/** Swaps the child with the next one; the texts stay in place. */
	public void fwdChild(String id) throws IMException
	{
		int i = indexOf(id);
		if (i + 1 < m_children.size())
			m_children.add(i + 1, m_children.remove(i));
	}

	/** Swaps the child with the previous one; the texts stay in place. */
	public void bckChild(String id) throws IMException
	{
		int i = indexOf(id);
		if (i > 0)
			m_children.add(i - 1, m_children.remove(i));
	}

	private int indexOf(String id) throws IMException
	{
		for (int i = 0; i < m_children.size(); i++)
			if (id.equals(m_children.get(i).getID()))
				return i;
		throw new IMException("No part with id \"" + id + "\" in layout " + m_sfullLayoutType);
	}

	/** A deep copy: own properties, texts and cloned children. */
	public LayoutPart clone(LayoutPart parent)
		throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		LayoutRoot root = new LayoutRoot(m_sfullLayoutType);
		root.m_parent = parent;
		root.m_properties.putAll(m_properties);
		root.m_serror = m_serror;
		root.m_bstretching = m_bstretching;
		root.m_texts = new ArrayList<String>(m_texts);
		for (LayoutPart part : m_children)
			root.m_children.add(part.clone(root));
		return root;
	}
}
