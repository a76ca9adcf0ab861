package mellevex.types.string;

import mellevex.exception.IMException;
import mellevex.types.IMType;

import javax.servlet.http.HttpServletRequest;

/**
 * Plain text fields.
 */
public class IMTypeString extends IMType
{
	/**
	 * @return the entered text without leading and trailing blanks; null if the form sent none
	 */
	public String convertNewValue(HttpServletRequest request, String field) throws IMException
	{
		String s = super.convertNewValue(request, field);
		return s == null ? null : s.trim();
	}
}
