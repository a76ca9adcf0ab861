package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * A cell in the area above a table. Its properties become the attributes of its td; a subclass
 * gives its own defaults in setDefaultProps, which never override a property the caller set.
 */
public abstract class TopCell
{
	protected TableProperties m_tableProperties;
	private Properties m_props = new Properties();

	public TopCell(TableProperties tableProperties, Properties props)
	{
		m_tableProperties = tableProperties;
		if (props != null)
			m_props.putAll(props);
		setDefaultProps();
	}

	/** Sets a property unless the caller has given it. */
	public void setDefaultProp(String sName, String sValue)
	{
		if (!m_props.containsKey(sName))
			m_props.setProperty(sName, sValue);
	}

	protected void setDefaultProps()
	{
		setDefaultProp("valign", "middle");
		setDefaultProp("nowrap", "");
	}

	public void clearWidth()
	{
		m_props.remove("width");
	}

	/** Writes the cell: its td with the properties as attributes, and the content. */
	public void print(IMSession is) throws IOException, IMException
	{
		StringBuilder sb = new StringBuilder("<td");
		for (String sName : m_props.stringPropertyNames())
		{
			String sValue = m_props.getProperty(sName);
			sb.append(" " + sName + (sValue.length() == 0 ? "" : "=\"" + Helper.htmlEncode(sValue) + "\""));
		}
		is.out.println(sb + ">");
		printContent(is);
		is.out.println("</td>");
	}

	public abstract void printContent(IMSession is) throws IOException, IMException;
}
