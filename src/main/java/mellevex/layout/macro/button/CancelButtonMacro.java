package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.FormInputMacro;

/** A button that leaves the form without saving, after a confirmation. */
public class CancelButtonMacro extends ButtonMacro
{
	public CancelButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + confirmed("CONFIRM_CANCEL", "location.href='" + FormInputMacro.js(getBackHref()) + "';");
	}
}
