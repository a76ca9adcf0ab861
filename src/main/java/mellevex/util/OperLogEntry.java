/*
 * Collects one operational-log event (a level, an action string and an array of positional field
 * values) and sends it out twice. It always goes out as one syslog line. For levels other than
 * OBJECT and SERIES it is also written as a Properties set to a log table through
 * SchedulerInterface. An entry is built with a constructor or setters and its slots are filled
 * with setField or setBasicStudyFields; then one of the log methods is called. Inside log,
 * handleSpecificMessages turns the action and its slots into a readable sentence stored under
 * "0LIN", and some actions add extra properties. At STUDY level, order fields are also pulled from
 * the database by study UID.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Represents an entry for the operational log
 */
public class OperLogEntry {


  /**
   * Fields which can be set to track source/custom of action
   */
  public enum FIELD {
    /**
     * General event slots 0 to 19; each constant's number is both its position in m_fields and its
     * position in the space-separated syslog line.
     */
    USER(0),
    FNAME(1),
    STUDY(2),
    PNAME(3),
    MODALITY(4),
    HOST(5),
    SIZE(6),
    BODYPART(7),
    DERIVED(8),
    RESERVED3(9),
    PARTIAL(10),
    CHANGES(11),
    MESSAGE(12),
    PID(13),
    ACCNO(14),
    STUDYDATE(15),
    INSTITUTION(16),
    STUDYDESCR(17),
    MOVETARGET(18),
    STATUS(19),
    /**
     * AUTHOR uses slot 13 like PID, and MAINST uses slot 14 like ACCNO, so in one entry setting
     * either one overwrites the other.
     */
    AUTHOR(13),
    MAINST(14),
    
    /**
     * Server-settings slots restart at 1 and so share positions with the general group; for
     * example SERVER_DICOM_TCP_PORT writes the same slot as FNAME, and the syslog line shows only
     * the stored value, not which constant set it.
     */
    SERVER_DICOM_TCP_PORT(1),
    SERVER_DICOM_TLS_PORT(2),
    SERVER_DICOM_STORAGE_AE(3),
    SERVER_DICOM_ARCHIVE_AE(4),
    SERVER_DICOM_PREFERRED_TS(5),
    SERVER_DICOM_MAX_PDU(6),
    SERVER_DICOM_RECEIVE_TIMEOUT(7),
    SERVER_DICOM_SEND_TIMEOUT(8),
    SERVER_DICOM_CASESENSITIVE(9),
    SERVER_DICOM_EMPTYMATCHING(10),
    SERVER_PRIOR_LOCALONLY(11),
    SERVER_HL7_ONOFF(12),
    SERVER_HL7_PORT(13),
    SERVER_HL7_APPID(14),
    SERVER_HL7_FACID(15),
    SERVER_INSTITUTION(16),
    SERVER_SECURITY_ONOFF(17),
    SERVER_SECURITY_INACTIVITY_TIMEOUT(18),
    SERVER_SECURITY_AUTH_AGENT(19),
    SERVER_LOCAL_IP(19),
    SERVER_DISK_SAFETY_FREE(20),
    SERVER_DISK_MINIMAL_CACHE(21),
    SERVER_PRODUCT_TYPE(22),
    SERVER_NORMALITY_STATE(23),
    SERVER_NORMALITY_REPORT(24),
    SERVER_NORMALITY_DEFAULT(25),
    SERVER_REGULAR_PURGE_STUDIES(26),
    SERVER_REGULAR_PURGE_FINALS(27),
    SERVER_REGULAR_PURGE_ORDERS(28),
    SERVER_FILTERED_LIMIT(29),
    SERVER_TIMER_LOCK_TIMEOUT(30),
    SERVER_TIMER_CURL_TIMEOUT(31),
    SERVER_CORRECTION_EDIT_MODE(32),
    SERVER_CORRECTION_CORRECTION_MODE(33),
    SERVER_ERROR_MESSAGE(34),
    SERVER_STUDY_DELETE_MODE(35),
    SERVER_REPORTPANEL_DELIMCLEANUP(36),
    SERVER_REPORTPANEL_MARKERBEGIN(37),
    SERVER_REPORTPANEL_MARKEREND(38),
    
    /**
     * Merge-settings slots, again numbered from 1, read back by the merge* branches of
     * handleSpecificMessages.
     */
    MERGE_SOURCES_MODALITY(1),
    MERGE_SOURCES_MODALITY_TMP(2),
    MERGE_SOURCES_PERF_PHYS(3),
    MERGE_SOURCES_PERF_PHYS_TMP(4),
    MERGE_SOURCES_DESCRIPTION(5),
    MERGE_SOURCES_DESCRIPTION_TMP(6),
    MERGE_SOURCES_BODYPART(7),
    MERGE_SOURCES_BODYPART_TMP(8),
    MERGE_SOURCES_READING_PHYS(9),
    MERGE_SOURCES_READING_PHYS_TMP(10),
    MERGE_SOURCES_ACCNO(11),
    MERGE_SOURCES_ACCNO_TMP(12),
    MERGE_SOURCES_PNAME(13),
    MERGE_SOURCES_PNAME_TMP(14),
    MERGE_SOURCES_PID(15),
    MERGE_SOURCES_PID_TMP(16),
    MERGE_SOURCES_REF_PHYS(17),
    MERGE_SOURCES_REF_PHYS_TMP(18),
    MERGE_SOURCES_PSEX(19),
    MERGE_SOURCES_PSEX_TMP(20),
    MERGE_SOURCES_PDOB(21),
    MERGE_SOURCES_PDOB_TMP(22),
    MERGE_SOURCES_REC_PHYS(23),
    MERGE_SOURCES_REC_PHYS_TMP(24),    
    MERGE_AUTO_CORRECTION(25),
    MERGE_CORRECTION(26),
    MERGE_PATIENT(27),
    
