/*
 * Drives the list, create, edit, save and delete pages of a database-backed layout and writes each
 * as HTML. The static doOper builds the layout for the requested type, and the instance doOper
 * sends the request to one handler by its cOp value. Between requests, the record being edited
 * lives in an entry file whose name is posted back as cEntryName. doEdit writes that file, and
 * doRefresh and doSave read it back. Subclasses supply the page URL, title, table columns, log
 * fields and what happens after a save or delete.
 */
package mellevex.layout.impl;

import mellevex.exception.IMException;
import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperNatSqlResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.TabToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.button.RecordButtonMacro;
import mellevex.layout.validator.Validator;
import mellevex.lists.ListDescriptor;
import mellevex.lists.ListSaveForm;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.Column;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.tables.TopCell;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;

public abstract class LayoutImpl
{
  /**
   * Values of the cOp request parameter that the instance doOper tells apart. Delete asks for
   * confirmation and DeleteSure really deletes.
   */
  public static final String OPER_LIST="List";
  public static final String OPER_NEW="New";
  public static final String OPER_EDIT="Edit";
  public static final String OPER_SAVE="Save";
  public static final String OPER_DELETE="Delete";
  public static final String OPER_DELETESURE="DeleteSure";
  public static final String OPER_REFRESH="Refresh";

  /**
   * Request session that every handler reads parameters from and writes HTML through.
   */
  final protected IMSession m_is;
  /**
   * Key passed to the layout descriptor, factory and cache to choose the tables, fields and form
   * for this layout.
   */
  final protected String m_layoutType;

  /**
   * Only the first element of layoutTypes is used. "ldapConfig" is the only type handled, and any
   * other value throws before anything is written.
   */
  final public static void doOper(IMSession a_is, String[] layoutTypes) throws Exception
  {
    String pi=a_is.request.getPathInfo();
    String layoutType=layoutTypes[0];

    if ( "ldapConfig".equals(layoutType))
    {
      LdapLayoutImpl layout=new LdapLayoutImpl(a_is, layoutType);
      layout.doOper();
    }
    else
    {
      throw new RuntimeException("Malformed servlet path ("+pi+") contains unknown layoutType ("+layoutType+").");
    }

  }

  /**
   * True only when the hidden isNew field written by doEdit for a new record came back as exactly
   * "Yes".
   */
  private boolean isNew()
  {
    return "Yes".equals(m_is.request.getParameter("isNew"));
  }

