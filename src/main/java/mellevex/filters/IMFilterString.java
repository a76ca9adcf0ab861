package mellevex.filters;

import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;

/**
 * A column filter as the filter cells keep it: "(include)(exclude)(options)", where a text without
 * parentheses is the include part alone and missing groups are empty; the default "()()()" is not
 * in use. Include and exclude are what IMType.isMatching takes (comma-separated alternatives with
 * '*' and '?' wildcards), e.g. "(open,del*)(delete)()"; date fields hold a range "from-to" or
 * "from+to" in the include part.
 */
public class IMFilterString
{
	public String m_sinclude = "";
	public String m_sexclude = "";

	public IMFilterString()
	{
	}

	/** Splits the filter into its groups; unbalanced parentheses or a fourth group throw. */
	public void parseFilterString(String sFilter) throws IMException
	{
		m_sinclude = m_sexclude = "";
		if (sFilter == null)
			return;
		String s = sFilter.trim();
		if (!s.startsWith("("))
		{
			m_sinclude = s;
			return;
		}
		List<String> groups = new ArrayList<String>();
		int i = 0;
		while (i < s.length())
		{
			int iEnd = s.indexOf(')', i);
			if (s.charAt(i) != '(' || iEnd == -1 || s.substring(i + 1, iEnd).indexOf('(') != -1)
				throw new IMException("Malformed filter: " + sFilter);
			groups.add(s.substring(i + 1, iEnd).trim());
			i = iEnd + 1;
		}
		if (groups.size() > 3)
			throw new IMException("Malformed filter: " + sFilter);
		m_sinclude = groups.get(0);
		m_sexclude = groups.size() > 1 ? groups.get(1) : "";
	}

	public boolean isInUse()
	{
		return m_sinclude.length() > 0 || m_sexclude.length() > 0;
	}
}
