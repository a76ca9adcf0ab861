package mellevex.http.tabs;

/**
 * Stand-in for the licence server: no licence can be had here, so every check refuses.
 */
public class TabBean
{
	public static boolean hasLicense(int iFeature)
	{
		return false;
	}

	public static boolean hasSchedulerLicense()
	{
		return false;
	}
}
