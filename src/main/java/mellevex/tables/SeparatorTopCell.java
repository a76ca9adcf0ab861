package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/** Ends the row of top cells with a gap of the given height; the cells after it start a new row. */
public class SeparatorTopCell extends TopCell
{
	private int m_iheight;

	public SeparatorTopCell(TableProperties tableProperties, int iheight)
	{
		super(tableProperties, null);
		m_iheight = iheight;
	}

	public void print(IMSession is) throws IOException
	{
		is.out.println("</tr></table>\n<table width=\"100%\" cellpadding=0 cellspacing=0><tr><td height=\"" + m_iheight + "\"></td></tr></table>\n<table " + m_tableProperties.getTableAttributes() + " bgcolor=\"" + m_tableProperties.m_stopColor + "\"><tr>");
	}

	public void printContent(IMSession is)
	{
	}
}