    /**
     * Device slots; from DEVICE_AUTOGET the numbering restarts at 6, so those constants share
     * slots with the earlier device constants of the same number.
     */
    DEVICE_ID(1),
    DEVICE_HOST(2),
    DEVICE_PORT(3),
    DEVICE_PROTOCOL(4),
    DEVICE_TYPE(5),
    DEVICE_SERVICES_MITRA_TIMEOUT(6),
    DEVICE_SERVICES_MWL_FROM(7),
    DEVICE_SERVICES_MWL_TO(8),
    DEVICE_SERVICES_PROMISCUOUS(9),
    DEVICE_QRSETTINGS_LIMIT(10),
    DEVICE_HL7_SORTER_VMD(11),
    DEVICE_PRINTER_CFG(12),
    DEVICE_ERROR_MESSAGE(13),
    DEVICE_CATEGORY(14),
    DEVICE_AUTOGET(6),
    DEVICE_AUTORTV(7),
    DEVICE_AUTOFWD(8),
    DEVICE_UNEDIT(9),
    DEVICE_STORE_U(10),
    DEVICE_STORE_P(11),
    DEVICE_QR_U(12),
    DEVICE_QR_P(13),
    DEVICE_MWL_U(14),
    DEVICE_MWL_P(15),
    DEVICE_RESMAN_U(16),
    DEVICE_RESMAN_P(17),
    DEVICE_MITRA_P(18),
    DEVICE_COMMIT_U(19),
    DEVICE_AE(20),
    DEVICE_RECEIVE_TIMEOUT(21),
    DEVICE_SEND_TIMEOUT(22),
    DEVICE_HL7_VMD(23),
    DEVICE_HL7_ACK(24),
    DEVICE_HL7_PATIENT_U(25),
    DEVICE_HL7_PATIENT_P(26),
    DEVICE_HL7_ORDER_U(27),
    DEVICE_HL7_ORDER_P(28),
    DEVICE_HL7_REPORT_U(29),
    DEVICE_HL7_REPORT_P(30),
    DEVICE_HL7_APPID(31),
    DEVICE_HL7_FACID(32),
    DEVICE_REDIRECT_LOCAL(33),
    DEVICE_REDIRECT_URL(34),
    DEVICE_CHILD_LAN_IP(35),
    DEVICE_EDIT_ERROR_MESSAGE(36),
    
    /**
     * User-management slots read by the importusers, userDELETE, userCREATE and userMODIFY
     * branches.
     */
    USER_GROUP_OR_USER(1),
    USER_MODIFIED_USER(2),
    USER_CURRENT_RIGHTS(3),
    USER_MODIFIED(4),
    USER_OLDVALUE(5),
    USER_NEWVALUE(6),
    USER_LISTTYPE(7),
    USER_FILENAME(8),
    USER_SUBACTION(9),
    USER_SOURCEUSER(10),
    USER_NEWFILENAME(11),
    USER_CURRENT_GROUP(12),
    USER_CURRENT_AUTH_AGENT(14),
        
    /**
     * Holds the name of the restarted component for the componentrestart action.
     */
    COMPONENT_RESTART(1),
    
    /**
     * Session-related slots, numbered from 1 like the other groups.
     */
    OTHER_SID(1),
    OTHER_IP(2),
    OTHER_WSID(3),
    
    /**
     * Slots copied into the "0LTD" and "0LTP" properties when the level is TIMESTAMP.
     */
    TIMESTAMP_DIFFSECONDS(1),
    TIMESTAMP_PARENT(2),
    
    /**
     * Slot 20, one past the general group's last index, read only by the fax branch.
     */
    FAX_NUMBER(20),
    
    /**
     * Sizes the initial m_fields array at 50 entries; it bounds the array rather than naming a
     * value to store.
     */
    MAX(50),
    ;
    
    int m_index;
    FIELD(int index) {
      m_index = index;
    }
    int getIndex() {
      return m_index;
    }
  }

  /**
   * Event scope; the name string is the second token of the syslog line and the "0LTA" property,
   * and log() branches on the constant to decide which properties to write.
   */
  public enum LEVEL {
ADMIN("ADMIN"),
OBJECT("OBJECT"),
OTHER("OTHER"),
SERIES("SERIES"),
STUDY("STUDY"),
/**
 * This name contains a space, so in the syslog line it appears as two space-separated tokens.
 */
LDAP("LDAP Configuration"),
    
/**
 * At this level log() adds the time-difference and parent slots to the table properties.
 */
TIMESTAMP("TIME"),
    
    ;
    String m_name;
    LEVEL(String name) {
      m_name = name;
    }
    public String getName() {
      return m_name;
    }
  }

  public static final int TIME_LOGGING_EPSILON_SECONDS = 2;

  LEVEL m_level;
  String m_action;

  /**
   * Positional values indexed by FIELD.getIndex(); it starts with 50 null slots and grows only
   * through setField(int, String). A null slot prints as "-" in syslog and produces no table
   * property.
   */
  String[] m_fields = new String[FIELD.MAX.getIndex()];

  /**
   * Filled once when the class loads; membership is an exact, case-sensitive match on the action
   * string.
   */
  static final Set<String> m_actionsToDecode = new HashSet<String>();
  static {
    m_actionsToDecode.add("quickview");
    m_actionsToDecode.add("patientfolder");
    m_actionsToDecode.add("unfinal");
    m_actionsToDecode.add("edit");
    m_actionsToDecode.add("fwd");
    m_actionsToDecode.add("shortcut");
    m_actionsToDecode.add("copy");
    m_actionsToDecode.add("detach");
    m_actionsToDecode.add("moveshortcut");
    m_actionsToDecode.add("put_to_archive");
    m_actionsToDecode.add("put_to_noarchive");
    m_actionsToDecode.add("export");
    m_actionsToDecode.add("merge");
    m_actionsToDecode.add("delete");
  }

  /**
   * Level and action are stored as given; log() puts m_action into a Properties object and calls
   * startsWith on it, so an entry that reaches table logging needs a non-null action.
   */
  public OperLogEntry(LEVEL level, String action) {
    m_level = level;
    m_action = action;
  }

  /**
   * Defaults to OTHER with no action; setAction must run before log() unless the level is changed
   * to OBJECT or SERIES, which skip table logging.
   */
  public OperLogEntry() {
    this(LEVEL.OTHER, null);
  }

  public void setLevel(LEVEL level) {
    m_level = level;
  }

  public void setAction(String action) {
    m_action = action;
  }

  /**
   * A null value leaves the slot as it is, so this can fill gaps without erasing values already
   * set.
   */
  public void setFieldIfNotNull(FIELD item, String value) {
    if(value != null) {
      setField(item, value);
    }
  }

  /**
   * When the index is past the end, the array grows to fieldIndex + 10 and old values are copied:
   * index 55 on the 50-slot array gives a 65-slot array. Negative indexes are not checked and
   * throw.
   */
  public void setField(int fieldIndex, String value) {
    if(fieldIndex >= m_fields.length) {
      String[] grown = new String[fieldIndex + 10];
      for(int i = 0; i < m_fields.length; i++) {
        grown[i] = m_fields[i];
      }
      m_fields = grown;
    }
    m_fields[fieldIndex] = value;
  }

