package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that leaves the record unsaved and opens the next one of the list. */
public class SkipButtonMacro extends ButtonMacro
{
	public SkipButtonMacro(LayoutPart parent)
	{
		super(parent, "Skip", null, false);
	}
}
