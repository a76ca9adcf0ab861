/*
 * Turns log lines into table rows. createTextFile builds an argument list for the viewlog.sh
 * script: the date range, the action and level filters, and today's bounds when no date is given.
 * It gets raw log text either by running that script or, when the request's cCollect value is
 * "true", through a GetLogsTraversal whose per-device outputs are merged in time order. Each line
 * then goes through parseLine, which uses basicParseLine to split it by spaces into named fields
 * and maps them to row keys, building a readable Message for each action. Lines that pass the
 * remaining filters are written URL-encoded to a temporary content file, and the field list is set
 * on the result metadata.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetLogsTraversal;
import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.types.enumeration.IMTypeACTN;
import mellevex.types.enumeration.IMTypeTLVL;
import mellevex.types.enumeration.IMTypeat;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Each instance serves one request: the session drives createTextFile, and per-device log buffers
 * live in m_results only while one createTextFile call runs.
 */
public class IMLogsResult extends TextFileResult
{

    /**
     * The session supplies the request's cCollect value and is handed to the log traversal in
     * createTextFile.
     */
    private final IMSession m_is;

	/**
	 * m_is is assigned before objectInit runs, so it is already set by the time objectInit is
	 * called.
	 */
	public IMLogsResult(TableDescriptor descriptor, IMSession is)
	{
		super(descriptor);
        m_is = is;
        objectInit();
	}

	/**
	 * TaskDT, the compact timestamp key produced by logTime, is the one field that identifies a
	 * row.
	 */
	public String[] getIDFields()
	{
		return new String[]{"TaskDT"};
	}

    /**
     * Per result, so concurrent requests keep their own device logs. It is filled and cleared
     * inside createTextFile in isTSMgr mode.
     */
    private final List<IMLogsResultDevice> m_results = new ArrayList<IMLogsResultDevice>();

    /**
     * Builds the TaskDT key as year, two-digit month, two-digit day, "_" and the time without
     * colons. For example, year token Y, "Mar", "5" and "09:07:03" give Y0305_090703, the same
     * layout that tailorDTString accepts at length 15.
     */
    static String logTime(String year, String month, String day, String time)
    {
        // Maps the month abbreviation to its number. A token missing from prpMonths gives null,
        // which string concatenation turns into the text "null" inside the key.
        month = prpMonths.getProperty(month);
        // Left-pads the day to two digits: "5" becomes "05".substring(0) = "05", and "12" becomes
        // "012".substring(1) = "12". This assumes a day of one or two characters; an empty day
        // makes the start index -1.
        day = ("0"+day).substring(day.length() - 1);
        time = Helper.replace(time, ":", "");
        return year + month + day + "_" + time;
    }

    /**
     * A two-way lookup: three-letter month names map to two-digit numbers and the numbers map back
     * to names. The same table therefore serves both directions, and keys never collide because
     * the two key sets are disjoint.
     */
    public static final Properties prpMonths = new Properties();
    static
    {
        prpMonths.setProperty("Jan", "01");
        prpMonths.setProperty("Feb", "02");
        prpMonths.setProperty("Mar", "03");
        prpMonths.setProperty("Apr", "04");
        prpMonths.setProperty("May", "05");
        prpMonths.setProperty("Jun", "06");
        prpMonths.setProperty("Jul", "07");
        prpMonths.setProperty("Aug", "08");
        prpMonths.setProperty("Sep", "09");
        prpMonths.setProperty("Oct", "10");
        prpMonths.setProperty("Nov", "11");
        prpMonths.setProperty("Dec", "12");
        prpMonths.setProperty("01", "Jan");
        prpMonths.setProperty("02", "Feb");
        prpMonths.setProperty("03", "Mar");
        prpMonths.setProperty("04", "Apr");
        prpMonths.setProperty("05", "May");
        prpMonths.setProperty("06", "Jun");
        prpMonths.setProperty("07", "Jul");
        prpMonths.setProperty("08", "Aug");
        prpMonths.setProperty("09", "Sep");
        prpMonths.setProperty("10", "Oct");
        prpMonths.setProperty("11", "Nov");
        prpMonths.setProperty("12", "Dec");
    }


    /**
     * Actions whose Patient token is fully decoded with Syslog.fromLogValue in parseLine. For any
     * other action only the %27, %60 and %22 escapes are replaced.
     */
    final static Set<String> m_actionsToDecode;

