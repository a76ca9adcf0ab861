/*
 * Handles a password-like string field type: it renders a masked input that never carries the
 * current value, turns empty submissions into null after the superclass conversion, and shows
 * nothing in any display method.
 */
package mellevex.types.string;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeLDSP extends IMTypeString
{
	public String inputField(String name, String defValue, Properties fieldProperties, IMBaseFieldManager fullFieldDef, boolean searchingMode, IMSession imSession)
			throws IOException {
		int size = 64;

		// Both size and maxlength are 64, and the value attribute is always empty, so defValue
		// never reaches the page.
		return "<input name=\"qe_" + name + "\" id=\"" + name + "\" value=\"\" size=\"" + size + "\" maxlength=\"" + size + "\" type=\"password\">";
	}

	@Override
	public String convertNewValue(HttpServletRequest request, String newValue) throws IMException 
	{
		// The superclass conversion runs first, so input that it reduces to an empty string also
		// becomes null.
		newValue = super.convertNewValue(request, newValue);
	
		//if value is empty -> not send it 
		if ("".equals(newValue))
		{
			newValue = null;
		}

		return newValue;
	}

	/**
	 * Returns an empty string whatever the value, like both display methods below.
	 */
	public String displayProcessable(String value) 
	{
		return "";
	}

	public String displayFieldText(String name, String value, Result results, Properties fieldProperties) 
	{
		return "";
	}

	public String displayField(String name, String value, Result results, Properties fieldProperties, IMSession imSession) 
	{
		return "";
	}
}
