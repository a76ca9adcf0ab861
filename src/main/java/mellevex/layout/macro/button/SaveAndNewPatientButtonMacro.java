package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens a new patient. */
public class SaveAndNewPatientButtonMacro extends ButtonMacro
{
	public SaveAndNewPatientButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndNewPatient", EDITING, false);
	}
}
