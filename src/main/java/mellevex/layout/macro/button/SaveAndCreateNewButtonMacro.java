package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens an empty new one. */
public class SaveAndCreateNewButtonMacro extends ButtonMacro
{
	public SaveAndCreateNewButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndCreateNew", EDITING, false);
	}
}
