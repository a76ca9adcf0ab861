package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that returns to the page the form was opened from (cBack). */
public class BackButtonMacro extends ButtonMacro
{
	public BackButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getLabelKey()
	{
		return "BUTTON_BACK";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return true;
	}

	protected String getHref(LayoutDataSource ds)
	{
		return getBackHref();
	}
}
