package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts file names that start with (PREFIX), end with (SUFFIX) or else contain the pattern. */
public class FilterNames implements FilenameFilter
{
	public static final int PREFIX = 1;
	public static final int SUFFIX = 2;

	private final String m_spattern;
	private final int m_imode;

	public FilterNames(String sPattern, int iMode)
	{
		m_spattern = sPattern;
		m_imode = iMode;
	}

	public boolean accept(File dir, String sName)
	{
		if (m_imode == PREFIX)
			return sName.startsWith(m_spattern);
		if (m_imode == SUFFIX)
			return sName.endsWith(m_spattern);
		return sName.contains(m_spattern);
	}
}
