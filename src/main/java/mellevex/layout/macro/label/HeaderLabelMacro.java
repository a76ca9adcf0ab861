/*
 * Renders the "text" property's message or text as an escaped HTML heading whose level comes from
 * "level"; checkProperties adds the level check to TextLabelMacro's.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/** The "text" (as TextLabelMacro's) as a heading of "level" 1 to 6 (3 by default). */
public class HeaderLabelMacro extends TextLabelMacro
{
	public HeaderLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		super.checkProperties();
		// Exactly one digit 1 to 6 passes, so "0", "7" or "03" fail; an absent level is allowed
		// and becomes 3.
		if (getProperty("level") != null && !getProperty("level").matches("[1-6]"))
			throw new IMException("Property \"level\" of HeaderLabelMacro must be 1 to 6, not \"" + getProperty("level") + "\"!");
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		// Level "2" yields <h2 class="layoutHeader">…</h2>; the level goes unescaped because
		// checkProperties has limited it to one digit.
		String h = "h" + m_properties.getProperty("level", "3");
		return "<" + h + " class=\"layoutHeader\">" + Helper.htmlEncode(getText()) + "</" + h + ">";
	}
}
