package mellevex.types.enumeration;

import mellevex.util.Helper;
import mellevex.util.OperLogEntry;

/**
 * Levels (targets) of the operation log entries, as the syslog lines name them.
 */
public class IMTypeTLVL extends IMTypeEnum
{
	public String[] enumValues()
	{
		OperLogEntry.LEVEL[] levels = OperLogEntry.LEVEL.values();
		String[] as = new String[levels.length];
		for (int i = 0; i < levels.length; i++)
			as[i] = levels[i].getName();
		return Helper.sortCaseInSensitive(as);
	}
}
