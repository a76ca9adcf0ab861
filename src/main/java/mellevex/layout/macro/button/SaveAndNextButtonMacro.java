package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens the next one of the list. */
public class SaveAndNextButtonMacro extends ButtonMacro
{
	public SaveAndNextButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndNext", EDITING, false);
	}
}
