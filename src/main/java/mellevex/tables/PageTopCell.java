/*
 * Prints the pager cell from the table params: the page, page count and row count, with links that
 * call the page's goToPage script.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.text.Format;

/** The page of the list shown, the rows matching, and links to the previous and next page. */
public class PageTopCell extends TopCell
{
	private TableParams m_params;

	public PageTopCell(TableProperties tableProperties, TableParams params)
	{
		super(tableProperties, null);
		m_params = params;
	}

	public void printContent(IMSession is) throws IOException
	{
		// The page is clamped to the page count, so page 7 of 5 shows as 5 with no next link.
		int iPage = Math.min(m_params.getPage(), m_params.getPageCount());
		StringBuilder sb = new StringBuilder("<nobr>");
		if (iPage > 1)
			sb.append("<a href=\"javascript:goToPage(" + (iPage - 1) + ")\">&laquo; " + LocalizedMessage.getSimpleMessage("TABLE_PREVIOUS_PAGE") + "</a>&nbsp; ");
		// A negative row count is shown as 0.
		sb.append(LocalizedMessage.getCompoundMessage("TABLE_PAGE_OF", new Format[] { null, null, null }, new Object[] { "" + iPage, "" + m_params.getPageCount(), "" + Math.max(0, m_params.getRowCount()) }, false));
		if (iPage < m_params.getPageCount())
			sb.append("&nbsp; <a href=\"javascript:goToPage(" + (iPage + 1) + ")\">" + LocalizedMessage.getSimpleMessage("TABLE_NEXT_PAGE") + " &raquo;</a>");
		is.out.println(sb + "</nobr>");
	}
}
