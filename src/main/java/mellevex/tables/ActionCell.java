package mellevex.tables;

import mellevex.imsession.IMSession;

/** A cell showing the actions of its row, side by side; fieldID is the field they read. */
public class ActionCell
{
	private Action[] m_aactions;

	public ActionCell(String sfieldID, Action[] aactions)
	{
		m_aactions = aactions;
	}

	public String getHtml(IMSession is, Result res)
	{
		String s = MultiAction.join(m_aactions, is, res, "");
		return s.length() == 0 ? "&nbsp;" : s;
	}
}
