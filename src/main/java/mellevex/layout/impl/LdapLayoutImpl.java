/*
 * Provides the layout for LDAP configurations on top of the shared layout pages, with its own page
 * URL, title, list toolbar and log fields. When it is built, it gathers the configuration IDs
 * already in use: the system auth target and every ID in the access and groups tables. The list's
 * delete button is then hidden for those IDs. After each save or delete, the configuration row is
 * passed on with its deleted flag.
 */
package mellevex.layout.impl;

import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.ListsTopCell;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.Column;
import mellevex.tables.ConditionalLinkAction;
import mellevex.tables.FieldsTopCell;
import mellevex.tables.FiltersTopCell;
import mellevex.tables.LinkAction;
import mellevex.tables.MultiAction;
import mellevex.tables.PageTopCell;
import mellevex.tables.Result;
import mellevex.tables.SeparatorTopCell;
import mellevex.tables.SimpleHeader;
import mellevex.tables.SimpleTopCell;
import mellevex.tables.SortsTopCell;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.tables.TitleTopCell;
import mellevex.tables.TopCell;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class LdapLayoutImpl extends LayoutImpl
{
  /**
   * Page that the list, the forms and the redirects all point to.
   */
  public static final String LDAP_PAGE="/imadmin/ldapConfigs.jsp";

  /**
   * Configuration IDs that must not be offered for deletion. The set is filled once, in the
   * constructor, for each request's layout instance.
   */
  private final Set<String> m_usedIDs=new HashSet<String>();

  protected LdapLayoutImpl(IMSession a_is, final String a_layoutType)
  {
    super(a_is, a_layoutType);

    // The system auth target counts as used even if no user or group refers to it.
    m_usedIDs.add(IMAdminToolbox.getSysAuthTarget());

    ResultSet rs=null;
    Statement st=null;
    try{
      try{
        st=IMEnv.getDB().createStatement();
        // The USAT column of the access table and the GRAT column of the groups table are each
        // read with distinct. Both result sets go into the same set, so repeated IDs collapse.
        rs=st.executeQuery("select distinct "+ IMBaseFieldManager.staticGetDbName("USAT")+" from "+DBLayoutFactory.accessTable);
        while (rs.next()) {
          m_usedIDs.add(rs.getString(1));
        }
        rs.close();
        rs=st.executeQuery("select distinct "+ IMBaseFieldManager.staticGetDbName("GRAT")+" from "+DBLayoutFactory.groupsTable);
        while (rs.next()) {
          m_usedIDs.add(rs.getString(1));
        }
      }finally {
        try{
          st.close();
        }catch(Throwable t2){
          Helper.defaultCatch(t2);
        }
      }
    }catch(SQLException e1){
      Helper.defaultCatch(e1);
      throw new RuntimeException(Helper.toString(e1));
    }
  }


  @Override
  protected Column getActionColumn(TableDescriptor tableDesc)
  {
    List<Action> actionList=new ArrayList<Action>();
    // The edit link reopens this page with cOp=Edit and the row's LDID as cLDID, the parameter the
    // edit handler reads for the ID.
    actionList.add(new LinkAction(tableDesc, "LDID", "javascript:redirPage_b(\""+getPage()+"?cLDID=$$LDID$$&cOp="+OPER_EDIT+"\")", "<script language=\"JavaScript\">getImage('edit', 18, 20, ' alt=\""+LocalizedMessage.getSimpleMessage("EDIT_LDAP_CONFIG")+"\" title=\""+LocalizedMessage.getSimpleMessage("EDIT_LDAP_CONFIG")+"\"');</script>", LocalizedMessage.getSimpleMessage("EDIT_LDAP_CONFIG")));

      ConditionalLinkAction deleteAction=new ConditionalLinkAction(tableDesc, "LDID", "javascript:redirPage_b(\""+getPage()+"?cLDID=$$LDID$$&cOp="+OPER_DELETE+"\")", "delete", "18", "20", LocalizedMessage.getSimpleMessage("DELETE_LDAP_CONFIG"), LocalizedMessage.getSimpleMessage("DELETE_LDAP_CONFIG")){
        @Override
        public boolean isButtonThere(IMSession a_is, Result result)
        {
          //configurations still referenced by users or groups cannot be deleted
          return !m_usedIDs.contains(result.getValue("LDID"));
        }
      };
    actionList.add(deleteAction);

    // Edit and delete are combined in one MultiAction, shown in an unheaded action column keyed on
    // LDID.
    Action action=new MultiAction(tableDesc.getTableProperties(), actionList.toArray(new Action[0]));
    return new Column(new SimpleHeader("&nbsp;"), new ActionCell("LDID", new Action[]{action}), "LDID");
  }

  @Override
  protected List<TopCell> getTopCells(final TableDescriptor tableDesc)
  {
    // Cells are added in display order: the title, the saved lists, the New button, a separator,
    // field, filter and sort choosers, another separator, paging, and a right-aligned back button
    // to the DICOM server page.
    final TableProperties tp=tableDesc.getTableProperties();
    List<TopCell> topCellList=new Vector<TopCell>();
    final TitleTopCell titleTopCell=new TitleTopCell(tp, LocalizedMessage.getSimpleMessage("tabLDAP"));
    titleTopCell.clearWidth();
    topCellList.add(titleTopCell);
    topCellList.add(new ListsTopCell(ListDescriptor.LIST_LDAPCONFIG, tableDesc, m_is.getProfileUser(), true));
    topCellList.add(new SimpleTopCell(tp, JSHelper.getJsButtonSLink(m_is, "javascript:redirPage_b('"+getPage()+"?cOp="+OPER_NEW+"')", "newButton", 0, 0, LocalizedMessage.getSimpleMessage("NEW_LDAP_CONFIG")))); //NOI18N
    topCellList.add(new SeparatorTopCell(tp,4));
    topCellList.add(new FieldsTopCell(tableDesc, null, true));
    topCellList.add(new FiltersTopCell(tableDesc, null, false, new String[0], true));
    topCellList.add(new SortsTopCell(tableDesc, null,false, true));
    topCellList.add(new SeparatorTopCell(tp,4));
    topCellList.add(new PageTopCell(tp, tableDesc.getTableParams()));
    Properties rightSideProperties=new Properties();
    rightSideProperties.setProperty("align","right");
    topCellList.add(new SimpleTopCell(tp, "<a href=\"/imadmin/dicomsrv.jsp\"><script language=\"JavaScript\">getButtonFull(\"backButton\", 24, 24, \"\");</script></a>", rightSideProperties));

    return topCellList;
  }

  @Override
  protected String[] getRequiredFields()
  {
    // LDID is always loaded with each list row, because the action links and the delete check need
    // it.
    return new String[]{ "LDID" };
  }

  @Override
  protected String getPageTitle()
  {
    return LocalizedMessage.getSimpleMessage("tabLDAP");
  }

  @Override
  protected String getProliferateTargets()
  {
    return "CPB";
  }

  @Override
  protected boolean shouldStretch()
  {
    return false;
  }

  @Override
  protected void makeAdditionalLogFields(final DBLDSEntry entry, final Properties logFields)
  {
    // The text "LDAP Configuration ID: <id>" is put before any existing 0LIN text, separated by a
    // line break. For example, ID 5 with existing "x" gives "LDAP Configuration ID: 5\nx". An
    // empty 0LIN gives just the ID line.
    String addInf=logFields.getProperty("0LIN", "");
    if (addInf.length()>0) {
      addInf="\n"+addInf;
    }
    logFields.setProperty("0LIN","LDAP Configuration ID: "+entry.getRootRecord().m_rowID.get(0)+addInf);
    // Marks the log entry with the LDAP level name.
    logFields.setProperty("0LTA", OperLogEntry.LEVEL.LDAP.getName());
  }

  @Override
  public String getPage()
  {
    return LDAP_PAGE;
  }

  @Override
  protected void proliferate(final DBLDSEntry entry) throws IMUserAdminException
  {
    // The root record's first row ID, the LDID column's database name and the record's deleted
    // flag are passed on for the LDAP configuration table. A delete passes true here, because
    // doDelete marks the root deleted first.
    final String plainID=entry.getRootRecord().m_rowID.get(0);
    IMAdminToolbox.proliferateDatabaseRow( DBLayoutFactory.ldapConfTable, IMBaseFieldManager.staticGetDbName("LDID"), plainID, entry.getRootRecord().isDeleted());
  }

}
