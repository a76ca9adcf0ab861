package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that starts the dictation for the record. */
public class DictationButtonMacro extends ButtonMacro
{
	public DictationButtonMacro(LayoutPart parent)
	{
		super(parent, "Dictation", EDITING, false);
	}
}
