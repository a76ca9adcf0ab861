package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that takes a finished record back to editing. */
public class UnfinalButtonMacro extends ButtonMacro
{
	public UnfinalButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Unfinal";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return !EDITING.equals(mode);
	}
}
