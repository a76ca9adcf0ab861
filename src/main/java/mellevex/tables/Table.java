package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * A list page's table: the top cells in a form that submits the fields, filters and sorts they
 * show, then the header and the rows of the current page of the result, with the extra columns.
 */
public class Table
{
	private TableDescriptor m_descriptor;
	/** The rows of the current page, written once the result has been read. */
	private StringBuilder m_rows;

	public Table(TableDescriptor descriptor)
	{
		m_descriptor = descriptor;
	}

	/** Whether the list is asked for whole, for export (cExport=Yes). */
	public static boolean isExporting(IMSession is)
	{
		return is.imRequest != null && "Yes".equals(is.imRequest.getVal("cExport"));
	}

	/** Writes the table's script: its functions and the page the paging links go to. */
	public void printScript(TableParams params, IMSession is) throws IOException
	{
		JSHelper.printJsInclude(is.out, JSHelper.TABLESCRIPTS_JS);
		is.out.println("<script language=\"JavaScript\">" + JSHelper.getPureJSVarDef("tablePage", m_descriptor.getPage()) + "</script>");
	}

	public void printTableTop(IMSession is) throws IOException, IMException
	{
		readResult(is);
		JspWriter out = is.out;
		TableProperties tp = m_descriptor.getTableProperties();
		out.println("<form name=\"tableTopForm\" method=\"get\" action=\"" + Helper.htmlEncode(m_descriptor.getPage()) + "\">");
		out.println("<input type=\"hidden\" name=\"cPage\" value=\"1\">");
		// the state no top cell shows travels along: the list chosen and the page size
		for (Enumeration e = is.imRequest.getParameterNames(); e.hasMoreElements();)
		{
			String sName = (String) e.nextElement();
			if (sName.startsWith("cList") || "cPageSize".equals(sName))
				JSHelper.printHiddenInput(out, sName, is.imRequest.getVal(sName));
		}
		out.println("<table " + tp.getTableAttributes() + " bgcolor=\"" + tp.m_stopColor + "\"><tr>");
		for (TopCell cell : m_descriptor.getTopCells())
			cell.print(is);
		if (m_descriptor.canExport() && !isExporting(is))
			out.println("<td nowrap><a href=\"" + Helper.htmlEncode(m_descriptor.getPage() + "?cExport=Yes&cContext=" + Helper.URLEncodeUTF8(String.valueOf(is.imRequest.m_context))) + "\">" + LocalizedMessage.getSimpleMessage("TABLE_EXPORT") + "</a></td>");
		out.println("</tr></table>\n</form>");
	}

	public void print(IMSession is) throws IOException
	{
		readResult(is);
		JspWriter out = is.out;
		TableProperties tp = m_descriptor.getTableProperties();
		out.println("<table " + tp.getTableAttributes() + ">\n<tr bgcolor=\"" + tp.m_sheaderColor + "\">");
		String[] asorts = m_descriptor.getTableParams().getSorts();
		for (Object o : getColumns())
		{
			String sHeader;
			if (o instanceof Column)
				sHeader = ((Column) o).getHeaderHtml();
			else
			{
				String sfieldID = (String) o;
				sHeader = Helper.htmlEncode(getUiName(m_descriptor, sfieldID));
				if (asorts.length > 0 && asorts[0].equals(sfieldID))
					sHeader += " &uarr;";
				else if (asorts.length > 0 && asorts[0].equals("-" + sfieldID))
					sHeader += " &darr;";
			}
			out.println(" <th align=\"left\">" + sHeader + "</th>");
		}
		out.println("</tr>");
		out.print(m_rows);
		out.println("</table>");
	}

	/** The columns in order: extra Columns and field IDs. */
	private List<Object> getColumns()
	{
		List<Object> l = new ArrayList<Object>(m_descriptor.getExtraColumns("_FIRST"));
		for (String sfieldID : m_descriptor.getTableParams().getFields())
		{
			l.add(sfieldID);
			l.addAll(m_descriptor.getExtraColumns(sfieldID));
		}
		l.addAll(m_descriptor.getExtraColumns("_LAST"));
		return l;
	}

	/**
	 * Reads the result once: writes the rows of the current page and counts all rows into the
	 * params, so the top cells can show the pages.
	 */
	private void readResult(IMSession is)
	{
		if (m_rows != null)
			return;
		m_rows = new StringBuilder();
		TableParams params = m_descriptor.getTableParams();
		List<Object> columns = getColumns();
		Result res = m_descriptor.getResult();
		int iSize = params.getPageSize();
		// the rows of the last page read, shown when the page asked for is past the end
		StringBuilder last = new StringBuilder();
		int iRow = 0;
		while (res != null && res.next())
		{
			int iPage = iSize > 0 ? iRow / iSize + 1 : 1;
			if (iSize > 0 && iRow % iSize == 0)
				last.setLength(0);
			String sRow = getRowHtml(columns, iRow, res, is);
			last.append(sRow);
			if (iPage == params.getPage())
				m_rows.append(sRow);
			iRow++;
		}
		params.setRowCount(iRow);
		if (params.getPage() > params.getPageCount())
		{
			params.setPage(params.getPageCount());
			m_rows = last;
		}
	}

	private String getRowHtml(List<Object> columns, int iRow, Result res, IMSession is)
	{
		StringBuilder sb = new StringBuilder("<tr bgcolor=\"" + m_descriptor.getTableProperties().getRowColor(iRow) + "\">");
		for (Object o : columns)
		{
			if (o instanceof Column)
				sb.append("<td nowrap>" + ((Column) o).getCellHtml(is, res) + "</td>");
			else
				sb.append("<td>" + displayValue((String) o, res, is) + "</td>");
		}
		return sb.append("</tr>\n").toString();
	}

	/** The value as the field's type shows it. */
	private String displayValue(String sfieldID, Result res, IMSession is)
	{
		String sValue = res.getValue(sfieldID);
		IMType type = IMType.getTypeFor(getTypeCode(m_descriptor, sfieldID));
		if ((sValue == null || sValue.length() == 0) && !(type instanceof IMType.EmptyValueDisplayer))
			return "&nbsp;";
		String s = type.displayField(sValue, sfieldID, res, null, is);
		return s == null || s.length() == 0 ? "&nbsp;" : s;
	}

	/** The type code of a field; "String" for an unknown field. */
	static String getTypeCode(TableDescriptor td, String sfieldID)
	{
		IMBaseFieldManager fm = td.getFieldManager();
		String s = fm == null ? IMBaseFieldManager.staticGetTypeCode(sfieldID) : fm.getTypeCode(sfieldID);
		return s == null ? "String" : s;
	}

	/** The fields a top cell offers to choose from: the shown ones or, with ballFields, all of the field manager's. */
	static String[] getFieldChoice(TableDescriptor td, boolean ballFields)
	{
		return ballFields && td.getFieldManager() != null ? td.getFieldManager().getFieldIDs() : td.getTableParams().getFields();
	}

	/** The UI name of a field. */
	static String getUiName(TableDescriptor td, String sfieldID)
	{
		return td.getFieldManager() == null ? IMBaseFieldManager.staticGetUiName(sfieldID) : td.getFieldManager().getUiName(sfieldID);
	}
}
