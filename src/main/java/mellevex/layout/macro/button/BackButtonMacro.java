package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that returns to the page the form was opened from (cBack). */
public class BackButtonMacro extends ButtonMacro
{
	public BackButtonMacro(LayoutPart parent)
	{
		super(parent, null, null, false);
	}

	protected String getHref(LayoutDataSource ds)
	{
		return getBackHref();
	}
}
