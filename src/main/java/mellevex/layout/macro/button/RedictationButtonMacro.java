package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that reopens a finished record for a new dictation. */
public class RedictationButtonMacro extends ButtonMacro
{
	public RedictationButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Redictation";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return !EDITING.equals(mode);
	}
}