  public void setField(FIELD fieldIndex, String value) {
    setField(fieldIndex.getIndex(), value);
  }

  /**
   * Null and the "-" placeholder are both skipped, so the property stays absent instead of
   * becoming "-".
   */
  private void setIfNotNull(Properties props, String property, int fieldIndex) {
    if(fieldIndex > m_fields.length) {
      return;
    }
    String value = m_fields[fieldIndex];
    if(value == null || "-".equals(value)) {
      return;
    }
    props.setProperty(property, value);
  }

  /**
   * Same null-or-"-" rule as setIfNotNull, returned as a boolean for the branch defaults below.
   */
  private boolean notNull(FIELD item) {
    String value = m_fields[item.getIndex()];
    if(value == null || "-".equals(value)) {
      return false;
    }
    return true;
  }

  /**
   * Raw slot value, which may be null or "-".
   */
  private String getValue(FIELD item) {
    return m_fields[item.getIndex()];
  }

  /**
   * Only null is replaced by defValue; a stored "-" is returned as is. Callers pass "-" as the
   * default so that one comparison against "-" covers both the unset and the placeholder case.
   */
  private String getValue(FIELD item, String defValue) {
    String value = m_fields[item.getIndex()];
    if(value == null) {
      return defValue;
    }
    return m_fields[item.getIndex()];
  }

