package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * Stands where a macro tag could not be turned into a macro. It keeps the message it was made
 * with as its error and shows it in every mode.
 */
public class MacroError extends Macro
{
	private final String m_smessage;

	public MacroError(LayoutPart parent, String smessage)
	{
		super(parent);
		m_smessage = smessage;
		m_serror = smessage;
	}

	/** Always fails with the message, so setProperties keeps it as the error. */
	public void checkProperties() throws IMException
	{
		throw new IMException(m_smessage);
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		return errorHtml(m_smessage);
	}

	/** The inherited clone needs a constructor taking only the parent; this one keeps the message. */
	public LayoutPart clone(LayoutPart parent)
	{
		MacroError retval = new MacroError(parent, m_smessage);
		retval.m_properties.putAll(m_properties);
		return retval;
	}
}
