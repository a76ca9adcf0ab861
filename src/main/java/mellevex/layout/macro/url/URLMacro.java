package mellevex.layout.macro.url;

import java.util.List;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * Base of the links to a page for the current record. The link text is the "text" property (a
 * message key or text), else the message LINK_ + the subtype in capitals; "target" names the
 * window, else the macro's own one. While the record is being created, or lacks the values the
 * link needs, the text is shown without a link.
 */
public abstract class URLMacro extends Macro
{
	private final String m_starget;

	/** A link opening in the window starget when "target" names none (null: the page's own). */
	protected URLMacro(LayoutPart parent, String starget)
	{
		super(parent);
		m_starget = starget;
	}

	public void checkProperties() throws IMException
	{
		String slayout = getProperty("layout");
		if (slayout != null && LayoutDescriptor.getLD4LayoutType(slayout) == null)
			throw new IMException("Unknown layout type \"" + slayout + "\" in " + getClass().getSimpleName() + "!");
	}

	/** The link for the current record; null when there is none. */
	protected abstract String getURL(LayoutDataSource ds);

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		String stext = Helper.htmlEncode(LocalizedMessage.getSimpleMessage(m_properties.getProperty("text", "LINK_" + getProperty(SUBTYPE).toUpperCase())));
		String surl = CREATE.equalsStrict(mode) ? null : getURL(ds);
		if (surl == null)
			return "<span class=\"noLink\">" + stext + "</span>";
		String starget = m_properties.getProperty("target", m_starget);
		return "<a href=\"" + Helper.htmlEncode(surl) + "\"" + (starget == null ? "" : " target=\"" + Helper.htmlEncode(starget) + "\"") + ">" + stext + "</a>";
	}

	/** The value of a field in the current record; null when it is empty. */
	protected String value(LayoutDataSource ds, String stable, String sfieldID)
	{
		String s = ds.getValue(new FieldPointer(stable, sfieldID));
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * "&" + prefix + field=value for the fields, each value read from the current record's table
	 * stable; null when one has no value.
	 */
	protected String query(LayoutDataSource ds, String stable, List<FieldPointer> fields, String sprefix)
	{
		StringBuilder sb = new StringBuilder();
		for (FieldPointer fp : fields)
		{
			String s = value(ds, stable, fp.m_sfieldID);
			if (s == null)
				return null;
			sb.append("&").append(sprefix).append(fp.m_sfieldID).append("=").append(Helper.URLEncode(s));
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** The table of the current record: the data source's main table ("table" property when given). */
	protected String getTable(LayoutDataSource ds)
	{
		if (getProperty("table") != null)
			return getProperty("table");
		return ds instanceof DBLayoutDataSource ? ((DBLayoutDataSource)ds).getMainTable() : null;
	}

	/** The default data source of a layout type; null for an unknown one. */
	protected static DBLayoutDataSource getLayoutDS(String slayout)
	{
		return slayout == null ? null : DBLayoutFactory.getDefaultDBLDS(null, slayout);
	}
}
