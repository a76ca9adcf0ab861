/*
 * Renders the present date and time as escaped text in the pattern of the "format" property, read
 * through DateTimeLabelMacro.getFormat, which both checkProperties and getHtml call.
 */
package mellevex.layout.macro.label;

import java.util.Date;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

/** The present date and time in the "format" (as DateTimeLabelMacro's). */
public class CurrentDTLabelMacro extends Macro
{
	public CurrentDTLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		// The format is built here only to check it, so a bad pattern fails when the layout's
		// properties are checked.
		DateTimeLabelMacro.getFormat(this);
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		try
		{
			// A new format is built on each call; if the pattern fails here, the error is shown in
			// the page instead.
			return Helper.htmlEncode(DateTimeLabelMacro.getFormat(this).format(new Date()));
		}
		catch (IMException e)
		{
			return errorHtml(e.getMessage());
		}
	}
}
