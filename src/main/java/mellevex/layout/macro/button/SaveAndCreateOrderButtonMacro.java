package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens a new order for it. */
public class SaveAndCreateOrderButtonMacro extends ButtonMacro
{
	public SaveAndCreateOrderButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndCreateOrder", EDITING, false);
	}
}
