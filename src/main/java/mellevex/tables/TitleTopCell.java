/*
 * Shows the table title in large bold type in a top cell that is 30% wide by default.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/** The title of the table, large and bold. */
public class TitleTopCell extends TopCell
{
	private String m_stitle;

	public TitleTopCell(TableProperties tableProperties, String stitle)
	{
		super(tableProperties, null);
		m_stitle = stitle;
	}

	/**
	 * Runs from the TopCell constructor, before m_stitle is set, then adds the base defaults.
	 */
	protected void setDefaultProps()
	{
		setDefaultProp("width", "30%");
		super.setDefaultProps();
	}

	public void printContent(IMSession is) throws IOException
	{
		is.out.println("<font size=4><b>&nbsp;" + m_stitle + "</b></font>");
	}
}
