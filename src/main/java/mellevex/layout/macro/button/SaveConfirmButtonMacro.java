package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that saves the record after a confirmation. */
public class SaveConfirmButtonMacro extends ButtonMacro
{
	public SaveConfirmButtonMacro(LayoutPart parent)
	{
		super(parent, "Save", EDITING, false);
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + confirmed("CONFIRM_SAVE", submit(ds, getOperation()));
	}
}
