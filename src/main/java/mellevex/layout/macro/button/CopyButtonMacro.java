package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that copies the stored record. */
public class CopyButtonMacro extends ButtonMacro
{
	public CopyButtonMacro(LayoutPart parent)
	{
		super(parent, "Copy", EDITING, true);
	}
}
