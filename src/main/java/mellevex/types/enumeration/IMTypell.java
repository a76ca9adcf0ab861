/*
 * Builds, once at class load, the sorted list of level names that this enumeration offers.
 */
package mellevex.types.enumeration;

import mellevex.http.tabs.TabBean;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;

public final class IMTypell extends IMTypeEnum
{
	/**
	  * all OperLog's SchLevel's
	  */
	public final static String[] SCHLEVELS = {"Device", "Facility", "ICD Code", 
																"Insurance Provider", "Order", "Patient",
					   							"Procedure", "Referring Physician"};

	/**
	  * all possible values for level field from OperLogEntry.LEVEL + SCHLEVELS
	  */
	static String[] m_allLevels = null;

	static {
		OperLogEntry.LEVEL[] levels = OperLogEntry.LEVEL.values();
		int iPos = 0;
		// Without this license only log levels are offered; with it the SCHLEVELS names follow
		// them. OBJECT and SERIES are dropped, hence the -2: for example, 7 levels give 7+8-2=13
		// slots, and SCHLEVELS start at index 5, right after the 5 kept levels.
		if (TabBean.hasLicense(32))
		{
			m_allLevels = new String[levels.length + SCHLEVELS.length - 2];
			for (int i = 0; i < levels.length; ++i)
				if (!OperLogEntry.LEVEL.OBJECT.equals(levels[i]) && !OperLogEntry.LEVEL.SERIES.equals(levels[i]))
					m_allLevels[iPos++] = levels[i].getName();
			for (int i = 0; i < SCHLEVELS.length; ++i)
				m_allLevels[levels.length + i - 2] = SCHLEVELS[i];
		}
		else
		{
			m_allLevels = new String[levels.length - 2];
			for (int i = 0; i < levels.length; ++i)
				if (!OperLogEntry.LEVEL.OBJECT.equals(levels[i]) && !OperLogEntry.LEVEL.SERIES.equals(levels[i]))
					m_allLevels[iPos++] = levels[i].getName();
		}
		// Sorting ignores case, so the final order does not depend on which branch filled the
		// array.
		m_allLevels = Helper.sortCaseInSensitive(m_allLevels);
	}

	/**
	  * @return all values for enumerated type from list LEVEL
	  */
	public String[] enumValues() {
		return m_allLevels;
	}

}
