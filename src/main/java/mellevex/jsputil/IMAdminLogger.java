package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import static mellevex.util.OperLogEntry.FIELD.*;

/**
 * Utility class used to log the actions in the user administration
 * console into the Operation Log.
 * The state of the user is read as Properties from the database before
 * and after the user is modified. Then the Properties are compared
 * and modifications are logged. The admin user is not modified and has
 * to be passed to the constructor.
 * For the modification to work, both of the states have to be set.
 * Or the new state after deletion.
 * The final log message is written with <code>writeLog()</code>.
 */
public class IMAdminLogger {
  /**
   * The admin id is logged as USER on every entry; it is fixed at construction and never compared.
   */
  private final String        m_modUser;   // Admin user who makes the modification
  
  private String        m_mUser;     // Modified user
  /**
   * Both flags start true, so writeLog reports MODIFY unless a state read finds no row. The pair
   * (was, is) then selects DELETE or CREATE.
   */
  private boolean       m_wasExisting = true;
  private boolean       m_isExisting  = true;
  private Properties    m_oldState;
  private Properties    m_newState;
  private final boolean       m_isGroup;
  private final String []     USERROWS      = {"ID", "PASSWD", "USERNAME", "EMAIL", "ADDRESS", "PHONE1", "PHONE2", "AGROUP", "RIGHTS", "USRAUTHTARGET"};
  private final String []     GROUPROWS     = {"ID", "RIGHTS", "GRPAUTHTARGET"};
  private String        m_table;     // DB table used to read properties
  private String []     m_row;       // String array of the rows read into the properties

  private final Syslog operLogger;
  
