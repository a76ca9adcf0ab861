package mellevex.tables;

import mellevex.imsession.IMSession;

/** Several actions side by side, spaced; the ones a row does not offer leave no gap. */
public class MultiAction extends Action
{
	protected TableProperties m_properties;
	protected Action[] m_aactions;

	public MultiAction(TableProperties properties, Action[] aactions)
	{
		m_properties = properties;
		m_aactions = aactions;
	}

	public String getHtml(IMSession is, Result res)
	{
		StringBuilder sb = new StringBuilder();
		for (Action a : m_aactions)
		{
			String s = a.getHtml(is, res);
			if (s.length() > 0)
				sb.append(sb.length() > 0 ? "&nbsp;" : "").append(s);
		}
		return sb.length() == 0 ? "" : "<nobr>" + sb + "</nobr>";
	}
}
