package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens a new one holding its values. */
public class SaveAndCreateCloneButtonMacro extends ButtonMacro
{
	public SaveAndCreateCloneButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndCreateClone", EDITING, false);
	}
}
