package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/** A link showing the current study (field in "content", SYUI by default) in the quick viewer's window. */
public class QuickViewURLMacro extends URLMacro
{
	private static final String PAGE = "/cases/quickview.jsp";

	public QuickViewURLMacro(LayoutPart parent)
	{
		super(parent, "quickview");
	}

	protected String getURL(LayoutDataSource ds)
	{
		String sstudy = value(ds, null, m_properties.getProperty(DATALINK, "SYUI"));
		return sstudy == null ? null : PAGE + "?cSYUI=" + Helper.URLEncode(sstudy);
	}
}
