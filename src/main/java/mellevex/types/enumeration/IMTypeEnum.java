package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Fields taking one of a list of values.
 */
public abstract class IMTypeEnum extends IMType
{
	/**
	 * @return the values the field may take
	 */
	public abstract String[] enumValues();

	public String inputField(String field, String value, Properties linkProp, IMBaseFieldManager fieldMngr,
		boolean bInputJS, IMSession session) throws IOException
	{
		if (bInputJS)
			return super.inputField(field, value, linkProp, fieldMngr, true, session);
		return inputOldValue(field, value, false) + inputSelect(field, value, enumValues(), linkProp, false, false);
	}

	/**
	 * The value the form was filled with, sent back as qo_&lt;field&gt; to tell a change.
	 * @param bInputJS give the JavaScript setting it (f is the form) instead of the hidden input
	 */
	public String inputOldValue(String field, String value, boolean bInputJS)
	{
		if (bInputJS)
			return "f.qo_" + field + ".value='" + jsConvert(value) + "';\n";
		return "<input type=\"hidden\" name=\"qo_" + field + "\" value=\"" + Helper.htmlEncode(value) + "\">\n";
	}

	/**
	 * The select of the values, value selected; with the link property EmptyInit an empty option
	 * is selected instead.
	 * @param bEmpty add an empty option (no value)
	 * @param bMultiple allow several values; value holds them comma-separated
	 */
	public String inputSelect(String field, String value, String[] values, Properties linkProp, boolean bEmpty,
		boolean bMultiple)
	{
		boolean bEmptyInit = linkProp != null && linkProp.containsKey("EmptyInit");
		List<String> lSelected = value == null || bEmptyInit ? Collections.<String>emptyList()
			: bMultiple ? Arrays.asList(value.split(",")) : Arrays.asList(value);
		StringBuilder sb = new StringBuilder("<select name=\"qe_" + field + "\" id=\"" + field + "\"" + (bMultiple ? " multiple" : "") + ">\n");
		if (bEmpty || bEmptyInit)
			sb.append("  <option value=\"\"" + (bEmptyInit ? " selected" : "") + ">&nbsp;</option>\n");
		for (String s : values)
			sb.append("  <option value=\"" + Helper.htmlEncode(s) + "\"" + (lSelected.contains(s) ? " selected" : "") + ">"
				+ Helper.htmlEncode(displayText(s), true) + "</option>\n");
		sb.append("</select>\n");
		return sb.toString();
	}
}
