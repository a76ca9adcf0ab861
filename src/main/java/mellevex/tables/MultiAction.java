package mellevex.tables;

import mellevex.imsession.IMSession;

/** Several actions side by side, spaced; the ones a row does not offer leave no gap. */
public class MultiAction extends Action
{
	private Action[] m_aactions;

	public MultiAction(TableProperties properties, Action[] aactions)
	{
		m_aactions = aactions;
	}

	/** The HTML of the actions the row offers, separated by ssep. */
	static String join(Action[] aactions, IMSession is, Result res, String ssep)
	{
		StringBuilder sb = new StringBuilder();
		for (Action a : aactions)
		{
			String s = a.getHtml(is, res);
			if (s.length() > 0)
				sb.append(sb.length() > 0 ? ssep : "").append(s);
		}
		return sb.toString();
	}

	public String getHtml(IMSession is, Result res)
	{
		String s = join(m_aactions, is, res, "&nbsp;");
		return s.length() == 0 ? "" : "<nobr>" + s + "</nobr>";
	}
}
