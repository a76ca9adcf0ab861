package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that retrieves the record's images from the archive. */
public class RetrieveButtonMacro extends ButtonMacro
{
	public RetrieveButtonMacro(LayoutPart parent)
	{
		super(parent, "Retrieve", VIEWING, false);
	}
}
