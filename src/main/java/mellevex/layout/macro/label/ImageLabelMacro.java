/*
 * Renders an img tag from the "src", "alt", "width" and "height" properties, each escaped; only
 * "src" is required.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/** The image at "src", with the optional "alt" text (a message key or text), "width" and "height". */
public class ImageLabelMacro extends Macro
{
	public ImageLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		getRequiredProperty("src");
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		// alt is always written, empty when the property is absent; a given alt is first looked up
		// as a message.
		StringBuilder sb = new StringBuilder("<img src=\"" + Helper.htmlEncode(getProperty("src")) + "\" alt=\""
			+ Helper.htmlEncode(getProperty("alt") == null ? "" : LocalizedMessage.getSimpleMessage(getProperty("alt"))) + "\"");
		// width and height are added only when set, in that order; width "40" alone gives <img
		// src="…" alt="" width="40">.
		for (String sname : new String[] { "width", "height" })
			if (getProperty(sname) != null)
				sb.append(" ").append(sname).append("=\"").append(Helper.htmlEncode(getProperty(sname))).append("\"");
		return sb.append(">").toString();
	}
}
