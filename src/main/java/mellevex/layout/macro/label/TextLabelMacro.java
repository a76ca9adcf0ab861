package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/** The "text": the message it names when it is a message key, else the text itself. */
public class TextLabelMacro extends Macro
{
	public TextLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		getRequiredProperty("text");
	}

	protected String getText()
	{
		return LocalizedMessage.getSimpleMessage(getProperty("text"));
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		return Helper.htmlEncode(getText());
	}
}
