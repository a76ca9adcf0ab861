package mellevex.tables;

import mellevex.imsession.IMSession;

/** An extra table column: a header and a cell per row, reading the field fieldID. */
public class Column
{
	protected SimpleHeader m_header;
	protected ActionCell m_cell;
	protected String m_sfieldID;

	public Column(SimpleHeader header, ActionCell cell, String sfieldID)
	{
		m_header = header;
		m_cell = cell;
		m_sfieldID = sfieldID;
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
