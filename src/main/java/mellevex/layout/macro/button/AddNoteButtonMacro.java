package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that adds a note to the record. */
public class AddNoteButtonMacro extends ButtonMacro
{
	public AddNoteButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "AddNote";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return true;
	}
}