  /**
   * Picks one branch by exact match on m_action (only "sign" uses a prefix) and stores the
   * resulting sentence as "0LIN"; many branches also write the logTarget key or "0LHO". Must run
   * after log() sets "0LTY", because the fwd branch reads it. Unmatched actions fall back to the
   * MESSAGE slot.
   */
  private void handleSpecificMessages(Properties props) {
    // Never reassigned, so the prefix added to every sentence below is empty.
    String errorMessage = "";
    String modality;
    String user;
    String fname;
    String message;

    // Modality and user fall back to "-" and "Unknown user" when their slots are null or "-".
    modality = "-";
    if (notNull(FIELD.MODALITY)) {
      modality = getValue(FIELD.MODALITY);
    }

    if (notNull(FIELD.USER)) {
      user = getValue(FIELD.USER);
    }
    else {
      user = "Unknown user";
    }

    // Unlike modality, fname keeps a stored "-", because this getValue overload replaces only
    // null.
    fname = getValue(FIELD.FNAME, "-");
    String host = null;
    if(notNull(FIELD.HOST)) {
      host = getValue(FIELD.HOST);
    }

    // Null becomes "-" so the ADMIN check and the display formatting below always get a string.
    String patName = getValue(FIELD.PNAME);
    if(patName == null) {
      patName = "-";
    }
    
    if(!LEVEL.ADMIN.equals(m_level) && !"-".equals(patName)) {
      setField(FIELD.PNAME, patName);
    }

    // Display formatting through the "PN" type happens after the write-back, so the slot keeps the
    // stored name while sentences use the display form.
    patName = IMType.getTypeFor("PN").displayText(patName);
    // A stored "-" becomes null so that the delete, edit and fwd branches can turn any real value
    // into " partial" and the rest into "".
    String partial = getValue(FIELD.PARTIAL);
    if("-".equals(partial)) {
      partial = null;
    }

    // Property key shared by the branches that record the details of a change.
    String logTarget = "0LCV";

    // Example: user "u1", PARTIAL "1", name "X" gives "u1 partial deleted X".
    if ("delete".equals(m_action)) {
      partial = partial == null ? "" : " partial";
      message = errorMessage + user + partial + " deleted " + patName;
    }
    else if ("open".equals(m_action)) {
      message = errorMessage + user + " opened " + patName + " [" + modality + "]";
      // host is non-null only when the HOST slot held a value other than "-".
      if(host != null) {
        message = message + " redirected to " + host;
      }
    }
    else if("prefetch".equals(m_action)) {
      message = errorMessage + user + " prefetched " + patName + " [" + modality + "]";
    }
    else if("put_to_archive".equals(m_action)) {
      // Built from PID, ACCNO, STUDYDESCR and STUDYDATE with "-" for gaps; the user is not named.
      message = errorMessage + "Archiving object. " + 
            "PID:" + getValue(FIELD.PID, "-") + ", " +
            "AccNo:" + getValue(FIELD.ACCNO, "-") + ", " + 
            getValue(FIELD.STUDYDESCR, "-") + ", " +
            "StyDateTime:" + getValue(FIELD.STUDYDATE, "-");
    }
    else if("webviewer".equals(m_action)) {
      message = errorMessage + user + " viewed a study in the Web Viewer (Study UID:" + getValue(FIELD.STUDY, "-") + ")";
    } else if("acquire".equals(m_action) || "retreive".equals(m_action) ||
              "import".equals(m_action)) { 
      // "import" takes "ed " and gives "imported study: ..."; "acquire" takes "d " and gives
      // "acquired study: ...".
      String format = "import".equals(m_action) ? "ed " : "d ";
      message = errorMessage + m_action + format + "study: " + patName + " [" + modality + "]";
    }
    else if ("mainst".equals(m_action)) {
      // CHANGES is expected as "key=value" and only the text after the first "=" is displayed:
      // "mainst=READ" passes "READ" to the "st" type.
      String message2 = getValue(FIELD.CHANGES);
      String changes = null;
      int pos = -1;
      if(message2 != null) {
        pos = message2.indexOf("=");
      }
      if(pos != -1) {
        changes = IMType.getTypeFor("st").display(message2.substring(pos+1));
      }
      // With CHANGES null, missing "=", or a null display result, the MESSAGE slot is used
      // instead.
      if(null == changes) {
        message2 = getValue(FIELD.MESSAGE);
        changes = IMType.getTypeFor("st").display(message2);
      }
      // Writes both the change record and "0LST"; at STUDY level log() afterwards copies the
      // STATUS slot into "0LST" when it holds a value, replacing this one.
      props.setProperty(logTarget, "mainst=" + changes);
      props.setProperty("0LST", changes);
      message = errorMessage + user + " changed the status of " + patName + " [" + modality + "]" + " to " + changes;
    }
    else if ("status".equals(m_action)) {
      // MESSAGE supplies the verb of the sentence and STATUS the new state, shown through the "st"
      // type.
      String message2 = getValue(FIELD.MESSAGE);
      String changes = IMType.getTypeFor("st").display(getValue(FIELD.STATUS));
      message = errorMessage + user + " "
              + message2 + " the status of "
              + patName + " [" + modality + "]" +
              " to " + changes;
      props.setProperty(logTarget, "status=" + changes);
    }
    else if ("unfinal".equals(m_action)) {
      message = errorMessage + user + " set the final report or addendum of " +
              patName + " [" + modality + "] (" + fname +
              ") to preliminary (" + getValue(FIELD.MESSAGE, "-") + ")";
      // The CHANGES slot becomes the change record only when it is neither null nor "-".
      setIfNotNull(props, logTarget, FIELD.CHANGES.getIndex());
    }
    else if ("report".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      String message2 = "";
      // MESSAGE is shown through the "st" type inside the brackets.
      String changes = IMType.getTypeFor("st").display(message1);
      message = errorMessage + user + " changed " +
              "the report of " + patName + " [" + modality + "]" +
              " [" + changes + "]"
              + message2;
    }
    else if ("print".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      message = errorMessage + user + " print previewed " +
              "the report of " + patName + " [" + modality + "]" +
              " [" + message1 + "]";
    }
    else if ("fax".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      String createDT = getValue(FIELD.STUDYDATE, "-");
      // A MESSAGE other than "-" is treated as a failure reason and gives a PROBLEM sentence
      // naming the study UID; otherwise the success sentence uses STUDYDATE.
      if(!"-".equals(message1)) {
        String study = getValue(FIELD.STUDY, "-");
        String problemText = "PROBLEM: ";
        problemText += user + " tried to fax " +
                "the report of the study " +
                study + "] to the fax number: "+getValue(FIELD.FAX_NUMBER,"-");
        problemText += ", BUT: " + message1;
        message = errorMessage + problemText;
      } else {
          message = errorMessage + user + " faxed " +
              "the report of " + patName + " [" + modality + "]" +
              " [" + createDT + "]"+" to the fax number: "+getValue(FIELD.FAX_NUMBER,"-");
      }

    }
    else if ("viewreport".equals(m_action)) {
      String message1 = "";
      String createDT = getValue(FIELD.STUDYDATE, "-");
      message = errorMessage + user + " accessed " +
              "the report of " + patName + " [" + modality + "]" +
              " [" + createDT + "]" + message1;
    }
    else if ("editreport".equals(m_action)) {
      String message1 = "";
      String createDT = getValue(FIELD.STUDYDATE, "-");
      message = errorMessage + user + " edited " +
              "the report of " + patName + " [" + modality + "]" +
              " [" + createDT + "]" + message1;
    }
    else if ("quickview".equals(m_action)) {
      String message1 = "";
      String createDT = getValue(FIELD.STUDYDATE, "-");
      message = errorMessage + user + " opened " +
              "a quickview of " + patName + " [" + modality + "]" +
              " [" + createDT + "]" + message1;
    }
    else if ("patientfolder".equals(m_action)) {
      String message1 = "";
      String createDT = getValue(FIELD.STUDYDATE, "-");
      message = errorMessage + user + " opened " +
              "a patientfolder of " + patName + " [" + modality + "]" +
              " [" + createDT + "]" + message1;
    }
    else if ("order".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      String message2 = "";
      String state = IMType.getTypeFor("st").display(message1);
      message = errorMessage + user + " changed " +
              "the order of " + patName + " [" + modality + "]" +
              " [" + state + "]"
              + message2;
    }
    else if ("edit".equals(m_action)) {
      partial = partial == null ? "" : " partial";
      // The change record gets CHANGES, or "-" when that slot is null.
      props.setProperty(logTarget, getValue(FIELD.CHANGES, "-"));
      message = errorMessage + user + partial + " edited " + patName + " [" + modality + "]";
    }
    else if ("fwd".equals(m_action)) {
      partial = partial == null ? "" : " partial";
      // "0LTY" was set by log() from the severity before this method ran.
      if("ERROR".equals(props.getProperty("0LTY"))) {
        message = errorMessage + user + partial + " tried to forward " + patName +
            " [" + modality + "]" + " but an error occured.";
      }
      else {
        message = errorMessage + user + partial + " forwarded " + patName + " [" + modality + "]";
      }
    }
    else if(m_action != null && m_action.equals("merge")) {
      // Names only the patient, not the user.
      message = errorMessage + "study of " + patName + " has been corrected to order";
    }
    else if ("reportfwd".equals(m_action)) {
      String op = null;
      String ip = null;
      String logHost = "";
      // Worked case: "srv.104.AE1" has its last dot at 7 and the one before at 3, giving host
      // "srv", port "104", AE title "AE1", logged as "srv:104 [AEtitle: AE1]".
      String portInfo = host;
      // the host field holds "<host>.<port>.<AE title>"
      try {
          int pIndex = portInfo.lastIndexOf(".");
          int pIndex1 = portInfo.lastIndexOf(".", pIndex - 1);
          host = portInfo.substring(0, pIndex1);
          op = portInfo.substring(pIndex1 + 1, pIndex);
          ip = portInfo.substring(pIndex + 1);
      }
      catch (Throwable ex) {
      }
      if(host!=null) {
          logHost = host;
      }
      if(op!=null && !"".equals(op)) {
          logHost = logHost+":"+op;
      }
      if(ip!=null && !"".equals(ip)) {
          logHost = logHost+" [AEtitle: "+ip+"]";
      }
      message = errorMessage + user + " forwarded the report of " + patName + " [" + modality + "]";
      // At STUDY level log() later overwrites "0LHO" with the raw HOST slot whenever it holds a
      // value.
      props.setProperty("0LHO", logHost.length()>0?logHost:"-");
    }
    else if(m_action.startsWith("sign")) {
      message = errorMessage + user + ("signon".equals(m_action) ? " signed on" : 
        " signed off "+getValue(FIELD.MESSAGE, "-"));
    }
    else if ("copy".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      // RESERVED3 names the copy target; null or "-" means the worklist.
      String target = getValue(FIELD.RESERVED3, "-");
      if("-".equals(target)) {
        target = "the worklist";
      }
      String message2 = "";
      message = errorMessage + user + " created a copy of " +
              patName + " [" + modality + "]" +
              " to " + target + " [" + message1 + "]"
              + message2;
    }
    else if ("shortcut".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      String target = getValue(FIELD.RESERVED3, "-");
      if("-".equals(target)) {
        target = "worklist";
      }
      String message2 = "";
      message = errorMessage + user +" created a shortcut of " +
              patName + " [" + modality + "]" +
              " to " + target + " [" + message1 + "]"
              + message2;
    }
    else if ("detach".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      // The same RESERVED3 rule decides between "on the worklist" and "in <target>".
      String target = getValue(FIELD.RESERVED3, "-");
      String inWorlist;
      if("-".equals(target)) {
        inWorlist = "on the worklist";
      } else {
        inWorlist = "in "+target;
      }
      String message2 = "";
      message = errorMessage + user + " detached shortcut of " +
              patName + " [" + modality + "] " + inWorlist  + " [" + message1 + "]"
              + message2;
    }
    else if("moveshortcut".equals(m_action)) {
      String message1 = getValue(FIELD.MESSAGE, "-");
      String target = getValue(FIELD.RESERVED3, "-");
      String inWorlist;
      if("-".equals(target)) {
        inWorlist = "on the worklist";
      } else {
        inWorlist = "in "+target;
      }
      String message2 = "";
      message = errorMessage + user + " moved shortcut of " +
              patName + " [" + modality + "] " + inWorlist  +
              " due to merge/split [" + message1 + "]"
              + message2;
    }
    else if (("start".equals(m_action)) || ("stop".equals(m_action))) {
      // The sentence names only the system, not a user.
      String message1 = m_action;
      message = errorMessage + "System " + ("start".equals(message1) ? "started" : "stopped");
    }
    else if("qrarmove".equals(m_action) || "qrwlmove".equals(m_action)) {
      // MESSAGE "WS1/AR2" splits at the first "/" into rh "WS1" and rt "AR2", so "0LHO" becomes
      // "AR2\WS1"; without "/" the whole value is rh and rt stays "-".
      String rh = "-";
      String rt = "-";
      String message1 = getValue(FIELD.MESSAGE, "-");
      if(!"-".equals(message1)) {
        int position = message1.indexOf("/");
        if(position != -1) {
          rh = message1.substring(0, position);
          rt = message1.substring(position + 1);
        } else {
          rh = message1;
        }
      }
      String label = "qrarmove".equals(m_action)?"Archive":"Work List";
      label = patName+" ["+modality+"]  QR moved from "+label+" to "+rt+" [requested from: "+rh+"]";
      message = errorMessage + label;
      props.setProperty("0LHO", rt+"\\"+rh);
    } else if("componentrestart".equals(m_action)) {
      // host is reused for the component name; a MESSAGE of "-" or null means the restart
      // succeeded, and any other value means it failed.
      host = getValue(FIELD.COMPONENT_RESTART, "-");
      if("-".equals(getValue(FIELD.MESSAGE, "-"))) {
        message = errorMessage + user + " restarted: " + host;  
      } else {
        message = errorMessage + "restarting " + host + " failed";
      }
    } else if("mergeautocorrectionchanged".equals(m_action)) {
      message = errorMessage + user + " has changed Autocorrection Matching Criteria: "+
              getValue(FIELD.MERGE_AUTO_CORRECTION, "-");
    } else if("mergecorrectionchanged".equals(m_action)) {
      message = errorMessage + user + " has changed Correction List Criteria: "+
              getValue(FIELD.MERGE_CORRECTION, "-");
    } else if("mergepatient".equals(m_action)) {
      message = errorMessage + user + " has changed Patient Matching Criteria to: "+
              getValue(FIELD.MERGE_PATIENT, "-");
    } else if(m_action.equals("mergesources")) {
      message = errorMessage + user + " has changed the Default Correction Sources";
      // Only the MERGE_SOURCES_MODALITY slot is recorded, not the other source slots.
      props.setProperty(logTarget, getValue(FIELD.MERGE_SOURCES_MODALITY, "-"));
    } else if(m_action.equals("serverdicom")) {
      message = errorMessage + user + " has changed the DICOM Server Settings";
    } else if("serverpriors".equals(m_action)) {
      // Any CHANGES value other than null or "-" counts as checked, and the record holds the
      // matching true or false.
      message = errorMessage + user + " " + ("-".equals(getValue(FIELD.CHANGES, "-"))?"not checked":"checked") + " local-only version of priors page";
      props.setProperty(logTarget, "enable localonly version of prior page="+ !"-".equals(getValue(FIELD.CHANGES, "-")));
    } else if("serverhl7".equals(m_action)) {
      // An absent SERVER_ERROR_MESSAGE means success; the same pattern is used by the disk,
      // regular, timer and correction branches below.
      if("-".equals(getValue(FIELD.SERVER_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has changed HL7 server settings ("+
          getValue(FIELD.MESSAGE, "-")+ " port:"+
          getValue(FIELD.SERVER_HL7_PORT, "-")+" AppID/FacID: "+
          getValue(FIELD.SERVER_HL7_APPID, "-")+"/"+
          getValue(FIELD.SERVER_HL7_FACID, "-")+")";
      } else {
        message = errorMessage + user + " tried to change HL7 server settings but an error occured:"+
          getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
      }      
    } else if("serverinstiution".equals(m_action)) {
      message = errorMessage + user + " has changed Institution Info";
    } else if("serverlocalip".equals(m_action)) {
      message = errorMessage + user + " has changed Local IP settings";
    } else if("serversecurity".equals(m_action)) {
      message = errorMessage + user + " has changed Security Settings";
      // A null auth agent leaves the clause out; otherwise it is rendered through
      // IMTypeat.displayATEnglish.
      String authAgent = getValue(FIELD.SERVER_SECURITY_AUTH_AGENT);
      props.setProperty(logTarget, "secure connection=" + getValue(FIELD.SERVER_SECURITY_ONOFF, "-")+", "+
              "timeout="+getValue(FIELD.SERVER_SECURITY_INACTIVITY_TIMEOUT, "-")+
              (authAgent==null?"":", authentication agent="+ IMTypeat.displayATEnglish(authAgent)));
    } else if("serverdisk".equals(m_action)) {
      if("-".equals(getValue(FIELD.SERVER_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has set Disk Limit Settings";
        props.setProperty(logTarget,"safety free limit=" + getValue(FIELD.SERVER_DISK_SAFETY_FREE, "-")+", "+
              "min. cache size="+getValue(FIELD.SERVER_DISK_MINIMAL_CACHE, "-"));
      } else {
        message = errorMessage + user + " tried to change Disk Limit Settings but an error occured: "+
          getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
      }      
    } else if("serverproduct".equals(m_action)) {
      message = errorMessage + user + " has changed Product Type Settings";
      props.setProperty(logTarget,"Product type=" + getValue(FIELD.SERVER_PRODUCT_TYPE, "-"));
    } else if("servernormality".equals(m_action)) {
      message = errorMessage + user + " has changed Normality Settings";
      // Both flags read true only for the exact string "true"; any other value, "-" included,
      // gives false.
      props.setProperty(logTarget, "displayed label=" + getValue(FIELD.SERVER_NORMALITY_STATE, "-") +", "+
              "show normality status on report edit panel="+("true".equals(getValue(FIELD.SERVER_NORMALITY_REPORT, "-")))+", "+
              "default state of the normality field is Normal="+ "true".equals(getValue(FIELD.SERVER_NORMALITY_DEFAULT, "-")));
    } else if("serverregular".equals(m_action)) {
      if("-".equals(getValue(FIELD.SERVER_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has changed Regular Tasks settings";
        props.setProperty(logTarget,"purge regular study=" + getValue(FIELD.SERVER_REGULAR_PURGE_STUDIES, "-") +", "+
              "final="+getValue(FIELD.SERVER_REGULAR_PURGE_FINALS, "-")+", "+
              "regular=" + getValue(FIELD.SERVER_REGULAR_PURGE_ORDERS, "-"));
      } else {
        message = errorMessage + user + " tried to change Regular Tasks but an error occured:"+
          getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
      }      
    } else if("serverfiltered".equals(m_action)) {
      message = errorMessage + user + " has changed Filtered List Settings";
      // A limit of "-1" is written as "full list", "0" as "no list", and any other value as
      // itself.
      props.setProperty(logTarget,"limit of options in Select box="+
              ("-1".equals(getValue(FIELD.SERVER_FILTERED_LIMIT, "-"))?
              "full list":
                ("0".equals(getValue(FIELD.SERVER_FILTERED_LIMIT, "-"))?
              "no list":getValue(FIELD.SERVER_FILTERED_LIMIT, "-"))));
    } else if("servertimer".equals(m_action)) {
      if("-".equals(getValue(FIELD.SERVER_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has changed Timer Settings";
        props.setProperty(logTarget,"lock timeout=" + getValue(FIELD.SERVER_TIMER_LOCK_TIMEOUT, "-")+", "+
              "curl timeout="+getValue(FIELD.SERVER_TIMER_CURL_TIMEOUT, "-"));
      } else {
        message = errorMessage + user + " tried to change Timer Settings but an error occured:"+
          getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
      }
    } else if("servercorrection".equals(m_action)) {
      if("-".equals(getValue(FIELD.SERVER_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has changed Edit/Correction Settings";
        props.setProperty(logTarget, "default edit mode=" + getValue(FIELD.SERVER_CORRECTION_EDIT_MODE, "-") +", "+
              "correction mode="+getValue(FIELD.SERVER_CORRECTION_CORRECTION_MODE, "-")+", "+
              "study delete mode = " + getValue(FIELD.SERVER_STUDY_DELETE_MODE, "-"));
      } else {
        message = errorMessage + user + " tried to change Edit/Correction Settings but an error occured:"+
          getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
      }
    } else if("devicedelete".equals(m_action) || "deviceadd".equals(m_action)) {
      // The endsWith("delete") test separates devicedelete from deviceadd in both the success and
      // the error sentence.
      if("-".equals(getValue(FIELD.DEVICE_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + (m_action.endsWith("delete") ? " has deleted a device" : " has added a new device");
        props.setProperty(logTarget,"ID=" + getValue(FIELD.DEVICE_ID, "-")+ ","+
            "IP="+ getValue(FIELD.DEVICE_HOST, "-") +", "+
            "Port=" + getValue(FIELD.DEVICE_PORT, "-")+", "+
            "Protocol="+getValue(FIELD.DEVICE_PROTOCOL, "-")+", "+
            "Type="+getValue(FIELD.DEVICE_TYPE, "-"));
      } else {
        message = errorMessage + user + " tried to "+(m_action.endsWith("delete") ? "delete a device " : "add a new device ")+
            "but an error occured:"+
          getValue(FIELD.DEVICE_ERROR_MESSAGE, "-");
      }
      // DEVICE_ID and FNAME share slot 1, so fname here holds the device ID; it goes to "0LHO" on
      // success and on failure.
      props.setProperty("0LHO", fname);
    } else if("deviceservices".equals(m_action)) {
      message = errorMessage + user + " has changed DICOM Services settings";
      props.setProperty(logTarget,"modality worklist check=" + getValue(FIELD.DEVICE_SERVICES_MWL_TO, "-") + " day (was "+
            getValue(FIELD.DEVICE_SERVICES_MWL_FROM, "-")+" day), "+
            "promiscuous mode=" + ("true".equals(getValue(FIELD.DEVICE_SERVICES_PROMISCUOUS, "-"))? "on":"off"));
    } else if("deviceqrsettings".equals(m_action)) {
      if("-".equals(getValue(FIELD.DEVICE_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has changed Query/Retrieve Settings";
        props.setProperty(logTarget,"default QR device=" + getValue(FIELD.DEVICE_ID, "-")+", "+
            "limitation to QR queries="+getValue(FIELD.DEVICE_QRSETTINGS_LIMIT, "-"));
        // Unlike the add/delete branch, "0LHO" is set only when no error was recorded.
        props.setProperty("0LHO", fname);
      } else {
        message = errorMessage + user + " tired to change Query/Retrieve Settings but an error occured:"+
          getValue(FIELD.DEVICE_ERROR_MESSAGE, "-");
      }
    } else if("deviceprintercfg".equals(m_action)) {
      message = errorMessage + user + " has changed  DICOM printer config file";
    } else if("devicehl7".equals(m_action)) {
      if("-".equals(getValue(FIELD.DEVICE_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has changed  HL7 Messages (Sorter VDM has benn uploaded)";
      } else {
        message = errorMessage + user + " tried to change  HL7 Messages settings but an error occured:"+
          getValue(FIELD.DEVICE_ERROR_MESSAGE, "-");
      }      
    } else if("deviceedit".equals(m_action)) {
      // Uses its own error slot, 36, which is separate from DEVICE_ERROR_MESSAGE.
      if("-".equals(getValue(FIELD.DEVICE_EDIT_ERROR_MESSAGE, "-"))) {
        message = errorMessage + user + " has edited a device";
        props.setProperty("0LHO", fname);
        props.setProperty(logTarget,"IP=" + getValue(FIELD.DEVICE_HOST, "-")+", "+
            "Port=" + getValue(FIELD.DEVICE_PORT, "-")+", "+
            "Protocol=" + getValue(FIELD.DEVICE_PROTOCOL, "-")+", "+
            "Type=" + getValue(FIELD.DEVICE_TYPE, "-"));
      } else {
        message = errorMessage + user + " tried to edit "+fname+" but an error occured: "+
          getValue(FIELD.DEVICE_EDIT_ERROR_MESSAGE, "-");
      }
    } else if("importusers".equals(m_action)) {
      // The substring offsets skip the prefix and its space: "Adding user1" gives "user1" at
      // offset 7, and "Updating user1" gives it at offset 9. Skipped users produce no change
      // record.
      String modified = getValue(FIELD.USER_MODIFIED, "-");
      if(modified.startsWith("Adding")) {
        props.setProperty(logTarget, "User added: "+modified.substring(7));
        message = errorMessage + "Adding user "+modified.substring(7);
      } else if(modified.startsWith("Updating")) {
        props.setProperty(logTarget, "User updated: "+modified.substring(9));
        message = errorMessage + "Updating user "+modified.substring(9);
      } else if(modified.startsWith("Skipping")) {
        message = errorMessage + "Skipping existing user "+modified.substring(9);
      } else {
        message = errorMessage + modified;
      }
    } else if("userDELETE".equals(m_action)) {
      // fname holds the kind of account and is lower-cased; it is never null here because of the
      // "-" default.
      message = errorMessage + user + " has deleted the "+fname.toLowerCase()+" "+
        getValue(FIELD.USER_MODIFIED_USER, "-")+".";
    } else if("userCREATE".equals(m_action)) {
      message = errorMessage + user + " has created the "+fname.toLowerCase()+" "+
        getValue(FIELD.USER_MODIFIED_USER, "-")+".";
      // These slots are read without a default, so an unset one prints as "null".
      message = message +"\nRights: "+
              getValue(FIELD.USER_CURRENT_RIGHTS)+". "+"\nGroup: "+
              getValue(FIELD.USER_CURRENT_GROUP)+".";
      message = message + "\nAuthentication Agent: "+
              getValue(FIELD.USER_CURRENT_AUTH_AGENT)+".";
    } else if("userMODIFY".equals(m_action)) {
      // Groups have no group of their own, so the current-group line is added only for users.
      boolean isGroup = "group".equals(fname.toLowerCase());
      message = errorMessage + user + " has modified the "+fname.toLowerCase()+" " +
        getValue(FIELD.USER_MODIFIED_USER, "-")+"'s data.";
      message = message +"\nCurrent rights: "+
              getValue(FIELD.USER_CURRENT_RIGHTS)+".";
      message = message + "\nAuthentication Agent: "+
              IMTypeat.displayATEnglish(getValue(FIELD.USER_CURRENT_AUTH_AGENT))+".";
      if(!isGroup)
        message = message + "\nCurrent group: "+
                getValue(FIELD.USER_CURRENT_GROUP)+".";
      String subaction;
      String modified = getValue(FIELD.USER_MODIFIED, "-");
      String changes = "";
      // USER_MODIFIED chooses the subject of the change record: a named list, a file, a plugin
      // message taken verbatim, or otherwise a table field with its old and new values.
      if("LIST".equals(modified)) {
        subaction = getValue(FIELD.USER_LISTTYPE, "-").toLowerCase();
        changes += "A "+subaction+" named '"+getValue(FIELD.USER_FILENAME, "-")+"' was ";
      } else if("FILE".equals(modified)) {
        changes += "A file named '"+getValue(FIELD.USER_FILENAME, "-")+"' was ";
      } else if("PLUGIN".equals(modified)) {
        changes += getValue(FIELD.MESSAGE, "");
      } else {
        changes += "The field '"+modified+"' in sql table was changed from '"+
        getValue(FIELD.USER_OLDVALUE, "-")+"' to '"+getValue(FIELD.USER_NEWVALUE, "-")+"'";
      }
      // COPY appends "copied from <source>", MODIFY appends "modified", and any other set
      // subaction is lower-cased with "d" appended; "RENAME" becomes "renamed to '<new name>'".
      subaction = getValue(FIELD.USER_SUBACTION, "-");
      if("COPY".equals(subaction))
        changes += "copied from "+getValue(FIELD.USER_SOURCEUSER, "-");
      else if("MODIFY".equals(subaction))
        changes += "modified";
      else if(!"-".equals(subaction))  {
        changes += getValue(FIELD.USER_SUBACTION, "-").toLowerCase()+"d";
        if("RENAME".equals(subaction)) {
          changes += " to '"+
                        getValue(FIELD.USER_NEWFILENAME, "-")+"'";
        }
      }
      // Plugin messages are stored without the closing period.
      if(!"PLUGIN".equals(modified))
        changes += ".";
      props.setProperty(logTarget, changes);
    } else if("acknowledge".equals(m_action)) {
      message = errorMessage + "The user " + user + " accepted the acknowledgment of the site.";
    } else if("acknowledgewebviewer".equals(m_action)) {
      message = errorMessage + "The user " + user + " accepted the acknowledgment of the web viewer.";
    } else if("endcdsession".equals(m_action)) {
      message = errorMessage + "The user " + user + " ended the dicom media export session started by " + getValue(FIELD.MESSAGE, "");
    } else if("timestamp".equals(m_action)) {
      String parent = getValue(FIELD.TIMESTAMP_PARENT);
      // A parent of null or the text "null" is left out; the seconds slot defaults to "0" and is
      // shown through the "xi" type.
      message = errorMessage + "Time difference to parent " + (parent == null || "null".equals(parent) ? "" : "(" + parent + ")") + " is " + 
              IMType.getTypeFor("xi").display(getValue(FIELD.TIMESTAMP_DIFFSECONDS, "0"));
    } else {
      // Fallback for any other action: the MESSAGE slot, or "-".
      message = errorMessage + getValue(FIELD.MESSAGE, "-");
    }
    props.setProperty("0LIN", message);
  }


  /**
   * Writes the syslog line first; then, except for OBJECT and SERIES, builds the table properties,
   * adds the action sentence, level-specific slots and order data, and passes them to
   * SchedulerInterface.logIntoTable.
   */
  public void log(Syslog slog, int severity) {
    StringBuffer logBuffer = new StringBuffer(128);

    // severity 3 is the error level
    if (severity == 3) {
      logBuffer.append("ERROR ");
    }
    else {
      logBuffer.append("INFO ");
    }
    logBuffer.append(m_level.getName());
    logBuffer.append(" ").append(m_action == null ? "-" : m_action);

    StringBuffer tmp = new StringBuffer(64);
    // Null slots build up as " -" in tmp and are flushed only when a later non-null slot appears,
    // so trailing nulls are dropped: slots [null, "a", null, null] give " - a".
    for (int i = 0; i < m_fields.length; i++) {
      if (m_fields[i] == null) {
        tmp.append(" -");
      }
      else {
        logBuffer.append(tmp);
        tmp.setLength(0);
        // Each non-null value passes through Syslog.logValue before it is appended.
        logBuffer.append(" ").append(Syslog.logValue(m_fields[i]));
      }
    }
    slog.syslog(severity, logBuffer.toString());


Helper.DEBUG("StudyForwarder log runs (2)");
    // OBJECT and SERIES entries end after the syslog line and are not written to the table.
    if (LEVEL.OBJECT.equals(m_level) || LEVEL.SERIES.equals(m_level)) {
      return;
    }

    Properties prop = new Properties();
    if (severity == 3) {
      prop.setProperty("0LTY", "ERROR");
    }
    else {
      prop.setProperty("0LTY", "INFO");
    }
    // "0LTY" and "0LAC" must be in place before handleSpecificMessages, which reads "0LTY" in its
    // fwd branch.
    prop.setProperty("0LAC", m_action);
    setIfNotNull(prop, "0LUI", FIELD.USER.getIndex());
    handleSpecificMessages(prop);
    
    // Runs after handleSpecificMessages, so the slot values win over that method's values for the
    // same keys, such as "0LHO" and "0LST".
    if (LEVEL.STUDY.equals(m_level) || LEVEL.SERIES.equals(m_level)) {
      setIfNotNull(prop, "SYUI", FIELD.STUDY.getIndex());
      setIfNotNull(prop, "0LLP", FIELD.PNAME.getIndex());
      setIfNotNull(prop, "0LLA", FIELD.ACCNO.getIndex());
      setIfNotNull(prop, "0LHO", FIELD.HOST.getIndex());
      setIfNotNull(prop, "0LST", FIELD.STATUS.getIndex());
      setIfNotNull(prop, "0LDE", FIELD.DERIVED.getIndex());
      setIfNotNull(prop, "0LPA", FIELD.PARTIAL.getIndex());
      setIfNotNull(prop, "0LPD", FIELD.PID.getIndex());
      setIfNotNull(prop, "0LMO", FIELD.MODALITY.getIndex());
      setIfNotNull(prop, "0LBP", FIELD.BODYPART.getIndex());
      setIfNotNull(prop, "0LDS", FIELD.STUDYDESCR.getIndex());
      setIfNotNull(prop, "0LSD", FIELD.STUDYDATE.getIndex());
    }
    if(LEVEL.STUDY.equals(m_level)) {
      // Order data is looked up only when the STUDY slot holds a UID.
      String styiuid = m_fields[FIELD.STUDY.getIndex()];
      if(styiuid != null) {
        try(PreparedStatement ps = IMEnv.getDB().
              prepareStatement("select ORDERNUM from Dcstudy where STYIUID=?")) {
          ps.setString(1, styiuid);
          ResultSet rs = ps.executeQuery();
          while(rs.next()) {
            String sonr = rs.getString(1);
            if(sonr != null && !"".equals(sonr)) {
              // Each non-empty ORDERNUM returned passes the same prop to makeLogFieldsFromOrder,
              // so with several rows a later order's values land on the same object.
              SchedulerInterface.makeLogFieldsFromOrder(null, sonr, prop);
            }
          }
        } catch(SQLException e) {
          // A database failure is only logged; the entry is still written without order fields.
          Helper.ERRORLOG("OperLogEntry",
              "Couldn't get SONR field: "+Helper.throwable2String(e));
        }
      }
    }
    if(LEVEL.TIMESTAMP.equals(m_level)) {
      setIfNotNull(prop, "0LTD", FIELD.TIMESTAMP_DIFFSECONDS.getIndex());
      setIfNotNull(prop, "0LTP", FIELD.TIMESTAMP_PARENT.getIndex());
    }
    // Set last, so this level name replaces any earlier value under the key.
    prop.setProperty("0LTA", m_level.getName());
    SchedulerInterface.logIntoTable(null, prop);
  }

  public void log(String host, int port, int severity) {
    // The facility comes from the LOG_OPER_FACILITY environment setting; a new Syslog is built on
    // every call.
    Syslog slog = new Syslog(host, port, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    log(slog, severity);
  }

  /**
   * Uses the given data source when there is one; otherwise it reads the STUDYTBL row whose SYUI
   * equals uid. It fills prop directly and does not touch any entry's slots.
   */
  public static void makeLogFieldsFromStudyOrPACSOrder(IMSession session, String uid, Properties prop, DBLayoutDataSource dbsrc) {
    String table = IMEnvBase.getEnv("STUDYTBL");
    DBLayoutDataSource src;
    if(dbsrc != null) {
      src = dbsrc;
    } else {
      src = new DBLayoutDataSource(session, null, table, "SYUI", uid);
    }
    prop.setProperty("0LTA", LEVEL.STUDY.getName());
    SchedulerInterface.fillLogFieldsWithSimpleData(src, table, "pacsStudyEdit", prop);
  }

  /**
   * Loads the study row by SYUI and copies eight columns into their slots; a null column leaves
   * the existing slot value in place.
   */
  public void setBasicStudyFields(IMSession session, String uid) {
    String table = IMEnvBase.getEnv("STUDYTBL");
    DBLayoutDataSource src = new DBLayoutDataSource(session, null, table, "SYUI", uid);
    setFieldIfNotNull(FIELD.STUDY, src.getValue(new FieldPointer(table, "SYUI")));
    setFieldIfNotNull(FIELD.PNAME, src.getValue(new FieldPointer(table, "PANM")));
    setFieldIfNotNull(FIELD.ACCNO, src.getValue(new FieldPointer(table, "ACCN")));
    setFieldIfNotNull(FIELD.MODALITY, src.getValue(new FieldPointer(table, "MODY")));
    setFieldIfNotNull(FIELD.PID, src.getValue(new FieldPointer(table, "PAID")));
    setFieldIfNotNull(FIELD.STUDYDATE, src.getValue(new FieldPointer(table, "SYDT")));
    setFieldIfNotNull(FIELD.STUDYDESCR, src.getValue(new FieldPointer(table, "DSCR")));
    setFieldIfNotNull(FIELD.BODYPART, src.getValue(new FieldPointer(table, "BDYP")));
  }
}
