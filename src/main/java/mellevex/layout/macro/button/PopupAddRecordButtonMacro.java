package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.FormInputMacro;

/** A button opening the page named by "page" in a popup window to add a new record there. */
public class PopupAddRecordButtonMacro extends ButtonMacro
{
	public PopupAddRecordButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		getRequiredProperty("page");
	}

	protected String getHref(LayoutDataSource ds)
	{
		String spage = getProperty("page");
		return "javascript:window.open('" + FormInputMacro.js(spage + (spage.indexOf('?') < 0 ? "?" : "&") + "cOp=New")
			+ "', 'popupAddRecord', 'width=800,height=600,resizable=yes,scrollbars=yes');";
	}
}
