package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that uploads files to the record. */
public class UploadButtonMacro extends ButtonMacro
{
	public UploadButtonMacro(LayoutPart parent)
	{
		super(parent, "Upload", null, false);
	}
}
