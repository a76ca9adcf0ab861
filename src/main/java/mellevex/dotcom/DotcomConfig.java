package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

/**
 * The site's device configuration. This machine is the only device of the site; its ID, its
 * parent (none when empty) and its flags come from the settings (DOTCOM_ID, DOTCOM_PARENT,
 * DOTCOM_PARENT_DBONLY, DOTCOM_NOOBJECTTABLE).
 */
public class DotcomConfig
{
	/** This device, or an IMException when the settings name no device ID. */
	public static DotcomDevice selfDevice() throws IMException
	{
		String sid = selfId();
		if (sid == null)
			throw new IMException("Dotcom configuration: DOTCOM_ID is not set");
		return new DotcomDevice(IMEnvBase.getEnv("DOTCOM_PARENT"), isTrue("DOTCOM_NOOBJECTTABLE"));
	}

	public static String selfId()
	{
		String sid = IMEnvBase.getEnv("DOTCOM_ID");
		return sid == null || sid.trim().length() == 0 ? null : sid.trim();
	}

	/** true when this device has a parent that keeps only the database, no objects */
	public static boolean isParentDbOnly()
	{
		String sparent = IMEnvBase.getEnv("DOTCOM_PARENT");
		return sparent != null && sparent.trim().length() > 0 && isTrue("DOTCOM_PARENT_DBONLY");
	}

	private static boolean isTrue(String sname)
	{
		return "true".equalsIgnoreCase(IMEnvBase.getEnv(sname));
	}
}
