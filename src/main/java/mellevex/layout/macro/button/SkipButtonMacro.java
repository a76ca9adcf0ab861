package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that leaves the record unsaved and opens the next one of the list. */
public class SkipButtonMacro extends ButtonMacro
{
	public SkipButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Skip";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return true;
	}
}
