package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that saves the record and opens its scheduling. */
public class SaveAndScheduleButtonMacro extends ButtonMacro
{
	public SaveAndScheduleButtonMacro(LayoutPart parent)
	{
		super(parent, "SaveAndSchedule", EDITING, false);
	}
}
