package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that prints the page. */
public class PrintButtonMacro extends ButtonMacro
{
	public PrintButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getLabelKey()
	{
		return "BUTTON_PRINT";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return true;
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:window.print();";
	}
}
