package mellevex.layout;

/**
 * A mode a layout is rendered in. Modes form a tree: CREATE is a sub-mode of EDITING, so a part
 * that accepts input while EDITING also does so while CREATING a record.
 */
public class OperatingMode
{
	private final String m_sname;
	private final OperatingMode m_parent;

	OperatingMode(String sname, OperatingMode parent)
	{
		m_sname = sname;
		m_parent = parent;
	}

	/**
	 * True for this mode and every sub-mode of it: EDITING.equals(CREATE) holds,
	 * CREATE.equals(EDITING) does not.
	 */
	public boolean equals(Object o)
	{
		for (OperatingMode mode = o instanceof OperatingMode ? (OperatingMode)o : null; mode != null; mode = mode.m_parent)
			if (mode == this)
				return true;
		return false;
	}

	/** True only for this very mode. */
	public boolean equalsStrict(OperatingMode mode)
	{
		return mode == this;
	}

	/** The top mode's hash, so that a mode and its sub-modes hash alike. */
	public int hashCode()
	{
		return m_parent == null ? m_sname.hashCode() : m_parent.hashCode();
	}

	public String toString()
	{
		return m_sname;
	}
}
