/*
 * Shown in every mode and submitting no operation; instead of submitting the form, its link opens
 * the browser's print dialog.
 */
package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that prints the page. */
public class PrintButtonMacro extends ButtonMacro
{
	public PrintButtonMacro(LayoutPart parent)
	{
		super(parent, null, null, false);
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:window.print();";
	}
}