  public static Syslog s_operLogger = new Syslog("IMAdminLogger",
                                                 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

  
  /**
   * Constructor for the IMAdminLogger for the modification of Users or Groups.
   * Initializes a Properties for the "old state".
   * @param adminUser user id of the admin making the modification
   * @param modifiedUser user id of the modified user or group
   * (a leading # is removed)
   * @param isGroup <code>true</code> if modifications affect a group
   */
  public IMAdminLogger(String adminUser, String modifiedUser, boolean isGroup) {
    m_modUser = adminUser;
    m_mUser   = modifiedUser;
    // The stored id never carries the leading #. writeLog adds it back for groups only, e.g.
    // "#staff" is queried as "staff" and logged as "#staff".
    if (m_mUser.startsWith("#")) m_mUser = m_mUser.substring(1);
    // An empty old state means writeLog finds no keys to compare, so a modification logs nothing
    // unless one of the setOldState variants has been called.
    m_oldState = new Properties();
    m_isGroup = isGroup;
    if (m_isGroup) {
      m_table = IMEnvBase.getEnv("GROUPSTBL");
      m_row   = GROUPROWS;
    } else {
      m_table = IMEnvBase.getEnv("ACCESSTBL");
      m_row   = USERROWS;
    }
    operLogger = new Syslog("IMAdminLogger", 0,
                            IMEnvBase.getEnv("LOG_OPER_FACILITY"));
  }
  
  
  /**
   * Constructor for the IMAdminLogger for the modification of Users.
   * Initializes a Properties for the "old state".
   * @param admUser user id of the admin making the modification
   * @param modUser user id of the modified user
   */
  public IMAdminLogger(String admUser, String modUser) {
    m_modUser = admUser;
    m_mUser   = modUser;
    if (m_mUser.startsWith("#")) m_mUser = m_mUser.substring(1);
    m_oldState = new Properties();
    m_isGroup = false;
    m_table = IMEnvBase.getEnv("ACCESSTBL");
    m_row   = USERROWS;
    operLogger = new Syslog("IMAdminLogger", 0,
                            IMEnvBase.getEnv("LOG_OPER_FACILITY"));
  }
  

  /**
   * Reads the values from the database and writes them into a Properties.
   * @return returns a Properties containing all the values
   * from the access config table or <code>null</code> if the read failed.
   */
  private Properties readCurrentState(boolean isNewState) {
    Properties rProp = new Properties();
    PreparedStatement prs = null;
    try {
      // create the list of columns for the SQL statement
      String columns = "";
      // Builds ", ID, RIGHTS, ..." and then drops the first two characters, e.g. "ID, RIGHTS,
      // GRPAUTHTARGET" for groups. This relies on m_row never being empty.
      for (int i = 0; i< m_row.length; ++i) columns += ", " + m_row[i];
      columns = columns.substring(2);      
    
      // create the prepared statement and run the query
      String smt = "SELECT "+ columns +" FROM "+ m_table +" WHERE ID=?";
      prs = IMEnv.getDB().prepareStatement(smt);
      prs.setString(1, m_mUser);
      ResultSet rst = prs.executeQuery();
      // if we come up empty then the modified user is not in the database yet ...
      if (rst.next()) {
        String value;
        for (int i = 0; i < m_row.length; ++i) {
          value = rst.getString(m_row[i]);
          // Properties rejects null values, so SQL NULL is stored as a marker. A change from NULL
          // to a value then shows up as a difference.
          if (value == null) value = "NULL_value";
          rProp.setProperty(m_row[i], value);
        } 
      }
      else {
        // When no row is found, only the flag for the state being read is cleared. writeLog
        // compares both flags to tell CREATE from DELETE.
        if (isNewState)
          m_isExisting = false;
        else
          m_wasExisting = false;
      }
      return rProp;
    }
    catch (SQLException se) {
      // null tells setOldState/setNewState that the read failed; they return false.
      return null;
    }
    finally {
      try { if (prs != null) prs.close(); } catch (Throwable t) { }
    }
  }
  
  
  /**
   * Sets the "old state" so that it can be compared with the 
   * "new state" to determine modification.
   * @param prop Properties containing the "old state"
   * @return returns always <code>true</code>
   */
  public boolean setOldState(Properties prop) {
    m_oldState = prop;
    return true;
  }
  
  
  /**
   * Reads the "old state" of a DB entry from the database into the 
   * Property m_oldState. Forwards the call to <code>readCurrentState()</code>.
   * @return returns <code>true</code> on success
   */
  public boolean setOldState() {
    m_oldState = readCurrentState(false);
    if (m_oldState == null) return false;
    else return true;
  }
  
  
  /**
   * Sets the new state of the modified entry for comparison with the "old state"
   * @param prop Properties containing the new state of the info
   * @return returns always <code>true</code>
   */
  public boolean setNewState(Properties prop) {
    m_newState = prop;
    return true;
  }
  
  
  /**
   * Gets the current entry from the database, e.g. after modification, and creates
   * the Properties object out of it.
   * @return returns <code>false</code> if Properties could not created
   */
  public boolean setNewState() {
    m_newState = readCurrentState(true);
    if (m_newState == null) return false;
    else return true;
  }
  
  
  /**
   * Compares "old" and "new" state and writes a suitable log entry into the log.
   * @throws SQLException if a database error occurs
   */
  public void writeLog() throws SQLException {
    // Keys come from the old state only, so a column present only in the new state is never
    // compared.
    Enumeration    enm = m_oldState.propertyNames();
    String         key;
    String         newS;
    String         oldS;
    String         action = "MODIFY";
    boolean        creatOrDel = false;
        
    if (m_wasExisting && !m_isExisting) {
      action = "DELETE";
      creatOrDel = true;
    }
    // If neither read found a row, both tests fail and the action stays MODIFY.
    if (!m_wasExisting && m_isExisting) {
      action = "CREATE";
      creatOrDel = true;
    }

    OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.ADMIN,
                                        "user" + action);
    ole.setField(USER, m_modUser);
    ole.setField(USER_GROUP_OR_USER, m_isGroup ? "GROUP" : "USER");
    ole.setField(USER_MODIFIED_USER, (m_isGroup ? "#" : "") + m_mUser);
    if (!m_isGroup) {
      String cRights;
      if ((cRights = IMAdminToolbox.getRightsForUser(m_mUser)) != null) {
        ole.setField(USER_CURRENT_RIGHTS, cRights); // rights of this mod. user
      }
      String cGroup;
      if ((cGroup = IMAdminToolbox.getUserGroup(m_mUser)) != null) {
        ole.setField(USER_CURRENT_GROUP, cGroup); // group of this mod. user
      }
        
      // get(0) throws on an empty list. The exception is only logged, and the entry goes out
      // without an auth agent.
      try {
        ole.setField(USER_CURRENT_AUTH_AGENT,
                     IMAdminToolbox.getAuthTargets(m_mUser).get(0));
      } 
      catch (Exception e) {
        Helper.ERRORLOG(Helper.throwable2String(e));
      }
    } else {
      String cRights;
      if ((cRights = IMAdminToolbox.getRightsForGroup(m_mUser)) != null) {
        ole.setField(USER_CURRENT_RIGHTS, cRights); // rights of this mod. group
      }
      try {
        ole.setField(USER_CURRENT_AUTH_AGENT,
                     IMAdminToolbox.getGroupAuthTargets(m_mUser).get(0));
      }
      catch (Exception e) {
        Helper.ERRORLOG(Helper.throwable2String(e));
      }
    }

    // Create and delete write a single entry with no per-column diff.
    if (creatOrDel) {
      ole.log(operLogger, 6);
    } else { // process "normal" modification
      while (enm.hasMoreElements()) {
        key = (String) enm.nextElement();
        newS = m_newState.getProperty(key);
        // A key missing from the new state compares as "-empty-", so it is logged as changed
        // unless the old value is that same text.
        if (newS == null) newS = "-empty-";

        oldS = m_oldState.getProperty(key);
                
        if (newS.equals(oldS)) continue;   // --> same string, no modification
        else {
          // The password column is still reported as modified, but both values are masked.
          if ("PASSWD".equals(key)) {
            // we don't write PW into log
            oldS = newS = "******";
          }
          // One entry object is reused for every key. Each log call writes the common fields plus
          // this key's fields, which the next changed key overwrites.
          ole.setField(USER_MODIFIED,     key);
          ole.setField(USER_OLDVALUE,     oldS);
          ole.setField(USER_NEWVALUE,     newS);
          ole.log(operLogger, 6);
        }
      }
    }
  }


