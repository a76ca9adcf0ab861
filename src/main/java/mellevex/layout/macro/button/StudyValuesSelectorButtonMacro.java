package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that opens the selection of values taken from the study. */
public class StudyValuesSelectorButtonMacro extends ButtonMacro
{
	public StudyValuesSelectorButtonMacro(LayoutPart parent)
	{
		super(parent, "StudyValuesSelect", EDITING, false);
	}
}
