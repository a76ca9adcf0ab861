/*
 * Renders the top cell of a list table as a drop-down from which the user can switch between saved
 * lists, each list being an ".xml" file in a per-user or per-group directory chosen by the list
 * type. printContent decides the selected title and whose lists are in view from the request's
 * ListDescriptor, looks up the session user's group in the access table, and then calls
 * printUsersLists and printGroupsLists to emit option groups. In read-only mode only the owner and
 * title are printed. getDisplayNameOfList maps file names to the visible option text for both
 * printers.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Format;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class ListsTopCell extends TopCell {
    /**
     * Its value matches the message key that printContent looks up for the title of the default
     * list.
     */
    public static final String DEFAULTRESOURCE = "LISTSTOPCELL_DEFAULT";
    /**
     * Its value matches the message key that printContent wraps in " --- " markers for an unsaved
     * list.
     */
    public static final String UNNAMEDRESOURCE = "LISTSTOPCELL_UNNAMED";

    boolean m_isAdmin;
    /* user - regID in case of group list */
    String  m_user;
    /**
     * Never read by the methods here; its table properties are handed to the base class by the
     * constructor.
     */
    TableDescriptor m_descriptor;
    boolean m_readOnly;
    /**
     * Picks both the directory that list files are read from and the page the drop-down jumps to.
     */
    int m_listType;

    @Override
	protected void setDefaultProps() {
	// Registers the width and alignment defaults for this cell before the base class adds its own.
	this.setDefaultProp("width", "30%");
	this.setDefaultProp("align", "left");
	super.setDefaultProps();
    }   

    public ListsTopCell(int listType, TableDescriptor descriptor, String user, boolean isAdmin) {
        this(listType, descriptor, user, isAdmin, false, null);
    }

    public ListsTopCell(int listType, TableDescriptor descriptor, String user, boolean isAdmin, boolean readOnly) {
        this(listType, descriptor, user, isAdmin, readOnly, null);
    }

    public ListsTopCell(int listType, TableDescriptor descriptor, String user, boolean isAdmin, boolean readOnly, Properties propmap) {
	// The descriptor is dereferenced here, so it must not be null.
	super(descriptor.getTableProperties(), propmap);
        m_descriptor = descriptor;
        m_user = user;
        m_isAdmin = isAdmin;
	m_readOnly = readOnly;
	m_listType = listType;
    }

    /**
     * Turns a list name into option text: an empty name becomes a non-breaking space, any other
     * name is HTML-encoded, and the four reserved names ".access", ".archive", "prefetch" and
     * "prefetch-lite" are replaced by localized labels.
     */
    private String getDisplayNameOfList(String listNameLabel) {
        String label = "".equals(listNameLabel) ? "&nbsp;" : Helper.htmlEncode(listNameLabel);
        if (".access".equals(listNameLabel)) label = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_GLOBAL_RESTRICTION");
        else if (".archive".equals(listNameLabel)) label = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_ARCHIVE_FILTER");
        if ("prefetch".equals(listNameLabel)) label = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_PREFETCH");
        if ("prefetch-lite".equals(listNameLabel)) label = LocalizedMessage.getSimpleMessage("LIST_SAVE_FORM_PREFETCH_THUMBNAILS");
        return label;
    }

    
    /**
     * Emits one option group for a user's lists; userLabel is expected to end in "/", which is
     * dropped to get the user name (for example "ann/" gives "ann").
     */
    public void printUsersLists(IMSession cookie, String userLabel, String userURL, FilenameFilter filter, String title, String curUser) throws IOException, IMException {
        JspWriter out = cookie.out;
        out.println("<optgroup label=\"" + LocalizedMessage.getCompoundMessage("LISTSTOPCELL_USERS_LIST", new Format[]{null}, new Object[]{userLabel.substring(0, userLabel.length() - 1)}, false) + ":\">");
        try {
            File dir = new File(IMType.getFilterDirectoryName(m_listType, userLabel.substring(0, userLabel.length() - 1)));
            ArrayList<String> usersLists = new ArrayList<String>();
            // If the directory is missing, list returns null and the catch block ends the group
            // with no options.
            String tempArray[] = dir.list(filter);
            for (int i = 0; i < tempArray.length; i++) {
                // Strips the four-character ".xml" suffix, so "weekly.xml" becomes "weekly".
                usersLists.add(tempArray[i].substring(0, tempArray[i].length() - 4));
            }
            tempArray = usersLists.toArray(new String[0]);
            tempArray = Helper.sortCaseInSensitive(tempArray);
            for (int i = 0; i < tempArray.length; i++) {
                String encS = Helper.URLEncodeUTF8(tempArray[i]);
                String listNameLabel = this.getDisplayNameOfList(tempArray[i]);
                // A user list is selected only when its name equals the title and the current
                // owner is a user, not a "#group".
                if (tempArray[i].equals(title) && !curUser.startsWith("#")) {
                    out.println("<OPTION value=\"" + userURL + encS + "\" selected>" + listNameLabel);
                } else {
                    out.println("<OPTION value=\"" + userURL + encS + "\">" + listNameLabel);
                }
            }
        } catch (Throwable t) {
        }
        out.println("</optgroup label=\"\">");
    }

    /**
     * Emits one option group for a group's lists; regID is either a user ID or "#" plus a group
     * name.
     */
    public void printGroupsLists(IMSession cookie, String regID, String myGroup, FilenameFilter filter, String title) throws IOException {
        JspWriter out = cookie.out;
	String tempArray[];
	File dir;
        // The session user's own group is shown when regID is that user or names that group;
        // otherwise the group named by regID is shown, and myGroup is rebound to it so that the
        // option values point at that group.
        if (m_user.equals(regID) || regID.substring(1).equals(myGroup)) {
            out.println("<optgroup label=\"" + myGroup + " " + LocalizedMessage.getSimpleMessage("LISTSTOPCELL_GROUPS_LISTS").toLowerCase() + ":\">");
            dir = new File(IMType.getFilterDirectoryName(m_listType, "#" + myGroup));
        } else {
            out.println("<optgroup label=\"" + regID.substring(1) + " " + LocalizedMessage.getSimpleMessage("LISTSTOPCELL_GROUPS_LISTS").toLowerCase() + ":\">");
            dir = new File(IMType.getFilterDirectoryName(m_listType, regID));
            myGroup = regID.substring(1);
        }
        ArrayList<String> groupLists = new ArrayList<String>();
        tempArray = dir.list(filter);
        // The null check lets a missing group directory yield an empty group instead of failing.
        for (int i = 0; tempArray != null && i < tempArray.length; i++) {
            groupLists.add(tempArray[i].substring(0, tempArray[i].length() - 4));
        }
        tempArray = groupLists.toArray(new String[0]);
        tempArray = Helper.sortCaseInSensitive(tempArray);
        for (int i = 0; i < tempArray.length; i++) {
            String encS = Helper.URLEncode(tempArray[i]);
	    String listNameLabel = this.getDisplayNameOfList(tempArray[i]);
            if (tempArray[i].equals(title) && regID.startsWith("#")) {
                // "%23" and "%2F" are the URL encodings of "#" and "/", so the value reads
                // "#group/list" once decoded.
                out.println("<OPTION value=\"%23" + myGroup + "%2F" + encS + "\" selected>" + listNameLabel);
            } else {
                out.println("<OPTION value=\"%23" + myGroup + "%2F" + encS + "\">" + listNameLabel);
            }
        }
        out.println("</optgroup label=\"\">");
    }

    /**
     * Chooses the title from the descriptor's state: custom or new compound lists are unnamed,
     * folders show "<name>" and their owner, saved lists show their name and owner, and anything
     * else shows the default title.
     */
    public void printContent(IMSession cookie) throws IOException, IMException {
	JspWriter out = cookie.out;

        ListDescriptor listDescriptor = cookie.imRequest.getListDescriptor();
	String curUser = cookie.regID;
        String defaultTitle = LocalizedMessage.getSimpleMessage("LISTSTOPCELL_DEFAULT");
        String unnamedTitle = " --- " + LocalizedMessage.getSimpleMessage("LISTSTOPCELL_UNNAMED") + " --- ";
	String title = "";

        if (listDescriptor.isStateCustom() || listDescriptor.isStateNewCompound()) {
            title = unnamedTitle;
        } else if (listDescriptor.isStateFolder()) {
            title = Helper.htmlEncode("<" + listDescriptor.getListName() + ">");
            curUser = listDescriptor.getListOwner();
        } else if (listDescriptor.isStateSaved()) {
            title = listDescriptor.getListName();
            curUser = listDescriptor.getListOwner();
        } else {
            title = defaultTitle;
        }

	if( m_readOnly ) {
            out.println("<NOBR><FONT size=4>");
            out.println("<B>&nbsp; " + curUser + ": ");
            // Folder titles are already encoded and begin with "&lt;", so only other titles are
            // encoded here.
            out.print( (title.startsWith("&lt;")? title : Helper.htmlEncode(title)) + "</b></font></NOBR></td>" );
	} else {
	    String upPage = GenericUserList.getPrimaryPage(m_listType);

	    String myGroup = "";
	    PreparedStatement st = null;
	    try {
                // Reads the session user's group; if there is no row or the query fails, myGroup
                // stays empty.
                st = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
                st.setString(1, m_user);
                ResultSet rs = st.executeQuery();
                if (rs.next()) myGroup = rs.getString("AGROUP");
	    } catch (Throwable tt) {
                Helper.DEBUG("ListsTopCell.printContent", Helper.throwable2String(tt));
	    } finally {
                try { if (st != null) st.close(); } catch (Throwable t) { }
	    }

	    out.println("<table cellspacing=0 cellpadding=0 height=100%><tr><td>");
	    out.println("<NOBR><FONT size=4>");

            String label = curUser;
            if (label.startsWith("#")) label = curUser.substring(1) + " group";
            // The owner label is plain text for the user or their group; for any other owner it
            // links back to index.jsp, keeping the disposable context if one is set.
            if (curUser.equals("#" + myGroup) || curUser.equals(m_user)) out.println("<B>&nbsp; " + label + " :</b></font>");
	    else {
                String dccLink = "";
                if (cookie.imRequest.m_context != null && cookie.imRequest.m_context.length() > 0) dccLink = "?cDisposableContext=" + cookie.imRequest.m_context;
                String altText = "Back to " + cookie.regID + "'s lists";
                out.println("<B>&nbsp; <a href=\"index.jsp" + dccLink + "\" alt=\"" + altText + "\" title=\"" + altText + "\">" + label + "</a> :</b></font>");
            }
	    
            boolean thirdR = false;
	    String userLabel;
            String userURL;
            // An administrator sees the lists of the user being viewed; everyone else always sees
            // their own.
            if (m_isAdmin && !curUser.startsWith("#")) {
		userLabel = curUser + "/";
                userURL = Helper.URLEncode(curUser + "/");
            } else {
                userLabel = m_user + "/";
                userURL = Helper.URLEncode(m_user + "/");
            }
            
            String dccLink = "\"\"";
            if (cookie.imRequest != null && cookie.imRequest.m_context != null && cookie.imRequest.m_context.length() > 0) dccLink = "\"cDisposableContext=" + cookie.imRequest.m_context + "\"";
            String urlList = "\"cList_" + m_listType + "=\"";
            out.print("<SELECT NAME=\"selOtherLists\" ");
            out.println("onChange='jumpToList(\"" + upPage + "\", this, " + urlList + ", " + dccLink + ");'>");

	    FilenameFilter filter = null;

            // administrators also see hidden lists (e.g. ".access", ".archive")
            if (m_isAdmin) filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".xml");
                }
            }; else filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".xml") && !name.startsWith(".");
                }
            };

            // Unnamed and folder titles have no file, so they get an extra selected option
            // carrying the title itself.
            if (unnamedTitle.equals(title) || listDescriptor.isStateFolder()) out.println("<OPTION value=\"" + title + "\" selected> " + title + " ");

            out.println("<OPTION value=\"\"" + ((defaultTitle.equals(title))? " selected" : "") + ">" + defaultTitle);

            // Example with user "ann" in group "rad": viewing "#xray" skips this user group and
            // sets thirdR; viewing "ann", "#rad" or another user prints it here.
            if (curUser.startsWith("#") && !curUser.equals("#" + myGroup)) thirdR = true; // non-owner group context
            else printUsersLists(cookie, userLabel, userURL, filter, title, curUser);

            if (!m_user.equals(curUser) && !curUser.startsWith("#")) thirdR = true; // non-owner user context
            // For viewer "ann", this prints the group for "ann" or for any "#group" being viewed,
            // but not when another user like "bob" is viewed.
            if (m_user.equals(curUser) || (m_user != curUser && curUser.startsWith("#"))) printGroupsLists(cookie, curUser, myGroup, filter, title);

	    // When another owner's lists are in view, the session user's own lists and group are
	    // appended so they remain reachable.
	    if (thirdR) {
                printUsersLists(cookie, m_user + "/", Helper.URLEncodeUTF8(m_user + "/"), filter, title, curUser);
                printGroupsLists(cookie, m_user, myGroup, filter, title);
            }
	    out.println("</select>&nbsp;");
	    
	    // The link to the full lists page appears only when the session has right "I".
	    if( cookie.hasRight("I") ) {
		out.println("</td><td>");
		out.println(JSHelper.getJsButtonSLink( cookie,
                    "/cases/lists.jsp?cListType=" + m_listType, "dotdotButton", 0, 0, LocalizedMessage.getSimpleMessage("ALT_TEXT_SEE_LISTS")));
	    }
	    
	    out.println("</td></tr></table></nobr>");
	
	}
    }

}
