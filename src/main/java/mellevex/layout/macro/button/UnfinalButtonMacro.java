package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that takes a finished record back to editing. */
public class UnfinalButtonMacro extends ButtonMacro
{
	public UnfinalButtonMacro(LayoutPart parent)
	{
		super(parent, "Unfinal", VIEWING, false);
	}
}