  /**
   * Logs a deletion directly, without a before/after comparison. Rights are only added if the row
   * still exists, so this has to run before the row is removed.
   */
  public static void logDeletion(IMSession ims, String userName,
                                 boolean isGroup)
      throws SQLException {
    String table = isGroup ? IMEnvBase.getEnv("GROUPSTBL") :
        IMEnvBase.getEnv("ACCESSTBL");

    OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.ADMIN,
                                        "userDELETE");
    ole.setField(USER, ims.regID);
    ole.setField(USER_GROUP_OR_USER, isGroup ? "GROUP" : "USER");
    ole.setField(USER_MODIFIED_USER, isGroup ? "#" + userName : userName);
    PreparedStatement prs =
      IMEnv.getDB().prepareStatement(
        "SELECT RIGHTS FROM " + table + " WHERE ID=?");
    try {
      prs.setString(1, userName);
      ResultSet rst = prs.executeQuery();
      if (rst.next()) {
        ole.setField(USER_CURRENT_RIGHTS, IMTypeur.applyForcedRights(rst.getString("RIGHTS")));
      }
    } finally {
      prs.close();
    }
    ole.log(s_operLogger, 6);
  }

  public static void logFileAction(IMSession ims, String userName, String list,
                                   String filePath, String action,
                                   String sourceUser) {
    logFileAction(ims, userName, list, filePath, action, sourceUser, null);
  }

  public static void logFileAction(IMSession ims, String userName, String list,
                                   String filePath, String action,
                                   String sourceUser, String filePath2) {
    // The user table is searched first and the groups table only when no user row exists, so an id
    // present in both is logged as a user.
    boolean isGroup = false;
    if (userName.startsWith("#")) {
      userName = userName.substring(1);
    }
    // This is the rights text logged when neither table has the id or the lookup throws. The
    // exception is swallowed so the file action is still logged.
    String currentRight = " -";
    PreparedStatement prs = null;
    try {
      prs =
          IMEnv.getDB().prepareStatement(
          "SELECT RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") +
          " WHERE ID=?");
      prs.setString(1, userName);
      ResultSet rst = prs.executeQuery();
      if (rst.next()) {
        isGroup = false;
        currentRight = IMTypeur.applyForcedRights(rst.getString("RIGHTS"));
        rst.close();
      } else {
        prs.close();
        prs = IMEnv.getDB().prepareStatement(
            "SELECT RIGHTS FROM " +
            IMEnvBase.getEnv("GROUPSTBL") +
            " WHERE ID=?");
        prs.setString(1, userName);
        rst = prs.executeQuery();
        if (rst.next()) {
          isGroup = true;
          currentRight = IMTypeur.applyForcedRights(rst.getString("RIGHTS"));
          rst.close();
        }
      }
    } catch (Exception ex) {}
    finally {
      try { if (prs != null) prs.close(); } catch (Throwable t) { }
    }

    OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.ADMIN,
                                        "userMODIFY");

    ole.setField(USER, ims.regID);
    ole.setField(USER_GROUP_OR_USER, isGroup ? "GROUP" : "USER");
    ole.setField(USER_MODIFIED_USER, isGroup ? "#" + userName : userName);
    ole.setField(USER_CURRENT_RIGHTS, currentRight);
    if (!isGroup) {
      String cGroup;
      if ((cGroup = IMAdminToolbox.getUserGroup(userName)) != null) {
        ole.setField(USER_CURRENT_GROUP, cGroup); // group of this mod. user
      }

      try {
        ole.setField(USER_CURRENT_AUTH_AGENT,
                     IMAdminToolbox.getAuthTargets(userName).get(0));
      } catch (Exception e) {
        Helper.ERRORLOG(Helper.throwable2String(e));
      }
    }

    // A null list marks a single-file action; otherwise the list type is logged as well.
    ole.setField(USER_MODIFIED, list==null ? "FILE" : "LIST");
    ole.setField(USER_LISTTYPE, list);
    ole.setField(USER_FILENAME, filePath);
    ole.setField(USER_SUBACTION, action);
    ole.setField(USER_SOURCEUSER, sourceUser);
    ole.setField(USER_NEWFILENAME, filePath2);
    ole.log(s_operLogger, 6);
  }

  public static void logCopyAction(IMSession ims, String[] users, String list,
                                   String filePath, String sourceUser,
                                   Set<String> excluded) {
    for (int i = 0; i < users.length; ++i) {
      // Ids in excluded are skipped; a null set skips none.
      if (excluded != null && excluded.contains(users[i]))
        continue;
      // The caller's users array is changed in place.
      int i1 = users[i].indexOf("#");
      if (i1 != -1)
        users[i] = users[i].substring(i1);

        logFileAction(ims, users[i], list, filePath, "COPY", sourceUser);
    }
  }
}
