package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * The params of a user's list page: the page's defaults, then the saved list the request names
 * (or the user's, group's or system's default list), then the request: cFields (field IDs,
 * several values or separated by commas), qf_&lt;field&gt; filters, cSort_&lt;n&gt; sorts from 1,
 * cPage and cPageSize. A saved list keeps the same names.
 */
public class WorklistTableParams extends TableParams
{
	private static final int MAX_SORTS = 9;

	private String m_suser;
	private boolean m_badmin;

	public WorklistTableParams(IMSession is, String suser, boolean badmin, boolean bviewer)
	{
		m_suser = suser;
		m_badmin = badmin;
	}

	public String getUser()
	{
		return m_suser;
	}

	public boolean isAdmin()
	{
		return m_badmin;
	}

	public void setDefaults(String spage, IMSession is)
	{
		setFields(getDefaultFields(spage, getFields()));
		ListDescriptor ld = is.imRequest.getListDescriptor();
		if (ld != null && ld.getFileName() != null)
		{
			IMProperties saved = new IMProperties();
			saved.recRead(ld.getFileName());
			apply(saved);
		}
		Properties request = new Properties();
		for (Enumeration e = is.imRequest.getParameterNames(); e.hasMoreElements();)
		{
			String sName = (String) e.nextElement();
			String[] as = is.imRequest.getVals(sName);
			if (as != null && as.length > 0)
				request.setProperty(sName, String.join(",", as));
		}
		apply(request);
	}

	/** Takes the values the properties give; a qf_ value that is empty clears that filter. */
	private void apply(Properties p)
	{
		if (p.getProperty("cFields") != null && split(p.getProperty("cFields")).length > 0)
			setFields(split(p.getProperty("cFields")));
		for (String sName : p.stringPropertyNames())
			if (sName.startsWith("qf_"))
				m_filters.setProperty(sName.substring(3), p.getProperty(sName).trim());
		List<String> sorts = new ArrayList<String>();
		boolean bSorts = false;
		for (int i = 1; i <= MAX_SORTS; i++)
		{
			String s = p.getProperty("cSort_" + i);
			bSorts |= s != null;
			if (s != null && s.length() > 0 && !sorts.contains(s))
				sorts.add(s);
		}
		if (bSorts)
			setSorts(sorts.toArray(new String[0]));
		try
		{
			if (p.getProperty("cPageSize") != null)
				setPageSize(Integer.parseInt(p.getProperty("cPageSize").trim()));
			if (p.getProperty("cPage") != null)
				setPage(Integer.parseInt(p.getProperty("cPage").trim()));
		}
		catch (NumberFormatException e)
		{
		}
	}

	/** The params as a saved list keeps them. */
	public IMProperties toProperties()
	{
		IMProperties p = new IMProperties();
		p.setProperty("cFields", String.join(",", getFields()));
		Properties filters = getFilters();
		for (String sName : filters.stringPropertyNames())
			p.setProperty("qf_" + sName, filters.getProperty(sName));
		for (int i = 0; i < getSorts().length; i++)
			p.setProperty("cSort_" + (i + 1), getSorts()[i]);
		p.setProperty("cPageSize", "" + getPageSize());
		return p;
	}
}
