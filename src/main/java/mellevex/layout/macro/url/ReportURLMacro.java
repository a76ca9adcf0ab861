package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A link to the report page of the current study (SYUI), opening its report (RPID) when it has
 * one, else starting one.
 */
public class ReportURLMacro extends URLMacro
{
	private static final String PAGE = "/cases/report.jsp";

	public ReportURLMacro(LayoutPart parent)
	{
		super(parent, null);
	}

	protected String getURL(LayoutDataSource ds)
	{
		String sstudy = value(ds, null, "SYUI");
		String sreport = value(ds, null, "RPID");
		return sstudy == null ? null : PAGE + "?cSYUI=" + Helper.URLEncode(sstudy) + (sreport == null ? "&cOp=New" : "&cRPID=" + Helper.URLEncode(sreport));
	}
}
