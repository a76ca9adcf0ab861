/*
 * Checked exception carrying only a message; the context, general and user-admin exceptions extend
 * it.
 */
package mellevex.exception;

public class IMException extends Exception
{
	public IMException(String sMessage)
	{
		super(sMessage);
	}
}
