package mellevex.layout.macro.misc;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.url.URLMacro;
import mellevex.util.Helper;

/**
 * A link sending the report (RPID) of the current study (SYUI) as an HL7 test message from the
 * HL7 test page, in a window of its own; shown without a link while there is no report.
 */
public class HL7TestMiscMacro extends URLMacro
{
	private static final String PAGE = "/scheduler/hl7test.jsp";

	public HL7TestMiscMacro(LayoutPart parent)
	{
		super(parent, "hl7test");
	}

	protected String getURL(LayoutDataSource ds)
	{
		String sstudy = value(ds, null, "SYUI");
		String sreport = value(ds, null, "RPID");
		return sstudy == null || sreport == null ? null
			: PAGE + "?cOp=Send&cSYUI=" + Helper.URLEncode(sstudy) + "&cRPID=" + Helper.URLEncode(sreport);
	}
}
