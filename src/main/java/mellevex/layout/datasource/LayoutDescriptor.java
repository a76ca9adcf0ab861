/*
 * Keeps a static registry, filled once when the class loads, that links each short layout type to
 * a descriptor of its pages, optional per-page tabs, main table and list type. Every registration
 * indexes the same descriptor in four maps: by layout type, by each page, by main table and by
 * list type. A caller can reach it from whichever of these keys it holds. Layout-type lookups
 * first go through getShortEquivalent, which shortens the name and applies a one-step alias map,
 * so schPrint resolves to the schOrder entry. The remaining static checks classify a layout type
 * by registration, by prefix or by a fixed set of names.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  * This class contains a number of static dictionaries that map from
  * layout_type to the necessary information to produce layouts 
  */
public class LayoutDescriptor {

  // layout types registry
  //
  private static Map<String, LayoutDescriptor> LOT2LDMAP = new HashMap<String, LayoutDescriptor>();
  /**
   * These maps are declared above the static block, so they exist before its registerLayout calls
   * run; this one is keyed by every page of every layout, and tab pages are not keys, so a name
   * such as /scheduler/tables.jsp that appears only as a tab finds no descriptor here.
   */
  private static Map<String, LayoutDescriptor> P2LDMAP = new HashMap<String, LayoutDescriptor>();
  /**
   * If two registrations share a main table or a list type, the later one replaces the earlier in
   * that map, while both stay in the layout-type map.
   */
  private static Map<String, LayoutDescriptor> T2LDMAP = new HashMap<String, LayoutDescriptor>();
  private static Map<Integer, LayoutDescriptor> LT2LDMAP = new HashMap<Integer, LayoutDescriptor>();
  /**
   * Maps a short layout type to the short type whose descriptor it reuses; only one step is
   * applied, so chains of aliases are not followed.
   */
  private static Map<String, String> EQUIVALENCYMAP = new HashMap<String, String>();
  // init code
  static {

    /*
     * layout_type -> pages, tabs, main_table, list_type
     */
    //
    // scheduler tables
    registerLayout("schDevice", "/scheduler/devices.jsp", "/scheduler/tables.jsp", IMEnvBase.getEnv("SCHEDULERDEVICETBL"), ListDescriptor.LIST_SCHEDULERDEVICESFILTER);
    registerLayout("schFacility", "/scheduler/facilities.jsp", "/scheduler/tables.jsp", IMEnvBase.getEnv("SCHEDULERFACILITYTBL"), ListDescriptor.LIST_SCHEDULERFACILITIESFILTER);
    registerLayout("schInsurer", "/scheduler/insurers.jsp", "/scheduler/tables.jsp", IMEnvBase.getEnv("SCHEDULERINSURERTBL"), ListDescriptor.LIST_SCHEDULERINSURERSFILTER);
    // Passes an explicit pages array and a literal main table, and is the only registration here
    // with strict set to true; no tabs are recorded.
    registerLayout("schLog", new String[] {"/imadmin/logs.jsp"}, "LogView", ListDescriptor.LIST_SCHEDULERLOGSFILTER, true /*strict*/);
    // Two pages share one descriptor without tabs, so getTab returns each of these pages as its
    // own tab.
    registerLayout("schOrder", new String[] {"/scheduler/orders.jsp", 
                                             "/scheduler/getstate.jsp"}, 
                                             IMEnvBase.getEnv("SCHEDULERORDERTBL"), ListDescriptor.LIST_SCHEDULERORDERSFILTER);
    // Three strings and an int select the single-page overload that records no tabs, so the table
    // name arrives in its tab parameter and is stored as the main table.
    registerLayout("schPatient", "/scheduler/patients.jsp", IMEnvBase.getEnv("SCHEDULERPATIENTTBL"), ListDescriptor.LIST_SCHEDULERPATIENTSFILTER);
    registerLayout("schProcedure", "/scheduler/procedures.jsp", "/scheduler/tables.jsp", IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"), ListDescriptor.LIST_SCHEDULERPROCEDURESFILTER);
    registerLayout("schReferrer", "/scheduler/referrers.jsp", "/scheduler/tables.jsp", IMEnvBase.getEnv("SCHEDULERREFERRERTBL"), ListDescriptor.LIST_SCHEDULERREFERRERSFILTER);
    registerLayout("schICD9", "/scheduler/ICD9.jsp", "/scheduler/tables.jsp", IMEnvBase.getEnv("SCHEDULERICD9TBL"), ListDescriptor.LIST_SCHEDULERICD9FILTER);

    // imadmin tables
    registerLayout("devicecat", "/imadmin/dicom.jsp", IMEnvBase.getEnv("DEVICECATTBL"), ListDescriptor.LIST_DEVICECAT);

    // study (or order/report)
    registerLayout("pacsStudy", "/cases/index.jsp", IMEnvBase.getEnv("STUDYTBL"), ListDescriptor.LIST_DEFAULT);

    // Registered without tabs, so /imadmin/jobs.jsp is this layout's page and its own tab; the
    // subjob and task entries below only name it as their tab, so a page lookup of it returns the
    // job descriptor.
    registerLayout("job", "/imadmin/jobs.jsp", IMEnvBase.getEnv("JOBTBL"), ListDescriptor.LIST_JOBS);
    registerLayout("subjob", "/imadmin/subjobs.jsp", "/imadmin/jobs.jsp", IMEnvBase.getEnv("SUBJOBTBL"), ListDescriptor.LIST_SUBJOBS);
    registerLayout("task", "/imadmin/tasksnew.jsp", "/imadmin/jobs.jsp", IMEnvBase.getEnv("TASKTBL"), ListDescriptor.LIST_TASKS);
    
    registerLayout("Doctype", "/imadmin/doctypes.jsp", "/imadmin/dicomsrv.jsp", IMEnvBase.getEnv("DOCTYPETBL"), ListDescriptor.LIST_DOCTYPE);
    
    registerLayout("ldapConfig", "/imadmin/ldapConfigs.jsp", "/imadmin/dicomsrv.jsp", IMEnvBase.getEnv("LDAPCONFTBL"), ListDescriptor.LIST_LDAPCONFIG);

    // equivalence map
    EQUIVALENCYMAP.put("schPrint", "schOrder");
  }
  /**
   * Wraps the single page in an array and forwards the third argument as the main table, not as a
   * tab, so the resulting descriptor has no tabs and is non-strict.
   */
  static void registerLayout(String layout_type, String page, String tab, int list_type) {
    registerLayout(layout_type, new String[] {page}, tab, list_type);
  }
  static void registerLayout(String layout_type,
                             String page,
                             String tab,
                             String main_table,
                             int list_type) {
    // Pairs the one page with the one tab so getTab can map between them; the layout is registered
    // as non-strict.
    registerLayout(layout_type, new String[] { page }, new String[] { tab }, main_table, list_type, false);
  }
  static void registerLayout(String layout_type,
                             String[] pages,
                             String main_table,
                             int list_type) {
    registerLayout(layout_type, pages, main_table, list_type, false);
  }
  static void registerLayout(String layout_type,
                             String[] pages,
                             String main_table,
                             int list_type,
                             boolean strict) {
    // Null tabs make getTab fall back to returning the page itself.
    registerLayout(layout_type,
                   pages,
                   null,
                   main_table,
                   list_type,
                   strict);
  }
  static void registerLayout(String layout_type,
                             String[] pages,
                             String[] tabs,
                             String main_table,
                             int list_type,
                             boolean strict) {
    // The constructor throws when tabs are given in a different count from pages, and a throw here
    // during class loading leaves the class uninitialized.
    LayoutDescriptor ld = new LayoutDescriptor(layout_type, pages, tabs, main_table, list_type, strict);
    // Each put overwrites any earlier entry under the same key.
    LOT2LDMAP.put(layout_type, ld);
    for (int i = 0; i < pages.length; i++) {
      P2LDMAP.put(pages[i], ld);
    }
    // HashMap accepts a null key, so registrations whose main table is null would share one entry,
    // and the last one registered wins.
    T2LDMAP.put(main_table, ld);
    LT2LDMAP.put(list_type, ld);
  }

  public final String m_slayoutType;  // really it is SHORT layout type
  public final List<String> m_lpages;
  public final List<String> m_ltabs;
  public final String m_stable;
  public final int m_ilistType;
  public final boolean m_bStrict;
  // public static methods
  public static LayoutDescriptor getLD4LayoutType(String layout_type) {
    // Example: a type whose short form is schPrint is turned into schOrder before the lookup, so
    // it gets the schOrder descriptor; unregistered types return null.
    String shortlayout_type = getShortEquivalent(layout_type);
    return LOT2LDMAP.get(shortlayout_type);
  }
  public static Set<String> getKnownLayoutTypes() {
    // Returns the map's live key view rather than a copy, so changes made through it would alter
    // the registry.
    return LOT2LDMAP.keySet();
  }
  public static boolean isTableLayoutEdited(String table) {
    Set<String> lots = getKnownLayoutTypes();
    // Returns true at the first registered layout type whose table list from DBLayoutFactory
    // contains the table; a null list for a type is skipped.
    for (String lot : lots) {
      String[] mts = DBLayoutFactory.getTablesInLayout(null, lot);
      if (mts != null && Arrays.asList(mts).contains(table)) {
        return true;
      }
    }
    return false;
  }
  public static LayoutDescriptor getLD4ListType(int list_type) {
    // The explicit boxing selects the Integer overload; passing the int unchanged would resolve
    // back to this method and recurse without end.
    return getLD4ListType(Integer.valueOf(list_type));
  }
  public static LayoutDescriptor getLD4ListType(Integer list_type) {
    return LT2LDMAP.get(list_type);
  }
  public static Set<Integer> getKnownListTypes() {
    return LT2LDMAP.keySet();
  }
  public static LayoutDescriptor getLD4Page(String page) {
    return P2LDMAP.get(page);
  }
  public static String getTab4Page(String page) {
    String rtab = null;
    LayoutDescriptor ld = P2LDMAP.get(page);
    if (ld != null) {
      // Example: /scheduler/devices.jsp yields /scheduler/tables.jsp, /imadmin/jobs.jsp
      // (registered without tabs) yields itself, and an unregistered page gives null.
      rtab = ld.getTab(page);
    }
    return rtab;
  }
  public static Set<String> getKnownPages() {
    return P2LDMAP.keySet();
  }
  public static LayoutDescriptor getLD4Table(String table) {
    return T2LDMAP.get(table);
  }
  public static Set<String> getKnownTables() {
    return T2LDMAP.keySet();
  }
  public static String getShortEquivalent(String layout_type) {
    // The alias map is applied once, to the shortened form, never to the name as passed in.
    String shortlayout_type = LayoutPart.getShortLayoutType(layout_type);
    if (EQUIVALENCYMAP.containsKey(shortlayout_type)) {
      // remember, SHORT layout type, not LONG
      shortlayout_type = EQUIVALENCYMAP.get(shortlayout_type);
    }
    return shortlayout_type; 
  }
  // private ctor
  private LayoutDescriptor(String layout_type,
                           String[] pages,
                           String[] tabs,
                           String main_table,
                           int list_type,
                           boolean bStrict) {
    // Tabs are optional, but when present they must be parallel to pages, one tab per page at the
    // same index, which getTab depends on.
    if (tabs == null || pages.length == tabs.length) {
      if (tabs == null) {
        this.m_ltabs = null;
      } else {
        // Both lists are copied out of the arrays, so later changes to the caller's arrays do not
        // reach the descriptor.
        this.m_ltabs = new ArrayList<String>();
        this.m_ltabs.addAll(Arrays.asList(tabs));
      }
      this.m_slayoutType = layout_type;
      this.m_lpages = new ArrayList<String>();
      this.m_lpages.addAll(Arrays.asList(pages));
      this.m_ilistType = list_type;
      this.m_stable = main_table;
      this.m_bStrict = bStrict;
    } else {
      Helper.ERRORLOG("Bad Layout initialization: pages.length != tabs.length in " + layout_type);
      throw new RuntimeException("Bad Layout initialization: pages.length != tabs.length in " + layout_type);
    }
  }
  // non-statics
  public String getTab(String page) {
    // Takes the page's first index and returns the tab at the same index in the parallel list;
    // with no tabs the page is its own tab, and a page not in this descriptor gives null.
    if (this.m_lpages.contains(page)){
      if (this.m_ltabs != null) {
        return this.m_ltabs.get(this.m_lpages.indexOf(page));
      } else {
        return page;
      }
    } else {
      return null;
    }
  }
  public static boolean isLayoutTypeDBType(String layout_type) {
    // The literal generic is accepted without shortening or registration; every other type must
    // resolve, after shortening and aliasing, to a registered layout type.
    return (getKnownLayoutTypes().contains(getShortEquivalent(layout_type)) || 
             "generic".equals(layout_type));
  }  
  public static boolean isLayoutTypeSchedulerType(String layout_type) {
    // Checks only the raw prefix, without shortening or aliasing, so it also covers unregistered
    // names that start with sch, such as schPrint.
    return (layout_type != null && layout_type.startsWith("sch"));
  }
  public static boolean isLayoutTypePACSStudyOrderOrReportType(String layout_type) {
    // Null is rejected before the name is shortened.
    if (layout_type == null) return false;
    String shortType = getShortEquivalent(layout_type);
    // Of the four accepted names, only pacsStudy is registered in this class; the others are
    // matched by name after shortening and aliasing.
    return ("pacsStudy".equals(shortType) ||
            "pacsStudyEdit".equals(shortType) ||
            "report".equals(shortType) ||
            "wvreport".equals(shortType));
  }

}