    static
    {
        m_actionsToDecode = new HashSet<String>();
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
     * Names the space-separated tokens of a log line by position: 46 names, the first 22 named and
     * then field22 to field45. Token i is stored under name i, tokens past the 46th are ignored,
     * and a shorter line leaves the trailing names unset so that parseLine's getProperty defaults
     * apply.
     */
    static final String[] LOG_LINE_FIELDS = new String[]
        {
            "Year", "Month", "Day", "Time", "Machine", "Prog", "Type", "Level", "Action", "User",
            "FileName", "Study", "Patient", "Modality", "Host", "Size", "Reserved1", "Reserved2", "Reserved3",
            "Partial", "Changes", "Message" ,"field22","field23","field24","field25","field26","field27","field28","field29",
            "field30","field31","field32","field33","field34","field35","field36","field37","field38","field39","field40",
            "field41","field42","field43","field44","field45"
        };

    static final IMTypePN dctypePN = new IMTypePN();
    static final IMTypest dctypest = new IMTypest();

    /**
     * Returns the positional name-to-token map for one line; it holds only the names that had a
     * token.
     */
    public static Properties basicParseLine(String line)
    {
        Properties ret = new Properties();
        // StringTokenizer treats runs of spaces as one separator, so an empty field cannot keep
        // its position. The checks in parseLine show that absent values appear as "-".
        StringTokenizer st = new StringTokenizer(line, " ");
        int count = st.countTokens();

        // Stops at whichever runs out first, the names or the tokens, so nextToken is never called
        // past the end.
        for (int i = 0; i < Math.min(LOG_LINE_FIELDS.length, count); i++)
        {
            String token = st.nextToken();
            ret.setProperty(LOG_LINE_FIELDS[i], token);
        }

        Helper.DEBUG("lineprops:" + Helper.toString(ret));
        return ret;
    }

    /**
     * Maps one raw line to row properties: TaskDT, LogServer, ACTN, TLVL, TTYP, USID, FNAM, PANM,
     * MODA, SYUI, Host, LocalTime, Partial, Changes and Message. The final if-chain on the action
     * picks the Message wording and may add, rewrite or remove some of those keys for that action.
     */
    public static Properties parseLine(String line)
    {
        Helper.DEBUG("LogsResult parsing line: " + line);
        Properties lineprops = basicParseLine(line);
        Properties ret = new Properties();
        // TaskDT is built from the four date and time tokens through logTime, so rows sort by this
        // compact key.
        ret.setProperty("TaskDT", logTime(lineprops.getProperty("Year"), lineprops.getProperty("Month"), lineprops.getProperty("Day"), lineprops.getProperty("Time")));
        ret.setProperty("LogServer", lineprops.getProperty("Machine"));
        String action = lineprops.getProperty("Action");
        ret.setProperty("ACTN", action);
        String level = lineprops.getProperty("Level");
        ret.setProperty("TLVL", level);

        String type = lineprops.getProperty("Type");
        ret.setProperty("TTYP", type);

        // A missing user stays as "-" in USID; only the local copy used in messages becomes
        // "Unknown user" just below.
        String user = lineprops.getProperty("User", "-");
        ret.setProperty("USID", user);

        String file = lineprops.getProperty("FileName", "-");
        ret.setProperty("FNAM", file);

        if ("-".equals(user))
        {
            user = "Unknown user";
        }
        String patientField = lineprops.getProperty("Patient", "-");
        // The patient name is stored only when the level is not ADMIN and a value exists.
        // Otherwise PANM is never set, although patientField is still passed to the display step
        // below.
        if (!"ADMIN".equals(level) && !"-".equals(patientField))
        {
            if (m_actionsToDecode.contains(action)) patientField = Syslog.fromLogValue(patientField);
            else
            {
                // Reverses the three quote escapes only: %27 becomes an apostrophe, %60 a backtick
                // and %22 a double quote. Other escapes stay as they are.
                patientField = Helper.replace(patientField, "%27", "\'");
                patientField = Helper.replace(patientField, "%60", "`");
                patientField = Helper.replace(patientField, "%22", "\"");
            }
            ret.setProperty("PANM", patientField);
        }
        // The display form of the name is used in every message below; PANM keeps the decoded raw
        // value.
        String patient = IMType.getTypeFor("PN").displayText(patientField);

        String modality = lineprops.getProperty("Modality", "-");
        // The modality is URL-decoded before it is stored and before it appears in any message.
        modality = Helper.URLDecode(modality);
        ret.setProperty("MODA", modality);

        String studyUID = lineprops.getProperty("Study", "-");
        ret.setProperty("SYUI", studyUID);

        String host = lineprops.getProperty("Host");
        // The length check keeps a lone "-" placeholder out of Host. The open and fwd branches
        // apply the same test again.
        if (host != null && host.length() > 1)
        {
            ret.setProperty("Host", host);
        }

        // LocalTime comes from the 45th token (field44), which is present only on lines that long.
        ret.setProperty("LocalTime", lineprops.getProperty("field44", "-"));

        String partial = lineprops.getProperty("Partial", "-");
        // partial is turned into a flag: null means the line had "-". The delete, edit and fwd
        // branches later replace it with "" or " partial" for the message.
        if ("-".equals(partial)) partial = null;
        else
            ret.setProperty("Partial", Syslog.fromLogValue(partial));

        String changes = null;

        String mess = null;

        Helper.DEBUG("LogsResult (1) OK");
        // Actions are compared as exact strings, except the one startsWith("sign") branch, so the
        // order of branches matters only there.
        if ("delete".equals(action))
        {
            partial = (partial == null ? "" : " partial");
            mess = user + partial + " deleted " + patient;
        }
        else if ("open".equals(action))
        {
            mess = user + " opened " + patient + " [" + modality + "]";
            if (host != null && host.length() > 1)
            {
                mess += " redirected to " + host;
            }
        }
        else if ("prefetch".equals(action))
        {

            mess = user + " prefetched " + patient + " [" + modality + "]";
        }
        else if ("put_to_archive".equals(action))
        {
            mess = "Archiving object. " + "PID:" + lineprops.getProperty("field22" ,"-") + ", " + "AccNo:" +
                lineprops.getProperty("field23", "-") + ", " + lineprops.getProperty("field26", "-") + ", " +
                "StyDateTime:" + lineprops.getProperty("field24", "-");
            ret.setProperty("OSIZ", lineprops.getProperty("Size"));
        }

        else if ("acquire".equals(action) || "retreive".equals(action) || "import".equals(action))
        {
            // Lines with an ERROR type and a real Message keep that decoded text. For other lines,
            // or an ERROR line without a message, a sentence is built instead. For example,
            // "import" at level STUDY gives "imported study: <patient> [<modality>]", and
            // "acquire" at any other level gives "acquired object: ...".
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            // error lines keep their own message
            if ("-".equals(mess) || !"ERROR".equals(type))
            {
                String level_ = "STUDY".equals(level) ? "study" : "object";
                String postfix = "import".equals(action) ? "ed " : "d ";
                mess = action + postfix + level_ + ": " + patient + " [" + modality + "]";
            }
        }
        else if ("mainst".equals(action))
        {
            // The Changes token is expected as key=value. The status is the value after the first
            // '=', shown through the "st" type; an empty token has no '=', and that case falls
            // through to the Message fallback.
            changes = lineprops.getProperty("Changes", "");
            String st = null;
            int ind = changes.indexOf("=");
            if (ind != -1)
            {
                st = IMType.getTypeFor("st").display(changes.substring(ind + 1));
            }
            // If there is no '=' or the display gives null, the Message token is shown through the
            // same type instead.
            if (null == st)
            {
                mess = lineprops.getProperty("Message");
                st = IMType.getTypeFor("st").display(mess);
            }
            // Changes is rewritten to the normalised form mainst=<status>, whatever the original
            // key was.
            ret.setProperty("Changes", "mainst=" + st);
            mess = user + " changed the status of " + patient + " [" + modality + "]" + " to " + st;
        }
        else if ("status".equals(action))
        {
            // The defaults give "updated", an empty status and "-" for the report part when
            // nothing more specific is found.
            String sfstr = "-";
            mess = lineprops.getProperty("Message");
            String status = lineprops.getProperty("field28");

            String advance = "updated";
            String backward = "";

            // Without a usable field28, Message is split on '_' into the verb, the status and the
            // report part, for example "set+backward_<status>_<part>". A missing token or a null
            // Message throws inside the try, and the values already assigned are kept.
            if (status == null || "-".equals(status))
            {
                status = "";
                try
                {
                    StringTokenizer st = new StringTokenizer(mess, "_");
                    advance = st.nextToken();
                    status = st.nextToken();
                    sfstr = st.nextToken();
                }
                catch (Throwable t)
                {
                }
            }
            // A set+backward verb is reworded, and "backward" is added to the message before the
            // status.
            if ("set+backward".equals(advance))
            {
                advance = "set the status of ";
                backward = "backward";
            }
            status = IMType.getTypeFor("st").display(status);

            mess = user + " " + advance + " the report or addendum of " + patient + " [" + modality + "] (" + sfstr + ") " +
                backward + " [" + status + "]";

            // Changes records which report part got which status as stat[<part>]=<status>.
            ret.setProperty("Changes", "stat[" + sfstr + "]=" + status);
        }
        else if ("unfinal".equals(action))
        {
            mess = user + " set the final report or addendum of " + patient + " [" + modality + "] (" + file + ") to preliminary (" +
                Helper.URLDecode(lineprops.getProperty("Message", "-")) + ")";
            changes = lineprops.getProperty("Changes");
            // A Changes value of "-" is not copied, so the row keeps no placeholder there.
            if (!"-".equals(changes)) ret.setProperty("Changes", changes);
        }
        else if ("report".equals(action))
        {
            mess = lineprops.getProperty("Message");
            String status = IMType.getTypeFor("st").display(mess);


            mess = user + " changed the report of " + patient + " [" + modality + "]" + " [" + status + "]";
        }
        else if ("print".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            mess = user + " print previewed the report of " + patient + " [" + modality + "]" + " [" + mess + "]";
        }
        else if ("viewreport".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            mess = user + " accessed the report of " + patient + " [" + modality + "]" + " [" + mess + "]";
        }
        else if ("editreport".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            mess = user + " edited the report of " + patient + " [" + modality + "]" + " [" + mess + "]";
        }
        else if ("quickview".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            mess = user + " opened a quickview of " + patient + " [" + modality + "]" + " [" + mess + "]";
        }
        else if ("patientfolder".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            mess = user + " opened a patientfolder of " + patient + " [" + modality + "]" + " [" + mess + "]";
        }
        else if ("order".equals(action))
        {
            mess = lineprops.getProperty("Message");
            String status = IMType.getTypeFor("st").display(mess);

            mess = user + " changed the order of " + patient + " [" + modality + "]" + " [" + status + "]";
        }
        else if ("edit".equals(action))
        {
            partial = (partial == null ? "" : " partial");
            changes = lineprops.getProperty("Changes", "");
            try
            {
                // If decoding fails, the raw Changes token is kept rather than the line being
                // dropped.
                changes = Helper.URLDecode(changes);
            }
            catch (Throwable t)
            {
            }
            ret.setProperty("Changes", changes);
            mess = user + partial + " edited " + patient + " [" + modality + "]";
        }
        else if ("fwd".equals(action))
        {
            partial = (partial == null ? "" : " partial");
            mess = user + partial+ " forwarded " + patient + " [" + modality + "]";
            String fwdMessage = lineprops.getProperty("Message");
            // A forward message is appended in parentheses only when one was logged.
            if (fwdMessage != null && !"-".equals(fwdMessage))
            {
                mess += " (" + Helper.URLDecode(fwdMessage) + ")";
            }
            if (host != null && host.length() > 1)
            {
                ret.setProperty("Host", host);
            }
        }
        else if ("merge".equals(action))
        {
            mess = "study of " + patient + " has been corrected to order";
        }
        else if ("reportfwd".equals(action))
        {
            // the last two dot-separated parts of the logged host are the port and the AE title
            String fullHost = host;
            String port = null;
            String aetitle = null;
            String target = "";
            try
            {
                // Splits the logged host at its last two dots into host, port and AE title:
                // "srv.104.AET" gives host "srv", port "104" and title "AET", so the target is
                // "srv:104 [AEtitle: AET]". With fewer than two dots the first substring throws,
                // host stays the whole value, and port and title remain null.
                int last = fullHost.lastIndexOf(".");
                int preLast = fullHost.lastIndexOf(".", last - 1);
                host = fullHost.substring(0, preLast);
                port = fullHost.substring( preLast +  1, last );
                aetitle = fullHost.substring( last +  1);
            }
            catch (Throwable e)
            {
            }
            if (host != null) target = host;
            if (port != null && !"".equals(port)) target += ":" + port;
            if (aetitle != null && !"".equals(aetitle)) target += " [AEtitle: " + aetitle + "]";
            mess = user + " forwarded the report of " + patient + " [" + modality + "]";
            // A null host leaves target empty, and the row then shows "-" for Host.
            ret.setProperty("Host", target.length() > 0 ? target : "-");
        }
        else if (action.startsWith("sign"))
        {
            // Sign-on and sign-off rows carry no patient. Only "signon" reads as signed on; every
            // other action starting with "sign" reads as signed off, followed by the Message
            // token.
            ret.remove("PANM");
            mess = user + (("signon".equals(action)) ? " signed on" : " signed off " + lineprops.getProperty("Message", "-"));
        }
        else if ("copy".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            // Reserved3 holds the copy target; "-" means the worklist.
            String target = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
            if ("-".equals(target)) target = "the worklist";
            mess = user + " created a copy of " + patient + " [" + modality + "]" + " to " + target + " [" + mess + "]";
        }
        else if ("shortcut".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            String target = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
            if ("-".equals(target)) target = "worklist";
            mess = user + " created a shortcut of " + patient + " [" + modality + "]" + " to " + target + " [" + mess + "]";
        }
        else if ("detach".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            String target = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
            // The shortcut location reads "on the worklist" when Reserved3 is "-", and "in
            // <target>" otherwise.
            target = "-".equals(target)?"on the worklist":"in "+target;
            mess = user + " detached shortcut of " + patient + " [" + modality + "] "+target + " [" + mess + "]";
        }
        else if ("moveshortcut".equals(action))
        {
            mess = Helper.URLDecode(lineprops.getProperty("Message", "-"));
            String target = Helper.URLDecode(lineprops.getProperty("Reserved3", "-"));
            target = "-".equals(target)?"on the worklist":"in "+target;
            mess = user + " moved shortcut of " + patient + " [" + modality + "] " + target + " due to merge/split [" + mess + "]";
        }
        else if ("start".equals(action) || "stop".equals(action))
        {
            mess = "System " + ("start".equals(action) ? "started" : "stopped");
        }
        else if ("qrarmove".equals(action) || "qrwlmove".equals(action))
        {
            String device = "-";
            String host_ = "-";
            mess = lineprops.getProperty("Message", "-");
            if (!"-".equals(mess))
            {
                // Message holds "device/host". It is split at the first '/'. Without a '/', the
                // whole text is the device and the host stays "-".
                int ind = mess.indexOf("/");
                if (ind != -1)
                {
                    device = mess.substring(0, ind);
                    host_ = mess.substring(ind +1);
                }
                else
                {
                    device = mess;
                    host_ = "-";
                }
            }


            String label = "qrarmove".equals(action)?"Archive":"Work List";

            mess = patient + " [" + modality + "]" + "  QR moved from " + label +
                " to " + host_ + " [requested from: " + device + "]";
            // Host is stored as host, a backslash, then device, for example "h\\d".
            ret.setProperty("Host", host_ + "\\" + device);
        }
        else if ("componentrestart".equals(action))
        {
            // A FileName of "error" marks a failed restart; on success FileName is the component
            // name, so FNAM is dropped from the row.
            if ("error".equals(lineprops.getProperty("FileName")))
            {
                mess = user + " error occured during restarting a component";
            }
            else
            {
                mess = user + " restarted: " + lineprops.getProperty("FileName");
                ret.remove("FNAM");
            }
        }
        else if ("mergeautocorrectionchanged".equals(action))
        {
            mess = user + " has changed Autocorrection Matching Criteria: " + Helper.URLDecode(lineprops.getProperty("field34", "-"));
        }
        else if ("mergecorrectionchanged".equals(action))
        {
            mess = user + " has changed Correction List Criteria: " + Helper.URLDecode(lineprops.getProperty("field35", "-"));
        }
        else if ("mergepatient".equals(action))
        {
            mess = user + " has changed Patient Matching Criteria to: " + Helper.URLDecode(lineprops.getProperty("field36", "-"));
        }
        else if (action.equals("mergesources"))
        {
            mess = user + " has changed the Default Correction Sources";
            String fval = lineprops.getProperty("FileName", "-");
            ret.setProperty("Changes", fval);
        }
        else if (action.equals("serverdicom"))
        {
            mess = user + " has changed the DICOM Server Settings";
        }
        else if ("serverpriors".equals(action))
        {
            // A Changes token of "-" means the option was unchecked, and anything else means
            // checked; the same test fills the boolean in Changes.
            mess = user + " " + ("-".equals(lineprops.getProperty("Changes"))? "not checked" : "checked") + " local-only version of priors page";
            ret.setProperty("Changes", "enable localonly version of prior page=" + !"-".equals(lineprops.getProperty("Changes")));
        }
        else if ("serverhl7".equals(action))
        {
            // Across the server* branches, field43 equal to "-" marks success and any other value
            // is an error text. A line too short to reach field43 gets null there and therefore
            // takes the error branch, showing "-".
            if ("-".equals(lineprops.getProperty("field43")))
            {
                mess = user + " has changed HL7 server settings (" + lineprops.getProperty("Message") + " port:" + lineprops.getProperty("field22") +
                       " AppID/FacID: " + Helper.URLDecode(lineprops.getProperty("field23","-")) + "/" + Helper.URLDecode(lineprops.getProperty("field24","-")) + ")";
            }
            else
                mess = user + " tried to change HL7 server settings but an error occured:" +
                    Helper.URLDecode(lineprops.getProperty("field43", "-"));
        }
        else if ("serverinstiution".equals(action))
        {
            mess = user + " has changed Institution Info";
        }
        else if ("serverlocalip".equals(action))
        {
            mess = user + " has changed Local IP settings";
        }
        else if ("serversecurity".equals(action))
        {
            mess = user + " has changed Security Settings";
            String authAgent= lineprops.getProperty("field28");
            // The authentication agent part is added only when field28 exists, and it is shown
            // through IMTypeat.displayATEnglish.
            ret.setProperty("Changes", "secure connection=" + lineprops.getProperty("field26") + ", " +
                                       "timeout=" + lineprops.getProperty("field27") + (authAgent ==null? "" : ", authentication agent=" + IMTypeat.displayATEnglish(authAgent)));
        }
        else if ("serverdisk".equals(action))
        {

            if ("-".equals(lineprops.getProperty("field43")))
            {
                mess = user + " has set Disk Limit Settings";
                ret.setProperty("Changes", "safety free limit=" + lineprops.getProperty("field29") +
                            ", " + "min. cache size=" + lineprops.getProperty("field30"));
            }
            else
            {
                mess = user + " tried to change Disk Limit Settings but an error occured: " +
                    Helper.URLDecode(lineprops.getProperty("field43","-"));

            }
        }
        else if ("serverproduct".equals(action))
        {
            mess = user + " has changed Product Type Settings";
            ret.setProperty("Changes", "Product type=" + Helper.URLDecode(lineprops.getProperty("field31", "-")));
        }
        else if ("servernormality".equals(action))
        {
            mess = user + " has changed Normality Settings";
            ret.setProperty("Changes", "displayed label=" + Helper.URLDecode(lineprops.getProperty("field32", "-")) +
                ", " + "show normality status on report edit panel=" + "true".equals( lineprops.getProperty("field33")) +
                ", " + "default state of the normality field is Normal=" + "true".equals( lineprops.getProperty("field34")));
        }
        else if ("serverregular".equals(action))
        {
            if ("-".equals(lineprops.getProperty("field43")))
            {
                mess = user + " has changed Regular Tasks settings";
                ret.setProperty("Changes", "purge regular study=" + lineprops.getProperty("field35") +
                    ", " + "final=" + lineprops.getProperty("field36") +
                    ", " + "regular=" + lineprops.getProperty("field37"));
            }
            else
            {
                mess = user + " tried to change Regular Tasks but an error occured:" +
                    Helper.URLDecode(lineprops.getProperty("field43", "-"));
            }
        }
        else if ("serverfiltered".equals(action))
        {
            mess = user + " has changed Filtered List Settings";
            // field38 set to -1 is shown as "full list" and 0 as "no list"; any other value is
            // shown as it is.
            ret.setProperty("Changes", "limit of options in Select box=" + ("-1".equals(lineprops.getProperty("field38")) ? "full list" :
                ("0".equals(lineprops.getProperty("field38")) ? "no list" : lineprops.getProperty("field38"))));
        }
        else if ("servertimer".equals(action))
        {
            if ("-".equals(lineprops.getProperty("field43")))
            {
                mess = user + " has changed Timer Settings";
                ret.setProperty("Changes", "lock timeout=" + lineprops.getProperty("field39")  +
                    ", " + "curl timeout=" + lineprops.getProperty("field40"));
            }
            else
            {
                mess = user + " tried to change Timer Settings but an error occured:" +
                    Helper.URLDecode(lineprops.getProperty("field43", "-"));

            }
        }
        else if ("servercorrection".equals(action))
        {
            if ("-".equals(lineprops.getProperty("field43")))
            {
                mess = user + " has changed Edit/Correction Settings";
                ret.setProperty("Changes", "default edit mode=" + Helper.URLDecode(lineprops.getProperty("field41", "-")) + ", " +
                                           "correction mode=" + Helper.URLDecode(lineprops.getProperty("field42", "-")));
            }
            else
            {
                mess = user + " tried to change Edit/Correction Settings but an error occured:" +
                    Helper.URLDecode(lineprops.getProperty("field43", "-"));
            }
        }
        else if ("devicedelete".equals(action) || "deviceadd".equals(action))
        {
            // Device add and delete lines reuse the positional slots: FileName is the ID, Study
            // the IP, Patient the port, Modality the protocol and Host the type. A field22 of "-"
            // or no field22 means success; otherwise field22 carries the error.
            if ("-".equals(lineprops.getProperty("field22", "-")))
            {
                mess = user + (action.endsWith("delete") ? " has deleted a device" : " has added a new device");
                ret.setProperty("Changes", "ID=" + file + "," + "IP=" + studyUID + ", " + "Port=" + patientField + ", " +
                "Protocol=" + modality + ", " + "Type=" + host);
            }
            else
            {
                mess = user + " tried to " + (action.endsWith("delete") ? "delete a device " : "add a new device ") + "but an error occured:" +
                    Helper.URLDecode(lineprops.getProperty("field22"));
            }
            // The device ID goes to Host, and the study-oriented keys are removed because they
            // held device data, not study data.
            ret.setProperty("Host", file);
            ret.remove("FNAM");
            ret.remove("SYUI");
            ret.remove("PANM");
            ret.remove("MODA");
        }
        else if ("deviceservices".equals(action))
        {
            mess = user + " has changed DICOM Services settings";
            ret.setProperty("Changes", "modality worklist check=" + lineprops.getProperty("Reserved2") + " day (was "+lineprops.getProperty("Reserved1")+" day)" + ", " +
                "promiscuous mode=" + ("true".equals(lineprops.getProperty("Reserved3")) ? "on" : "off"));
        }
        else if ("deviceqrsettings".equals(action))
        {
            if ("-".equals(lineprops.getProperty("field22", "-")))
            {
                mess = user + " has changed Query/Retrieve Settings";
                ret.setProperty("Changes", "default QR device=" + file + ", " + "limitation to QR queries=" + lineprops.getProperty("Partial"));
                ret.setProperty("Host", file);
                ret.remove("FNAM");
            }
            else
            {
                mess = user + " tired to change Query/Retrieve Settings but an error occured:" + lineprops.getProperty("field22");
            }
        }
        else if ("devicehl7".equals(action))
        {
            if ("-".equals(lineprops.getProperty("field22", "-")))
            {
                mess = user + " has changed  HL7 Messages (Sorter VDM has benn uploaded)";
            }
            else
            {
                mess = user + " tried to change  HL7 Messages settings but an error occured:" +
                    Helper.URLDecode(lineprops.getProperty("field22"));
            }
        }
        else if ("deviceprintercfg".equals(action))
        {
            mess = user + " has changed  DICOM printer config file";
        }
        else if ("deviceedit".equals(action))
        {
            // Device edits report their error in field45; "-" or absent means success.
            if ("-".equals(lineprops.getProperty("field45", "-")))
            {
                mess = user + " has edited a device";
                ret.setProperty("Host", file);
                ret.setProperty("Changes", "IP=" + studyUID + ", " + "Port=" + patientField + ",  " +
                    "Protocol=" + modality + ", " + "Type=" + host);
            }
            else
            {
                mess = user + " tried to edit " + file + " but an error occured: " +
                    Helper.URLDecode(lineprops.getProperty("field45"));
            }
            ret.remove("FNAM");
            ret.remove("SYUI");
            ret.remove("PANM");
            ret.remove("MODA");
        }
        else if ("importusers".equals(action))
        {
            modality = lineprops.getProperty("Modality");
            // The Modality token carries the import step and the user joined by '_'. The prefix
            // lengths 7 ("Adding_") and 9 ("Updating_" and "Skipping_") are cut off, so
            // "Adding_u1" gives "Adding user u1". Anything else has its underscores turned into
            // spaces.
            if (modality.startsWith("Adding_"))
            {
                ret.setProperty("Changes", "User added: " + modality.substring(7));
                mess = "Adding user " + modality.substring(7);

            }
            else if (modality.startsWith("Updating_"))
            {
                ret.setProperty("Changes", "User updated: " + modality.substring(9));
                mess = "Updating user " + modality.substring(9);
            }
            else if (modality.startsWith("Skipping_"))
            {
                mess = "Skipping existing user " + modality.substring(9);
            }
            else
            {
                mess = modality.replace('_', ' ');
            }

            ret.remove("USID");
            ret.remove("FNAM");
            ret.remove("SYUI");
            ret.remove("PANM");
            ret.remove("MODA");
        }
        else if ("userDELETE".equals(action))
        {
            // The lowercased FileName token names the kind of object, and the Study token names
            // the object itself. FNAM and SYUI are dropped because they do not hold file or study
            // data here.
            mess = user + " has deleted the " + file.toLowerCase() + " " + studyUID + ".";
            ret.remove("FNAM");
            ret.remove("SYUI");
        }
        else if ("userCREATE".equals(action))
        {
            mess = user + " has created the " + file.toLowerCase() + " " + studyUID + ".";
            ret.remove("FNAM");
            ret.remove("SYUI");
        }
        else if ("userMODIFY".equals(action))
        {
            mess = user + " has modified the " + file.toLowerCase() + " " + studyUID + "'s data.";
            modality = lineprops.getProperty("Modality");
            changes = "";

            // Changes is built as a sentence. Modality chooses the subject: LIST, FILE, or a table
            // field changed from the Host value to the Size value. Reserved3 then gives the verb.
            // For example, Modality FILE, Reserved2 "x", Reserved3 RENAME and Changes "y" give "A
            // file named 'x' was renamed to 'y'."
            if ("LIST".equals(modality))
            {
                changes += "A " + lineprops.getProperty("Reserved1", "-").toLowerCase() + " named '" + Helper.URLDecode(lineprops.getProperty("Reserved2", "-")) + "' was ";
            }
            else if ("FILE".equals(modality))
            {
                changes += "A file named '" + Helper.URLDecode(lineprops.getProperty("Reserved2", "-")) + "' was ";
            }
            else
            {
                changes += "The field '" + modality + "' in sql table was changed from '" + Helper.URLDecode(lineprops.getProperty("Host", "-")) + "' to '" + Helper.URLDecode(lineprops.getProperty("Size", "-")) + "'";
            }
            String moreInfo = lineprops.getProperty("Reserved3", "-");
            if ("COPY".equals(moreInfo))
            {
                changes += "copied from " + lineprops.getProperty("Partial");
            }
            else if ("MODIFY".equals(moreInfo))
            {
                changes += "modified";
            }
            else if (!"-".equals(moreInfo))
            {
                // Any other verb token is lowercased and given a "d" suffix, so DELETE becomes
                // "deleted".
                if (lineprops.getProperty("Reserved3") != null)
                {
                    changes += lineprops.getProperty("Reserved3").toLowerCase() + "d";
                }
                if ("RENAME".equals(moreInfo))
                {
                    changes += " to '" + Helper.URLDecode(lineprops.getProperty("Changes", "-")) + "'";
                }
            }
            ret.setProperty("Changes", changes + ".");
            ret.remove("FNAM");
            ret.remove("SYUI");
        }
        else if ("acknowledge".equals(action))
        {
            mess = "The user " + user + " accepted the acknowledgment of the site.";
        }
        else if ("endcdsession".equals(action))
        {
            mess = "The user " + user + " ended the dicom media export session started by " + Syslog.fromLogValue( lineprops.getProperty("Message", "") );
        }
        else if ("timestamp".equals(action))
        {
            // The parent is taken from SYUI, and both an absent value and the literal text "null"
            // leave it out. The time difference comes from FNAM, shown through the "xi" type.
            String parent = ret.getProperty("SYUI");
            mess = "Time difference to parent " + (parent == null || "null".equals(parent)? "" : "('" + parent + "') is ") +
                IMType.getTypeFor("xi").display( ret.getProperty("FNAM"));

        }
        else
        {
            // Unknown actions show the raw Message token, or an empty string when it is absent.
            mess = lineprops.getProperty("Message", "");
        }

        ret.setProperty("Message", mess);

        Helper.DEBUG("LogsResult (2) OK");

        return ret;
    }

    /**
     * Converts compact date or date-time text to the dashed form passed to viewlog.sh. Length 8
     * (YYYYMMDD) becomes YYYY-MM-DD, and length 15 (YYYYMMDD_HHMMSS) becomes YYYY-MM-DD HH:MM:SS,
     * with the character at index 8 skipped. Empty text is returned unchanged, and any other
     * length throws IMException.
     */
    static public String tailorDTString(String source)
        throws IMException
    {
        if (source.length() == 0)
        {
            return source;
        }
        else if (source.length() == 8)
        {
            return source.substring(0, 4) + "-" +
                   source.substring(4, 6) + "-" + source.substring(6, 8);
        }
        else if (source.length() == 15)
        {
            return source.substring(0, 4) + "-" + source.substring(4, 6) + "-" + source.substring(6, 8) + " " +
                source.substring(9, 11) + ":" + source.substring(11, 13) + ":" + source.substring(13, 15);
        }
        else
        {
            throw new IMException("Malformed date string: " + source);
        }
    }

    /**
     * The inverse of tailorDTString: length 10 drops the dashes, and length 19 gives
     * YYYYMMDD_HHMMSS. Empty text is returned unchanged, and any other length throws.
     */
    static public String unTailorDTString(String source)
        throws IMException
    {
        if (source.length() == 0)
        {
            return source;
        }
        else if (source.length() == 10)
        {
            return source.substring(0, 4) +
                source.substring(5, 7) + source.substring(8, 10);
        }
        else if (source.length() == 19)
        {
            return source.substring(0, 4) +
                source.substring(5, 7) + source.substring(8, 10) + "_" +
                source.substring(11, 13) + source.substring(14, 16) + source.substring(17, 19);
        }
        else
        {
            throw new IMException("Malformed date string: " + source);
        }
    }

    /**
     * The number of seconds by which createTextFile moves one date bound back in cCollect mode.
     */
    public static final int TIMESTAMP_SECONDS = 330;

	/**
	 * Builds the viewlog.sh argument list, obtains the log text, parses and filters each line, and
	 * writes the content file. It returns false only when the local script exits with a non-zero
	 * code.
	 */
	protected boolean createTextFile()
	{

        // cCollect set to "true" selects the multi-device path: logs come through GetLogsTraversal
        // and are merged by time instead of coming from running the script locally.
        boolean isTSMgr = "true".equals( m_is.imRequest.digUpVal("cCollect", ""));


        List<String> queue = new ArrayList<String>();
        // The first element is the script path, built from LOG_HOME. Every later pair is an option
        // flag followed by its value.
        queue.add(IMEnvBase.getEnv("LOG_HOME") + "/viewlog.sh");

        Properties props = m_descriptor.getFilters();

        try
        {
            // The default "()()()" reduces to an empty string below, so no date arguments come
            // from the filter.
            String filter = props.getProperty("TaskDT", "()()()");
            Helper.DEBUG("datefilter:" + filter);
            if (filter.charAt(0) == '(')
            {
                // Only the text inside the first pair of parentheses is used as the range.
                filter = filter.substring(1, filter.indexOf(")"));
            }
            if (filter.length() > 0)
            {
                // The range separator is '+' if the filter has one, and '-' otherwise; the flag is
                // also passed to IMTypeDate.parseDate. The split is at the first separator found.
                boolean useMinus = filter.indexOf('+') == -1;
                int plince = filter.indexOf(useMinus ? "-" : "+");
                if (plince != -1)
                {
                    String fFrom = filter.substring(0, plince).trim();
                    String fTo = filter.substring(plince + 1).trim();

                    Helper.DEBUG("fFrom: " + fFrom);
                    Helper.DEBUG("fTo: " + fTo);

                    // A space in either bound marks the plus-time form. In that form the two
                    // bounds are given to the script with their flags swapped (see below).
                    boolean isPlusTime = fFrom.indexOf(" ") != -1 || fTo.indexOf(" ") != -1;

                    fFrom = IMTypeDate.parseDate(fFrom, useMinus);
                    fTo = IMTypeDate.parseDate(fTo, useMinus);
                    Helper.DEBUG("fromDate before: " + fFrom);
                    Helper.DEBUG("toDate before: " + fTo);

                    // In cCollect mode the from bound, or in plus-time form the to bound, is moved
                    // back by TIMESTAMP_SECONDS. An empty bound is left as it is.
                    if (isTSMgr && !isPlusTime && !"".equals(fFrom))
                        fFrom = SchedulerInterface.addToDateTime(fFrom, -1 * TIMESTAMP_SECONDS);
                    else if (isTSMgr && isPlusTime && !"".equals(fTo))
                        fTo = SchedulerInterface.addToDateTime(fTo, -1 * TIMESTAMP_SECONDS);

                    Helper.DEBUG("fromDate after: " + fFrom);
                    Helper.DEBUG("toDate after: " + fTo);

                    // Both bounds are converted before either is added, so a malformed value adds
                    // neither, and the today defaults below take over.
                    fFrom = tailorDTString(fFrom);
                    fTo = tailorDTString(fTo);
                    if (fFrom.length() > 0)
                    {
                        // The plain form passes from as -s and to as -e; the plus-time form passes
                        // from as -e and to as -s.
                        queue.add(isPlusTime ? "-e" : "-s");
                        queue.add(fFrom);
                    }
                    if (fTo.length() > 0)
                    {
                        queue.add(isPlusTime ? "-s" : "-e");
                        queue.add(fTo);
                    }
                }
            }
        }
        catch (IMException x)
        {
            Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(x));
        }


        boolean isFromDate = false;
        boolean isToDate = false;

        // Scans the whole list for the flags, so a bound from the filter is never doubled by a
        // default.
        for (int i = 0; i < queue.size(); i++)
        {
            if ("-s".equals(queue.get(i)))
                isFromDate = true;
            else if ("-e".equals(queue.get(i)))
                isToDate = true;
        }

        if (!isFromDate)
        {
            // With no start bound, the range starts at the beginning of the current day, built as
            // a day string plus _000000 and then converted to the dashed form.
            String fromDate = Helper.calcDayStr(new GregorianCalendar()) + "_000000";
            try
            {
                queue.add("-s");
                queue.add(tailorDTString(fromDate));
            }
            catch (IMException imx)
            {
                Helper.ERRORLOG("IMLogsResult.generateResult", Helper.throwable2String(imx));
            }
        }
        if (!isToDate)
        {
            // With no end bound, the range ends at 23:59:59 on the current day.
            String toDate = Helper.calcDayStr(new GregorianCalendar()) + "_235959";
            try
            {
                queue.add("-e");
                queue.add(tailorDTString(toDate));
            }
            catch (IMException imx)
            {
                Helper.ERRORLOG("IMLogsResult.generateResult", Helper.throwable2String(imx));
            }
        }

        try
        {

            // Turns the ACTN filter into a comma list of the enum values it matches, passed as -a.
            // In cCollect mode "timestamp" is always included.
            String filter = props.getProperty("ACTN", "");
            Helper.DEBUG("actionfilter:" + filter);
            IMFilterString filterString = new IMFilterString();
            filterString.parseFilterString(filter);
            if (filterString.isInUse())
            {
                StringBuffer sb = new StringBuffer();
                IMTypeACTN t = (IMTypeACTN)IMType.getTypeFor("ACTN", null);
                String[] values = t.enumValues();
                for (int i = 0; i < values.length; i++)
                {
                    // Each value is prefixed with a comma, and substring(1) later drops the
                    // leading one, giving "a,b,c".
                    if ((isTSMgr && "timestamp".equals(values[i])) || t.isMatching(filter, values[i], false)) sb.append("," + values[i]);
                }
                // An empty list adds no -a, and the script is then not limited by action.
                if (sb.length() > 0)
                {
                    queue.add("-a");
                    queue.add(sb.substring(1));
                }
            }
        }
        catch (IMException x)
        {
            Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(x));
        }

