package mellevex.tables;

import mellevex.imsession.IMSession;

/** An extra table column: a header and a cell per row, reading the field fieldID. */
public class Column
{
	private SimpleHeader m_header;
	private ActionCell m_cell;

	public Column(SimpleHeader header, ActionCell cell, String sfieldID)
	{
		m_header = header;
		m_cell = cell;
	}

	public String getHeaderHtml()
	{
		return m_header.getHtml();
	}

	public String getCellHtml(IMSession is, Result res)
	{
		return m_cell.getHtml(is, res);
	}
}
