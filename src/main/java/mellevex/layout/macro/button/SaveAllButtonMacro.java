package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and every record opened with it. */
public class SaveAllButtonMacro extends ButtonMacro
{
	public SaveAllButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAll", EDITING, false);
	}
}