  /**
   * Returns cBack unless it starts with a scheme other than http or https. A colon counts as
   * ending a scheme only if no '/', '?' or '#' comes before it. So "javascript:x" gives
   * defaultTarget, while "/imadmin/a.jsp?t=1:2" is kept, because its text before the colon holds a
   * '/'.
   */
  private String getBackTarget(final String defaultTarget)
  {
    final String target=m_is.imRequest.getVal("cBack", defaultTarget);
    if (target == null) {
      return defaultTarget;
    }
    final int colon=target.indexOf(':');
    if (colon >= 0) {
      final String head=target.substring(0, colon);
      if (head.indexOf('/') < 0 && head.indexOf('?') < 0 && head.indexOf('#') < 0) {
        final String scheme=head.trim();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
          return defaultTarget;
        }
      }
    }
    return target;
  }

  /**
   * Replaces the five HTML-special characters with entities, so the text can sit inside a
   * double-quoted attribute. A null argument becomes the text "null".
   */
  private static String escapeHtml(final String s)
  {
    final String v=String.valueOf(s);
    final StringBuilder sb=new StringBuilder(v.length()+16);
    for (int i=0; i<v.length(); i++) {
      final char c=v.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJs(final String s)
  {
    final String v=String.valueOf(s);
    final StringBuilder sb=new StringBuilder(v.length()+16);
    for (int i=0; i<v.length(); i++) {
      final char c=v.charAt(i);
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  protected LayoutImpl(IMSession a_is, final String a_layoutType)
  {
    m_is=a_is;
    m_layoutType=a_layoutType;
  }

  /**
   * Errors while building the tabs are passed to Helper.defaultCatch, so the rest of the page is
   * still written.
   */
  protected void printTabs()
  {
    final LayoutDescriptor ld=LayoutDescriptor.getLD4LayoutType(m_layoutType);
    String tab=ld.getTab(getPage());
    try {TabToolbox.makeTabs(m_is,m_is.tabbean, tab, "White");}catch(Exception e){Helper.defaultCatch(e);
    }
  }

  /**
   * Dispatches the request to the handler of the operation given in the "cOp" parameter.
   * @return always false
   * @throws Exception
   */
  protected boolean doOper() throws Exception
  {
    // The check order matters. Refresh, any op starting with "Record", and Edit on an unsaved new
    // record all go to doRefresh before the plain Edit branch is tried.
    m_is.setNonCacheable();
    String operVal=m_is.imRequest.getVal("cOp", OPER_LIST);

    if (OPER_LIST.equals(operVal)) {
      doList();
    } else if (OPER_REFRESH.equals(operVal)||operVal.startsWith("Record")||(isNew() && OPER_EDIT.equals(operVal))) { //case of not saved but newly added record, another +/-/etc. click
      doRefresh();
    } else if (OPER_NEW.equals(operVal)) {
      doNew();
    } else if (OPER_EDIT.equals(operVal)) {
      doEdit();
    } else if (OPER_SAVE.equals(operVal)) {
      doSave();
    } else if (OPER_DELETE.equals(operVal)) {
      doDelete(false);
    } else if (OPER_DELETESURE.equals(operVal)) {
      doDelete(true);
    } else {
      throw new RuntimeException("Malformed servlet path ("+m_is.request.getPathInfo()+") contains unknown operation ("+operVal+").");
    }

    return false;
  }

  /**
   * URL of this layout's page, used as the form action and as the default target to return to.
   */
  public abstract String getPage();


  /////////////////////////////////////////
  //// LIST PART
  //////
  protected void doList() throws IOException, ServletException, IMException, SQLException
  {
    // A request without cContext saves its context, redirects to the same page with that context
    // attached, and returns. The next request then takes the first branch.
    final String page=getPage();
    String cContext=m_is.imRequest.m_context;
    if (cContext != null && cContext.length()!=0) {
      m_is.imRequest.passAsFile(cContext);
    } else {
      cContext=m_is.imRequest.backupContext();
      m_is.response.sendRedirect(getPage()+"?cContext="+cContext);
      return;
    }

    TableDescriptor tableDesc=new TableDescriptor(page, true, true, true, false);
    TableProperties tablePropertiesNormal=new TableProperties();
    WorklistTableParams tableParams = new WorklistTableParams(m_is, m_is.getProfileUser(), m_is.regRights.indexOf('A')>-1, m_is.isRegisteredViewer());
    tableParams.setDefaults(page, m_is);

    tableDesc.setFieldManager(DBLayoutFactory.getDefaultFieldManager(m_is, m_layoutType));
    tableDesc.setTableParams(tableParams);
    tableDesc.setTableProperties(tablePropertiesNormal);
    // Sort depth 3 is passed on unchanged to the table descriptor.
    tableDesc.setSortDepth(3);

    Column actionColumn=getActionColumn(tableDesc);
    // A null action column means the table has no leading action column.
    if (actionColumn != null) {
      tableDesc.addExtraColumn("_FIRST", actionColumn);
    }
    List<TopCell> topCellList=getTopCells(tableDesc);
    // An empty list leaves the descriptor's top cells as they were.
    if (topCellList.size()>0) {
      tableDesc.setTopCells(topCellList);
    }
    if (Table.isExporting(m_is)) {
      tableParams.setPageSize(0); //it is exporting without any page limit
    }

    final DBLayoutDataSource dbLDS=DBLayoutFactory.getDefaultDBLDS(m_is, m_layoutType);
    DBLDSWrapperNatSqlResult res=new DBLDSWrapperNatSqlResult(tableDesc, dbLDS);
    // The subclass's required fields are passed to the result object, which gets its rows from the
    // layout's data source.
    res.setRequiredFields(getRequiredFields());
    JspWriter out=m_is.out;
    tableDesc.setResult(res);
    Table table=new Table(tableDesc);
    out.println("<HTML><HEAD><TITLE>"+getPageTitle()+"</TITLE>\n" +
        " <SCRIPT>\n" +
        " \tvar pageContext=\""+cContext+"\";\n" +
        "</script>\n");
    TabToolbox.writeIMpopup(out);

    table.printScript(tableParams, m_is);
    JSHelper.printJsInclude(out, "/cases/js/LayoutScripts.js");
    out.println("</head><BODY><CENTER>");
    printTabs();

    table.printTableTop(m_is);
    table.print(m_is);

    // The saved-list form is always built for the LDAP-configuration list, whatever layout type
    // this is.
    out.println("</CENTER>\n" +
        ListSaveForm.getListSaveForm(ListDescriptor.LIST_LDAPCONFIG, m_is, tableDesc) +
        "\n" +
        "</BODY></HTML>");
  }

  protected abstract String getPageTitle();

  /**
   * May return null, in which case doList adds no action column.
   */
  protected abstract Column getActionColumn(final TableDescriptor tableDesc);

  protected abstract List<TopCell> getTopCells(final TableDescriptor tableDesc);



  /////////////////////////////////////////
  //// EDIT PART
  //////
  abstract protected String[] getRequiredFields();

  abstract protected String getProliferateTargets();

  /**
   * Writes the edit form for the entry already held by dbLDS. The form posts back to getPage with
   * cOp=Save, so the default submit saves. Before this is called, dbLDS must have its entry set,
   * as doNew, doEdit() and doRefresh do.
   */
  protected void doEdit(final DBLayoutDataSource dbLDS, final String operation) throws Exception
  {
    JspWriter out=m_is.out;
    out.println("<HTML><HEAD><TITLE>"+getPageTitle()+"</TITLE>\n" +
    "<SCRIPT>\n" +
    "  function doSubmit(frm, mod) {\n"+
    "    while (frm.cOp.value != mod) {\n"+
    "      frm.cOp.value=mod;\n"+
    "    }\n"+
    "    frm.submit();\n"+
    "  }\n"+
    "</script>\n");
    TabToolbox.writeIMpopup(out);
    JSHelper.printJsInclude(out, "/cases/js/TableScripts.js");
    JSHelper.printJsInclude(out, "/cases/js/LayoutScripts.js");
    out.println("</head><BODY>");
    printTabs();

    SchedulerInterface.putLabel(m_is,"LDAP_CONFIG",operation);

    // Points the data source at the first repeat (index 0) of its root table before the layout is
    // rendered.
    dbLDS.setRepeatPointer( dbLDS.getTable(), 0  );

    out.println("<FORM action=\""+getPage()+"\" method=post name=\"saveForm\" id=\"saveForm\">\n" +

        " <INPUT type=\"hidden\" name=\"cBack\" value=\""+escapeHtml(m_is.request.getParameter("cBack"))+"\">\n" +
        "<input type=hidden name=cOp value=\""+OPER_SAVE+"\">");
    if (OPER_NEW.equals(operation)) {
      out.println("<input type=hidden name=isNew value=\"Yes\">");
    }

    // NEW renders the layout in CREATE mode, and every other operation renders it in EDITING mode.
    OperatingMode finalMode=(OPER_NEW.equals(operation))?LayoutPart.CREATE:LayoutPart.EDITING;
    LayoutRoot rootPart=LayoutCache.getSystemLayout(m_is, m_layoutType);
    // A layout that does not stretch has stretching switched off and is wrapped in a full-width
    // single-cell table.
    if (!shouldStretch()) {
      rootPart.setStretching(false);

      out.println( "<table cellspacing=0 cellpadding=0 width=100%><tr><td>" );
    }
    out.println(rootPart.getHtml("    ", finalMode, dbLDS));
    if (!shouldStretch()) {
      out.println( "</td></tr></table>" );
    }

    // The entry is saved to a file, and only the file name travels in the form. doRefresh and
    // doSave read it back by that name.
    final String fileName = DBLDSEntry.writeFile( m_is, dbLDS.getEntry() );

    out.println("<input type=hidden name=cEntryName value=\""+fileName+"\">\n" +
    "</FORM>\n</body>\n</html>");

  }

  abstract protected boolean shouldStretch();

  /**
   * Builds an empty entry with one root record and renders it as a new record.
   */
  protected void doNew() throws Exception
  {
    final DBLayoutDataSource dbLDS=DBLayoutFactory.getDefaultDBLDS(m_is, m_layoutType);
    final DBLDSEntry entry=new DBLDSEntry(dbLDS);
    dbLDS.setEntry(entry);//fill my entry - needed to be able to run on changes
    final DBLDSRecord rootRec=entry.addRecord(dbLDS.getTable(), null);
    // If the record's first ID field is editable, the ID is preset to a single empty string.
    if (dbLDS.isEditable(rootRec.m_IDfields.get(0))) {//can overwrite it
      rootRec.setID( Arrays.asList(new String[]{""}) );//this is needed allready here, otherwise the hidden field is not produced for the editing..
    }
    doEdit(dbLDS, OPER_NEW);
  }

  /**
   * Reloads the saved entry and applies the posted values, then runs the record button operation
   * named by the request and renders the form again. The isNew flag keeps a record that has not
   * been saved yet in NEW mode.
   */
  protected void doRefresh() throws Exception
  {
    final DBLayoutDataSource dbLDS=DBLayoutFactory.getDefaultDBLDS(m_is, m_layoutType);
    //get current original in memory, based on hidden id and table
    DBLDSEntry entry=null;
    final String ename=m_is.request.getParameter("cEntryName");
    //try and load from file
    try {
      entry=DBLDSEntry.readFile( m_is, ename, dbLDS);
    }catch(Throwable t) {
      // Any failure to read the file, including a missing cEntryName, is turned into a
      // RuntimeException that names the file.
      throw new RuntimeException("loading entry file \""+ename+"\" caused: "+Helper.toString(t));
    }
    dbLDS.setEntry(entry);//fill my entry ..
    //evaluate changes
    entry.initFromRequest(m_is.imRequest);
    //act as if some button got pressed
    RecordButtonMacro.doRecordOperation(dbLDS, m_is);
    //re-render the html
    doEdit(dbLDS, isNew()?OPER_NEW:OPER_EDIT);
  }


  /**
   * Builds the request parameter name of the root record's ID: "c" followed by the ID field's id.
   * For example, an ID field with id LDID gives cLDID. A null dbLDS is replaced by the default
   * data source of this layout type. Compound IDs, or no ID at all, throw.
   */
  private String getMainIdColid(DBLayoutDataSource dbLDS)
  {
    if (dbLDS==null) {
      dbLDS=DBLayoutFactory.getDefaultDBLDS(m_is, m_layoutType);
    }
    final List<FieldPointer> idFields=dbLDS.getIDField();
    if (idFields.size() != 1) {
      throw new RuntimeException("Error: layout type "+m_layoutType+" contains compound id field in it's root table.");
    }
    return "c"+idFields.get(0).m_sfieldID;
  }

  /**
   * Loads the record whose ID is in the main ID parameter from the database, then renders it in
   * EDITING mode.
   */
  protected void doEdit() throws Exception
  {
    final DBLayoutDataSource dbLDS=DBLayoutFactory.getDefaultDBLDS(m_is, m_layoutType);
    final DBLDSEntry entry=new DBLDSEntry(dbLDS);
    dbLDS.setEntry(entry);//fill my entry - needed to be able to run on changes
    entry.initFromDB(m_is.imRequest.getVal(getMainIdColid(dbLDS)));
    doEdit(dbLDS, OPER_EDIT);

  }

  /**
   * The page head and tabs are written before validation, so a failed validation returns with only
   * that head already sent and nothing saved.
   */
  protected void doSave() throws Exception
  {
    JspWriter out=m_is.out;
    out.println("<HTML><HEAD><TITLE>"+getPageTitle()+"</TITLE>\n");
    TabToolbox.writeIMpopup(out);
    JSHelper.printJsInclude(out, "/cases/js/TableScripts.js");
    JSHelper.printJsInclude(out, "/cases/js/LayoutScripts.js");
    out.println("</head><BODY>");
    printTabs();

    final DBLayoutDataSource dbLDS=DBLayoutFactory.getDefaultDBLDS(m_is, m_layoutType);
    final DBLDSEntry entry=DBLDSEntry.readFile( m_is, m_is.request.getParameter("cEntryName"), dbLDS);
    dbLDS.setEntry(entry);//fill my entry - needed to be able to run on changes
    entry.initFromRequest(m_is.imRequest);

    if (!Validator.doValidation(m_is, m_layoutType, dbLDS, null, null)) {
      return;
    }

    // Only after a successful validation are the posted values written to the database. The
    // changed fields returned are recorded in the log below.
    final Set<? extends FieldPointer> changedFields=entry.saveToDB();

    final Properties logFields=new Properties();
    // Log action 0LAC is Create for a record that was first shown by doNew, and Edit otherwise.
    if (isNew()) {
      logFields.setProperty("0LAC", "Create");
    }else {
      logFields.setProperty("0LAC", "Edit");
    }
    SchedulerInterface.logChangedFields(changedFields, logFields, entry);
    makeAdditionalLogFields( entry, logFields );
    SchedulerInterface.logIntoTable(m_is, logFields);

    //log validation failures
    Validator.makeLogs(m_is, dbLDS, m_layoutType);

    // run UDPs (and check candidates, if necessary)
    proliferate( entry );

    final String suggestedBackTarget = getPage();
    final String backTarget=getBackTarget(suggestedBackTarget);
    // After saving, the browser is sent to cBack if getBackTarget accepts it, or else to the list
    // page. The target is escaped for the script string.
    m_is.out.println("<script>document.location=\""+escapeJs(backTarget)+"\";</script>");
  }

  abstract protected void makeAdditionalLogFields(final DBLDSEntry entry, final Properties logFields);

  protected abstract void proliferate(final DBLDSEntry entry) throws IMUserAdminException;

  /////////////////////////////////////////
  //// DELETE PART
  //////
  protected void doDelete(final boolean sure) throws Exception
  {
    // Both steps need a non-empty ID in the main ID parameter. The confirmation form posts that ID
    // and the back target again, together with cOp=DeleteSure.
    final String defaultBackTarget=getPage();
    final String backTarget=getBackTarget(defaultBackTarget);
    final String idCol=getMainIdColid(null);
    final String lastID=m_is.imRequest.getVal(idCol);
    if (lastID == null || lastID.length() == 0) {
      throw new RuntimeException("No ID specified for deletion.");
    }
    if (!sure) {//need extra confirmation
      JspWriter out=m_is.out;
      out.println("<HTML><HEAD><TITLE>"+getPageTitle()+"</TITLE>\n");
      TabToolbox.writeIMpopup(out);
      JSHelper.printJsInclude(out, "/cases/js/TableScripts.js");
      JSHelper.printJsInclude(out, "/cases/js/LayoutScripts.js");
      out.println("</head><BODY>");
      printTabs();

      out.println(
          "  \t<FORM name=\"operForm\" method=\"POST\" action=\""+getPage()+"\">\n"+
          "<CENTER><H2>&nbsp;\n"+
          "<P>"+LocalizedMessage.getSimpleMessage("LDAP_CONFIG_DELETE_MSG")+"</P>\n"+
          "<P>"
          );
      JSHelper.printHiddenInput( out, idCol, lastID );
      JSHelper.printHiddenInput( out, "cBack", backTarget );

      // The delete button submits cOp=DeleteSure. Cancel is a link back to the escaped back
      // target.
      out.println(JSHelper.getJsInputLocalizedButton(m_is, "BUTTON_DELETE", "cOp", "DeleteSure")+"&nbsp; &nbsp; &nbsp; &nbsp;<a href=\""+escapeHtml(backTarget)+"\">"+JSHelper.getJsLocalizedButton("BUTTON_CANCEL","BUTTON_NULL",false)+"</script></a>"+
          "</p></H2></CENTER>"+
          "</FORM>"+
          "</body></html>"
          );
    } else {
      final List<String> ids=new ArrayList<String>();
      ids.add(lastID);
      // Loads the entry by its single ID, marks the root record deleted and saves it. Then the
      // subclass runs proliferate and a Delete action is logged.
      final DBLDSEntry entry=DBLDSEntry.createEntryFromDB(m_layoutType, ids);
      entry.getRootRecord().setDeleted();
      entry.saveToDB();

      proliferate( entry );

      Properties logFields= new Properties();
      logFields.setProperty("0LAC", "Delete");
      makeAdditionalLogFields( entry, logFields );
      SchedulerInterface.logIntoTable(m_is, logFields);

      m_is.out.println("<script>document.location=\""+escapeJs(backTarget)+"\";</script>");
    }
  }



}
