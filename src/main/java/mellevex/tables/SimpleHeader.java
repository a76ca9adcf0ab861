package mellevex.tables;

/** A column header showing fixed HTML. */
public class SimpleHeader
{
	private String m_shtml;

	public SimpleHeader(String shtml)
	{
		m_shtml = shtml;
	}

	public String getHtml()
	{
		return m_shtml;
	}
}
