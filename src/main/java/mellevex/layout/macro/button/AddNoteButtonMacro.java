package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that adds a note to the record. */
public class AddNoteButtonMacro extends ButtonMacro
{
	public AddNoteButtonMacro(LayoutPart parent)
	{
		super(parent, "AddNote", null, false);
	}
}
