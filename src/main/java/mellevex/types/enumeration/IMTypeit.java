/*
 * Enumerates the two ICD code versions and builds their input either as a select field or, in
 * script mode, as script that picks the matching option.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Enumeration of ICD code versions
 */
public final class IMTypeit extends IMTypeEnum {
	public static final String[] values = new String[] {"ICD9", "ICD10"};

	public String[] enumValues() {
		return values;
	}

	public String inputField(String field, String value,
			Properties linkProp, IMBaseFieldManager fieldMngr,
			boolean bInputJS, IMSession session) throws IOException {
		// Script mode emits code for a form variable f that marks the option equal to value as
		// selected, then assigns the escaped value to the qe_<field> element.
		if (bInputJS) {
			StringBuilder ret = new StringBuilder();
			ret
					.append("for (i = 0 ; i < f.qe_").append(field).append(
							".options.length; i++)\n")
					.append("{\n").append("  if (f.qe_").append(field)
					.append(".options[i].value == \"").append(value).append(
							"\")\n").append("    f.qe_").append(field).append(
							".options[i].selected = true;\n").append("}\n")
					.append("f.qe_").append(field).append(".value='")
					.append(jsConvert(value)).append("';\n");
			return ret.toString();
		}

		// With EmptyInit the select is written without the preceding old-value input.
		if (linkProp != null && linkProp.containsKey("EmptyInit"))
			return inputSelect(field, value, values, linkProp, false, false)
					.toString();

		StringBuffer sb = new StringBuffer(inputOldValue(field, value, false));
		sb.append(inputSelect(field, value, values, linkProp, false, false));

		return sb.toString();
	}

	public String selectField(String field, String value, String table_value,
			IMBaseFieldManager fieldMngr) throws IOException {
		// No selection control is offered for this type; a non-breaking space fills the cell.
		return "&nbsp;";
	}

	public String convertNewValue(HttpServletRequest request, String field)
			throws IMException {
		// Reads qe_<field>, the same element name that script mode addresses.
		return request.getParameter("qe_" + field);
	}
}
