package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/** The name of the list the page was opened from (the request's list), or the default list's. */
public class ListLabelMacro extends Macro
{
	public ListLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		String sname = null;
		IMSession session = IMSession.getSession();
		try
		{
			if (session != null && session.imRequest != null)
				sname = session.imRequest.getListDescriptor().getListName();
		}
		catch (RuntimeException e)
		{
			Helper.ERRORLOG("ListLabelMacro", Helper.throwable2String(e));
		}
		if (sname == null || sname.length() == 0 || "default".equals(sname))
			sname = LocalizedMessage.getSimpleMessage("LABEL_DEFAULTLIST");
		return "<span class=\"listName\">" + Helper.htmlEncode(sname) + "</span>";
	}
}
