package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that shows the operation log of the stored record. */
public class LogButtonMacro extends ButtonMacro
{
	public LogButtonMacro(LayoutPart parent)
	{
		super(parent, "Log", null, true);
	}
}
