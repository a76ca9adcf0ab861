package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that leaves the form without saving, after a confirmation. */
public class CancelButtonMacro extends ButtonMacro
{
	public CancelButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getLabelKey()
	{
		return "BUTTON_CANCEL";
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + confirmed("CONFIRM_CANCEL", "location.href='" + js(getBackHref()) + "';");
	}
}
