package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens the upload for it. */
public class SaveAndUploadButtonMacro extends ButtonMacro
{
	public SaveAndUploadButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndUpload", EDITING, false);
	}
}
