package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that approves the record. */
public class ApproveButtonMacro extends ButtonMacro
{
	public ApproveButtonMacro(LayoutPart parent)
	{
		super(parent, "Approve", EDITING, false);
	}
}
