package mellevex.imsession;

import java.io.InputStream;
import java.util.Properties;

/**
 * The site's settings, read from mellevex.properties on the class path. A system property
 * "mellevex.NAME" overrides the setting NAME, so a run or a test can point it at this machine.
 */
public class IMEnvBase
{
	private static Properties s_settings;

	public static String getEnv(String sName)
	{
		String sValue = System.getProperty("mellevex." + sName);
		if (sValue != null)
			return sValue;
		return getSettings().getProperty(sName);
	}

	private static synchronized Properties getSettings()
	{
		if (s_settings == null)
		{
			Properties p = new Properties();
			try (InputStream in = IMEnvBase.class.getResourceAsStream("/mellevex.properties"))
			{
				p.load(in);
			}
			catch (Exception e)
			{
				throw new RuntimeException("mellevex.properties can't be read: " + e);
			}
			s_settings = p;
		}
		return s_settings;
	}
}
