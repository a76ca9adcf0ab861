package mellevex.dotcom;

/** A device of the site as the dotcom configuration describes it. */
public class DotcomDevice
{
	private final String m_sparent;
	private final boolean m_bnoObjectTable;

	DotcomDevice(String sparent, boolean bnoObjectTable)
	{
		m_sparent = sparent == null || sparent.trim().length() == 0 ? null : sparent.trim();
		m_bnoObjectTable = bnoObjectTable;
	}

	/** the parent's device ID, null for a device without a parent */
	public String getParent()
	{
		return m_sparent;
	}

	/** true when this device keeps no object table (studies only) */
	public boolean isNoObjectTable()
	{
		return m_bnoObjectTable;
	}
}
