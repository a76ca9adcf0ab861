package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * The status of the study's report (field in "content", the main status MSTA by default), marked
 * with a class per status for the page's style.
 */
public class ReportStatusMacro extends GenericDBLabelMacro
{
	public ReportStatusMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultField()
	{
		return "MSTA";
	}

	protected String format(String svalue, LayoutDataSource ds)
	{
		return "<span class=\"reportStatus status" + Helper.htmlEncode(svalue == null ? "" : svalue.replaceAll("\\W", "")) + "\">"
			+ display(m_field.m_sfieldID, svalue) + "</span>";
	}
}
