package mellevex.exception;

/** An error shown to the user with a title and the page to go back to. */
public class IMGeneralException extends IMException
{
	public final String m_sbackUrl;
	public final String m_stitle;
	public final Throwable m_cause;

	public IMGeneralException(String sMessage, String sBackUrl, String sTitle, Throwable cause)
	{
		super(sMessage);
		m_sbackUrl = sBackUrl;
		m_stitle = sTitle;
		m_cause = cause;
	}
}
