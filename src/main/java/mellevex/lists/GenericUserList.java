package mellevex.lists;

import mellevex.types.IMType;

/** Where the saved lists of each list type live and which page shows them. */
public class GenericUserList
{
	/** The page that lists each list type, by list type (ListDescriptor.LIST_...). */
	private static final String[][] PAGES = {
		{ "/cases/index.jsp" },
		{ "/imadmin/users.jsp" },
		{ "/scheduler/patients.jsp" },
		{ "/scheduler/orders.jsp", "/scheduler/getstate.jsp" },
		{ "/scheduler/facilities.jsp" },
		{ "/scheduler/devices.jsp" },
		{ "/scheduler/procedures.jsp" },
		{ "/scheduler/insurers.jsp" },
		{ "/scheduler/referrers.jsp" },
		{ "/imadmin/logs.jsp" },
		{ "/scheduler/ICD9.jsp" },
		{ "/imadmin/tasksnew.jsp" },
		{ "/imadmin/subjobs.jsp" },
		{ "/imadmin/jobs.jsp" },
		{ "/imadmin/dicom.jsp" },
		{ "/imadmin/pacslog.jsp" },
		{ "/imadmin/doctypes.jsp" },
		{ "/imadmin/ldapConfigs.jsp" },
	};

	/** The list type of the index page (a path, perhaps with a context path or query), or -1. */
	public static int getListType(String sIndexPage)
	{
		if (sIndexPage == null)
			return -1;
		int iQuery = sIndexPage.indexOf('?');
		if (iQuery > -1)
			sIndexPage = sIndexPage.substring(0, iQuery);
		for (int iType = 0; iType < PAGES.length; iType++)
			for (String sPage : PAGES[iType])
				if (sIndexPage.equals(sPage) || sIndexPage.endsWith(sPage))
					return iType;
		return -1;
	}

	/** The page that lists the list type, null for an unknown type. */
	public static String getPrimaryPage(int iListType)
	{
		return iListType < 0 || iListType >= PAGES.length ? null : PAGES[iListType][0];
	}

	/** The file of the saved list of a user, a group ("#group") or the system ("@system"). */
	public static String getListFileName(int iListType, String sOwner, String sName)
	{
		return IMType.getFilterDirectoryName(iListType, sOwner) + "/" + sName + ".xml";
	}
}
