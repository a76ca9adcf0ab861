package mellevex.exception;

/** The request context (entry file) is gone; m_surl is the page that asked for it. */
public class IMContextException extends IMException
{
	public final String m_surl;

	public IMContextException(String sMessage, String sUrl)
	{
		super(sMessage);
		m_surl = sUrl;
	}
}
