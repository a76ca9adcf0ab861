package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and starts scanning documents for it. */
public class SaveAndScanButtonMacro extends ButtonMacro
{
	public SaveAndScanButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndScan", EDITING, false);
	}
}
