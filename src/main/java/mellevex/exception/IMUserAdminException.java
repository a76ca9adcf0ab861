/*
 * IMException subclass with only a message, so handlers catching IMException catch it too.
 */
package mellevex.exception;

public class IMUserAdminException extends IMException
{
	public IMUserAdminException(String sMessage)
	{
		super(sMessage);
	}
}
