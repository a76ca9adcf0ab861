package mellevex.jsputil;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/** The tab bar on top of the admin pages, and the popup the pages open. */
public class TabToolbox
{
	/** The admin tabs: page, message of its name, and whether it needs the scheduler licence. */
	private static final String[][] TABS = {
		{ "/imadmin/users.jsp", "tabUSERS", "" },
		{ "/imadmin/dicomsrv.jsp", "tabDICOMSRV", "" },
		{ "/imadmin/logs.jsp", "tabLOGS", "" },
		{ "/scheduler/tables.jsp", "tabSCHEDULER", "S" },
	};

	/**
	 * Writes the tab bar: the tab of the page (given with or without its leading "/") is marked in
	 * the colour; the others are links, shown when their page is there and, for the scheduler
	 * ones, licensed.
	 */
	public static void makeTabs(IMSession is, TabBean tabbean, String sTab, String sColor) throws IOException
	{
		String sCurrent = sTab == null ? "" : sTab.startsWith("/") ? sTab : "/" + sTab;
		StringBuilder sb = new StringBuilder("<table class=\"tabs\" cellspacing=0 cellpadding=4 border=0><tr>");
		for (String[] tab : TABS)
		{
			String sName = LocalizedMessage.getSimpleMessage(tab[1]);
			if (tab[0].equals(sCurrent))
				sb.append("<td bgcolor=\"" + sColor + "\" style=\"border:1px solid #808080;border-bottom:none\"><b>" + sName + "</b></td>");
			else if (new File(IMEnvBase.getEnv("DOCUMENT_ROOT") + tab[0]).isFile() && (tab[2].length() == 0 || TabBean.hasSchedulerLicense()))
				sb.append("<td bgcolor=\"#D8DCE8\" style=\"border:1px solid #808080\"><a href=\"" + tab[0] + "\">" + sName + "</a></td>");
		}
		is.out.println(sb + "</tr></table>");
	}

	/** Writes what the pages' popup needs: its script and its look. */
	public static void writeIMpopup(JspWriter out) throws IOException
	{
		JSHelper.printJsInclude(out, JSHelper.IMPOPUP_JS);
		out.println("<style>#imPopup{position:absolute;display:none;background:#FFFFFF;border:1px solid #808080;padding:4px;z-index:10}</style>");
	}
}
