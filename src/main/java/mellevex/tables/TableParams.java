package mellevex.tables;

import mellevex.imsession.IMEnvBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What a table shows: the fields (IDs, in column order), the filters (field ID -> value), the
 * sorts (field ID, "-" in front for descending, most significant first) and the page (from 1)
 * of pageSize rows; a page size of 0 shows every row.
 */
public class TableParams
{
	private static final int DEFAULT_PAGESIZE = 20;

	private String[] m_afields = new String[0];
	protected Properties m_filters = new Properties();
	private String[] m_asorts = new String[0];
	private int m_ipageSize = DEFAULT_PAGESIZE;
	private int m_ipage = 1;
	private int m_irowCount = -1;

	public TableParams()
	{
	}

	/**
	 * The default fields of a page: the setting FIELDS.<page> (field IDs separated by commas),
	 * else the fallback.
	 */
	public static String[] getDefaultFields(String sPage, String[] asFallback)
	{
		String s = IMEnvBase.getEnv("FIELDS." + sPage);
		if (s == null || s.trim().length() == 0)
			return asFallback;
		return split(s);
	}

	/** The non-empty items of a comma-separated list, trimmed. */
	protected static String[] split(String s)
	{
		List<String> l = new ArrayList<String>();
		if (s != null)
			for (String sItem : s.split(","))
				if (sItem.trim().length() > 0)
					l.add(sItem.trim());
		return l.toArray(new String[0]);
	}

	public String[] getFields()
	{
		return m_afields;
	}

	public void setFields(String[] afields)
	{
		m_afields = afields == null ? new String[0] : afields;
	}

	/** The filters in use: those with a non-empty value. */
	public Properties getFilters()
	{
		Properties p = new Properties();
		for (String sName : m_filters.stringPropertyNames())
			if (m_filters.getProperty(sName).length() > 0)
				p.setProperty(sName, m_filters.getProperty(sName));
		return p;
	}

	public void setFilters(Properties filters)
	{
		m_filters = new Properties();
		if (filters != null)
			m_filters.putAll(filters);
	}

	public String[] getSorts()
	{
		return m_asorts;
	}

	public void setSorts(String[] asorts)
	{
		m_asorts = asorts == null ? new String[0] : asorts;
	}

	public int getPageSize()
	{
		return m_ipageSize;
	}

	public void setPageSize(int iPageSize)
	{
		m_ipageSize = iPageSize;
	}

	public int getPage()
	{
		return m_ipage;
	}

	public void setPage(int iPage)
	{
		m_ipage = Math.max(1, iPage);
	}

	/** The number of rows matching the filters, -1 until the table has counted them. */
	public int getRowCount()
	{
		return m_irowCount;
	}

	public void setRowCount(int iRowCount)
	{
		m_irowCount = iRowCount;
	}

	/** The number of pages, at least 1. */
	public int getPageCount()
	{
		return m_ipageSize <= 0 || m_irowCount <= 0 ? 1 : (m_irowCount + m_ipageSize - 1) / m_ipageSize;
	}
}