        try
        {
            // The TLVL filter becomes the -l list in the same way; in cCollect mode "TIME" is
            // always included.
            String filter = props.getProperty("TLVL", "");
            IMFilterString filterString = new IMFilterString();
            filterString.parseFilterString(filter);
            if (filterString.isInUse())
            {
                StringBuffer sb = new StringBuffer();
                IMTypeTLVL t = (IMTypeTLVL)IMType.getTypeFor("TLVL", null);
                String[] values = t.enumValues();
                for (int i = 0; i < values.length; i++)
                {
                    if ((isTSMgr && "TIME".equals(values[i])) || t.isMatching(filter, values[i], false)) sb.append("," + values[i]);
                }
                if (sb.length() > 0)
                {
                    queue.add("-l");
                    queue.add(sb.substring(1));
                }
            }
        }
        catch (IMException x)
        {
            Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(x));
        }

        String result = "";

        Helper.DEBUG("IMLogsResult command: " + Helper.array2String(queue.toArray()));
        // Local mode runs the script directly. A non-zero exit code is logged and ends the call
        // with false, and no content file is written.
        if (!isTSMgr)
        {
            RunCommandResult rcr = Helper.runCommandEx(queue.toArray(new String[0]));
            if (rcr.getExitCode() != 0)
            {
                Helper.ERRORLOG("IMLogsResult.generateResult", "The command " + Helper.array2String(queue.toArray()) + " returned " + rcr);
                return false;
            }
            result = rcr.getOutput();
        }
        else
        {
            // The traversal gets the same argument list. If it throws, the error is logged and
            // result stays empty, so an empty content file is written.
            GetLogsTraversal traversal = new GetLogsTraversal(queue);
            try
            {
                result = traversal.doAndCall(m_is);
            }
            catch (Exception t2)
            {
                Helper.ERRORLOG("IMLogsResult.generateResult", "EXCEPTION: " + Helper.throwable2String(t2));
            }
            String line;
            IMLogsResultDevice currRes = null;
            StringTokenizer st = new StringTokenizer(result, "\n");
            while (st.hasMoreTokens())
            {
                line = st.nextToken();
                // A "DEVICE=" line starts a new device buffer. Every other line is appended, with
                // a newline, to the buffer opened most recently.
                if (line.startsWith("DEVICE="))
                {
                    line = line.substring("DEVICE=".length());
                    currRes = new IMLogsResultDevice(line);
                    m_results.add(currRes);
                    // The line right after a DEVICE= line is taken as that device's start time,
                    // minus its first 10 characters, and it is consumed so it never lands in the
                    // buffer.
                    if (st.hasMoreTokens()) currRes.m_startTime = st.nextToken().substring(10);

                }
                else
                {
                    // Lines that come before the first DEVICE= line belong to no device and are
                    // dropped.
                    if (currRes != null) currRes.m_result += line + "\n";
                }

            }

            result = "";

            String me = DotcomConfig.selfId();

            for (int i = 0; i < m_results.size(); i++)
            {
                IMLogsResultDevice irr = m_results.get(i);
                // Every buffer gets goAfterRealStart. The flag is true for devices whose name
                // differs from DotcomConfig.selfId() and false for this one.
                irr.goAfterRealStart(!irr.m_device.equals(me));
            }

            for (int i = 0; i < m_results.size(); i++)
            {
                IMLogsResultDevice irr = m_results.get(i);
                // calcCorrigTime runs in a second pass, only after every buffer has had
                // goAfterRealStart.
                irr.calcCorrigTime();
            }

            // merge the device logs, always taking the earliest pending line
            boolean ends = false;
            while (!ends)
            {

                // This sentinel sorts after any real YYYYMMDD_HHMMSS key. The strict < comparison
                // means that on equal times the device earlier in m_results wins.
                String currTime = "99999999_999999";
                currRes = null;

                for (int i = 0; i < m_results.size(); i++)
                {
                    IMLogsResultDevice irr = m_results.get(i);
                    String actual = irr.getActualTime();
                    if (actual != null && actual.compareTo(currTime) < 0)
                    {
                        currTime = actual;
                        currRes = irr;
                    }
                }

                // The loop ends only once every device reports null from getActualTime.
                if (currRes != null)
                {
                    result += currRes.getNextLine();
                }
                else
                {
                    ends = true;
                }
            }

            // m_results is emptied here for the next call.
            m_results.clear();

        }

        // Both paths meet here: result now holds newline-separated lines, from the script or from
        // the merge.
        StringTokenizer st = new StringTokenizer(result, "\n");
        Properties lineProps;

        List<String> fsProps;
        fsProps = new ArrayList<String>();

        boolean isField;
        // Every filter key is re-checked on each parsed line. In local mode ACTN and TLVL are
        // skipped because the script already applied them through -a and -l; in cCollect mode they
        // are checked here as well.
        Enumeration propNames = props.keys();
        while (propNames.hasMoreElements())
        {
            String nextElement = (String)propNames.nextElement();
            isField = !isTSMgr && ("TLVL".equals(nextElement) || "ACTN".equals(nextElement));
            if (!isField)
            {
                fsProps.add(nextElement);
            }
        }

        StringBuffer fileBuffer = new StringBuffer();

        while (st.hasMoreTokens())
        {
            lineProps = parseLine(st.nextToken());
            boolean matching = true;
            for (int i = 0; i < fsProps.size(); i++)
            {
                String currProp = fsProps.get(i);

                // All filters must match, joined with &=. A row key that parseLine did not set is
                // compared as an empty string.
                matching &= ((IMLogsFieldManager)m_descriptor.getFieldManager()).isMatching(currProp, props.getProperty(currProp), lineProps.getProperty(currProp, ""), false);
            }
            if (matching)
            {
                // Writes one row per matching line: the values of m_fields in order, each passed
                // through Helper.URLEncode, separated by single spaces and ending with a newline.
                for (int i = 0; i < m_fields.length; i++)
                {
                    fileBuffer.append(Helper.URLEncode(lineProps.getProperty(m_fields[i], "")));
                    if (i == m_fields.length - 1)
                        fileBuffer.append("\n");
                    else
                        fileBuffer.append(" ");
                }

            }
        }
        // The content file name is built from TMP and the result ID.
        Helper.writeTextFile(IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content", fileBuffer.toString());


        m_metaData.setFields(m_fields);
        // Only local mode sets an ascending TaskDT sort. In cCollect mode rows keep the order of
        // the merge loop.
        if (!isTSMgr) m_metaData.setSorts(new String[]{"a_TaskDT"});

        return true;
	}
}
