package mellevex.tables;

import mellevex.imsession.IMSession;

/** A cell showing the actions of its row, side by side; fieldID is the field they read. */
public class ActionCell
{
	protected String m_sfieldID;
	protected Action[] m_aactions;

	public ActionCell(String sfieldID, Action[] aactions)
	{
		m_sfieldID = sfieldID;
		m_aactions = aactions;
	}

	public String getHtml(IMSession is, Result res)
	{
		StringBuilder sb = new StringBuilder();
		for (Action a : m_aactions)
			sb.append(a.getHtml(is, res));
		return sb.length() == 0 ? "&nbsp;" : sb.toString();
	}
}
