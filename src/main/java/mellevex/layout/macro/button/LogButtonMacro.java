package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that shows the operation log of the stored record. */
public class LogButtonMacro extends ButtonMacro
{
	public LogButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Log";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return hasStoredRecord(ds);
	}
}
