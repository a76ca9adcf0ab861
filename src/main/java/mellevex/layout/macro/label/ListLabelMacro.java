/*
 * Renders the name of the list the current request came from in an escaped listName span, or the
 * localized default-list label.
 */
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

	/**
	 * No properties are read, so there is nothing to check.
	 */
	public void checkProperties() throws IMException
	{
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		IMSession session = IMSession.getSession();
		// Without a session or request the name stays null and falls through to the label below.
		String sname = session == null || session.imRequest == null ? null : session.imRequest.getListDescriptor().getListName();
		// Empty names and the literal "default" also get the localized label.
		if (sname == null || sname.length() == 0 || "default".equals(sname))
			sname = LocalizedMessage.getSimpleMessage("LABEL_DEFAULTLIST");
		return "<span class=\"listName\">" + Helper.htmlEncode(sname) + "</span>";
	}
}
