package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens the previous one of the list. */
public class SaveAndPrevButtonMacro extends ButtonMacro
{
	public SaveAndPrevButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndPrev", EDITING, false);
	}
}
