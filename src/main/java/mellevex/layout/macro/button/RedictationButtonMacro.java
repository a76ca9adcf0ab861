package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that reopens a finished record for a new dictation. */
public class RedictationButtonMacro extends ButtonMacro
{
	public RedictationButtonMacro(LayoutPart parent)
	{
		super(parent, "Redictation", VIEWING, false);
	}
}
