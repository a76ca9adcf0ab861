/*
 * Either saves the list or draws the form to save it, depending on whether cListSaveName came in
 * with a name. The user, admin flag and group come from the table params. Every save or form
 * choice goes through the owner check that follows. The saved file's path comes from
 * GenericUserList.getListFileName.
 */
package mellevex.lists;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.text.Format;

/**
 * The form under a list that saves its fields, filters and sorts as a named list of the user or,
 * for an administrator, of the user's group or the system (a list named "default" is the one a
 * page opens with). Posted back (cListSaveName), it saves and opens the saved list.
 */
public class ListSaveForm
{
	public static String getListSaveForm(int iListType, IMSession is, TableDescriptor td)
	{
		// The table params must be WorklistTableParams, or this cast throws.
		WorklistTableParams params = (WorklistTableParams) td.getTableParams();
		String sUser = params.getUser();
		boolean bAdmin = params.isAdmin();
		String sGroup = IMAdminToolbox.getUserGroup(sUser);

		// A missing or all-blank name falls through to drawing the form, so nothing is saved.
		String sName = is.imRequest.getVal("cListSaveName", "").trim();
		if (sName.length() > 0)
		{
			String sOwner = is.imRequest.getVal("cListSaveOwner", sUser);
			// Any other owner falls back to the user: only an administrator may name "@system" or
			// "#" plus their own group. For example, a non-admin posting "@system" saves under
			// their own name.
			if (!sUser.equals(sOwner) && !(bAdmin && ("@system".equals(sOwner) || ("#" + sGroup).equals(sOwner))))
				sOwner = sUser;
			// A slash would reach outside the owner's list directory; a leading dot is only
			// allowed for administrators.
			if (sName.indexOf('/') > -1 || (sName.startsWith(".") && !bAdmin))
				return "<CENTER>" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_BAD_NAME") + "</CENTER>";
			params.toProperties().recWrite(GenericUserList.getListFileName(iListType, sOwner, sName));
			// The script then opens the page with cList_<type> set to the URL-encoded "owner/name"
			// of the list just saved.
			return "<CENTER>" + LocalizedMessage.getCompoundMessage("LIST_SAVE_FORM_SAVED", new Format[] { null }, new Object[] { sName }, true) + "</CENTER>\n"
				+ "<script language=\"JavaScript\">document.location=\"" + JSHelper.jsEncode(td.getPage() + "?cList_" + iListType + "=" + Helper.URLEncodeUTF8(sOwner + "/" + sName)) + "\";</script>";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<FORM name=\"listSaveForm\" method=\"post\" action=\"" + Helper.htmlEncode(td.getPage()) + "\">\n");
		// The context is posted back so the page keeps it after the save.
		if (is.imRequest.m_context != null)
			sb.append("<input type=\"hidden\" name=\"cContext\" value=\"" + Helper.htmlEncode(is.imRequest.m_context) + "\">\n");
		sb.append("<CENTER>" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_TITLE") + " <input name=\"cListSaveName\" size=\"20\">\n");
		// Non-admins get no owner choice, so their posts take the default owner, the user.
		if (bAdmin)
		{
			sb.append("<select name=\"cListSaveOwner\"><option value=\"" + Helper.htmlEncode(sUser) + "\" selected>" + Helper.htmlEncode(sUser) + "</option>");
			// The group option is only offered when the user has a group.
			if (sGroup != null && sGroup.length() > 0)
				sb.append("<option value=\"#" + Helper.htmlEncode(sGroup) + "\">" + Helper.htmlEncode(sGroup) + " " + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_GROUP") + "</option>");
			sb.append("<option value=\"@system\">" + LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_SYSTEM") + "</option></select>\n");
		}
		sb.append(JSHelper.getJsInputLocalizedButton(is, "BUTTON_SAVE", "cOp", "List") + "</CENTER>\n</FORM>");
		return sb.toString();
	}
}
