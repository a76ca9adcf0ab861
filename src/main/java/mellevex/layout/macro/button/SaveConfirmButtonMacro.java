package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that saves the record after a confirmation. */
public class SaveConfirmButtonMacro extends ButtonMacro
{
	public SaveConfirmButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Save";
	}

	protected String getLabelKey()
	{
		return "BUTTON_SAVECONFIRM";
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + confirmed("CONFIRM_SAVE", submit(ds, getOperation()));
	}
}
