/*
 * Validates and supports requests exchanged between devices whose hosts are registered in the
 * target table. checkIPAddress resolves host names and matches the caller's address against the
 * rows of the allowed device types, and the checkClient variants build on it, optionally also
 * requiring a user data directory for the cRegID parameter. Other helpers find the parent ID, test
 * child IDs, page through a table via Dotcom.executeSelect, run proliferate.sh, and mark a study's
 * parent device as staged so that its objects are forwarded and the study record is updated.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class DotcomToolbox {
    
    /**
     * Table names resolved from the environment once, when the class is loaded.
     */
    public static String [] m_tables = new String [] {
        // CaseSaver / Cases tables
        IMEnvBase.getEnv("ACCESSTBL"), IMEnvBase.getEnv("STUDYTBL"), IMEnvBase.getEnv("OBJECTTBL"), IMEnvBase.getEnv("REPORTTBL"), 
        IMEnvBase.getEnv("CACHETBL"), IMEnvBase.getEnv("DEVICECATTBL"), IMEnvBase.getEnv("ENVTBL"), IMEnvBase.getEnv("TRANSACTIONTBL"), IMEnvBase.getEnv("JOBTBL"), IMEnvBase.getEnv("SUBJOBTBL"),
        IMEnvBase.getEnv("TASKTBL"), IMEnvBase.getEnv("CALLBACKURLTBL"), IMEnvBase.getEnv("CALLBACKREGISTRYTBL"),

        // scheduler tables
        IMEnvBase.getEnv("SCHEDULERPATIENTTBL"), IMEnvBase.getEnv("SCHEDULERPATIENTINSURERTBL"), IMEnvBase.getEnv("SCHEDULERDEVICETBL"), IMEnvBase.getEnv("SCHEDULERFACILITYTBL"), 
        IMEnvBase.getEnv("SCHEDULERPROCEDURETBL"), IMEnvBase.getEnv("SCHEDULERDEVPROCTBL"), IMEnvBase.getEnv("SCHEDULERINSURERTBL"), IMEnvBase.getEnv("SCHEDULERORDERTBL"), IMEnvBase.getEnv("SCHEDULERREFERRERTBL"), 
        IMEnvBase.getEnv("SCHEDULERLOGTBL"), IMEnvBase.getEnv("SCHEDULERLOGARCHIVETBL"), IMEnvBase.getEnv("SCHEDULERORDERREFERRERTBL"), IMEnvBase.getEnv("SCHEDULERORDERINSURERTBL"), IMEnvBase.getEnv("SCHEDULERCOMBPROCTBL"), 
        IMEnvBase.getEnv("SCHEDULERINTERTBL"), IMEnvBase.getEnv("SCHEDULERGENERATEDTBL"), IMEnvBase.getEnv("SCHEDULERICD9TBL"), IMEnvBase.getEnv("SCHEDULERPROCEDUREICD9TBL"),

        // templates tables
        IMEnvBase.getEnv("DOCTYPETBL"), IMEnvBase.getEnv("DOCTYPEGROUPTBL"), IMEnvBase.getEnv("DOCTYPEUSERTBL"),

        // LDAP servers configuration
        IMEnvBase.getEnv("LDAPCONFTBL")
    };

    /**
     * Check, whether action came from correct device
     * @param host request address
     * @param devType allowed device types, one character per type; null means parent or child
     * @return target properties, null, if not allowed
     * @exception Throwable if the query causes any error
     */
    public static Properties checkIPAddress( String host, String devType ) throws Throwable {

        // Both a null host and the literal text "NULL" are refused without querying.
        if( host == null || "NULL".equals(host) ) return null;

        InetAddress remoteAddr = InetAddress.getByName(host);

        boolean found = false;
        Properties result = null;
        String TTCondition = "";

        // Builds an OR condition with one term per character; for "PC" the text " or TYPE='P' or
        // TYPE='C'" loses its leading " or" and becomes " where TYPE='P' or TYPE='C'". An empty
        // devType adds no condition, so every row is checked.
        if( devType == null ) TTCondition = " where TYPE='P' or TYPE='C'"; else {
            String TTC = "";
            for( int i = 0; i < devType.length(); i++ ) TTC = TTC + " or TYPE='" + devType.charAt(i) +"'";
            if( !"".equals(TTC) ) TTCondition = " where" + TTC.substring(3);            
        }

        String query = "select * from " + IMEnvBase.getEnv("TARGETTBL") + TTCondition;

        PreparedStatement st = IMEnv.getDB().prepareStatement(query);
        try {
            ResultSet rs = st.executeQuery();
            // Stops at the first row whose host resolves to any address equal to the caller's; a
            // host name that cannot be resolved throws out of the loop, and the finally block
            // still closes the statement.
            while( !found && rs.next() ) {            	// for each database entry
                String sHost = rs.getString("HOST");
                InetAddress tmpAddr[] = InetAddress.getAllByName(sHost);  // get IP address

                if( tmpAddr != null ){
                    for( int i = 0; !found && i < tmpAddr.length; i++ ){
                        if( remoteAddr.equals(tmpAddr[i]) ) {
                            if( result == null ) result = new Properties();
                            result.setProperty( "HOST", sHost );
                            // Null columns are left out of the result instead of being stored as
                            // empty values.
                            if( null != rs.getString("ID") ) result.setProperty( "ID", rs.getString("ID") );
                            if( null != rs.getString("PORT") ) result.setProperty( "PORT", rs.getString("PORT") );
                            if( null != rs.getString("AE") ) result.setProperty( "AE", rs.getString("AE") );
                            if( null != rs.getString("TYPE") ) result.setProperty( "TYPE", rs.getString("TYPE") );
                            found = true;
                        }
                    }
                }
            }
        } finally {
            st.close();
        }

        return result;

    }


    /** Validates remote client
     
        @exception Throwable if the client is not allowed
     */
    public static Properties checkClient( IMSession cookie, String devType, boolean check_regID ) throws Throwable {
        // The caller is identified only by the remote address of the servlet request.
        Properties p = checkIPAddress(cookie.request.getRemoteAddr(), devType);
        
        if( p == null ) throw new Throwable("Permission denied");
        if( check_regID ) {
            // The session takes its regID from the cRegID parameter before the check, so a
            // rejected request still leaves that regID set.
            cookie.setRegID( cookie.request.getParameter("cRegID") );
            // A regID is accepted only if USERS_DATA contains a directory with that name.
            if( !(new File( IMEnvBase.getEnv("USERS_DATA") + "/" + cookie.regID ).isDirectory()) ) throw new Throwable("Permission denied");
        }

        return p;
    }

    /** Validates remote client. Check regID
     
        @exception Throwable if the client is not allowed
     */
    public static Properties checkClient( IMSession cookie, String devType ) throws Throwable {
        return checkClient( cookie, devType, true );
    }

    /** Validates remote client. cRegID must be present
          
        @exception Throwable if the client is not allowed
    */
    static public Properties checkClient( IMSession cookie ) throws Throwable {
        // A null devType admits only parent ("P") or child ("C") devices, and cRegID is checked
        // too.
        return checkClient( cookie, null );
    }

    static public Properties checkClientC( IMSession cookie ) throws Throwable {
        return checkClient( cookie, "C" );
    }

    static public Properties checkClientP( IMSession cookie ) throws Throwable {
        return checkClient( cookie, "P" );
    }
        

    /**
     * Returns the ID of the first parent row found, or null if the table has none.
     */
    public static String getParentID() throws SQLException {
        String result = null;

        String query = "select ID from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE='P'";

        PreparedStatement st = IMEnv.getDB().prepareStatement(query);
        try {
            ResultSet rs = st.executeQuery();
            if( rs.next() ) result = rs.getString("ID");
            rs.close();
        } finally {
            st.close();
        }

        return result;
    }


    /**
     * True when a child row with this ID exists.
     */
    public static boolean isChild( String child ) throws SQLException {
        String query = "select ID from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE='C' AND ID=?";
        PreparedStatement st = IMEnv.getDB().prepareStatement(query);
        try {
            st.setString(1, child);
            return st.executeQuery().first();
        } finally {
            st.close();
        }
    }

    /**
     * Returns one page of rows from table; with offset 20 and rows 10 the query ends in "limit
     * 20,10", which skips 20 rows and returns at most 10. The count query uses the same condition,
     * so the total matches the filtered set.
     */
    static public Properties[] listTable( IMSession cookie, String table, int offset, int rows,
        Properties ddXMLProps, String sort, 
        String target,
        boolean rwordPermit ) {
        
        // compose WHERE expression for query
        String filterQuery = ( ddXMLProps == null ) ? "" : FilterClauseToolbox.createFilterClause( ddXMLProps );
        String sortQuery = ( sort == null ) ? "" : " order by " + sort;

        // The first four characters of the generated filter clause are dropped before "where" is
        // prefixed.
        String selectString = "select * from " + table
            + ( "".equals( filterQuery ) ? "" : " where" + filterQuery.substring( 4 ) )
            + sortQuery
            + " limit " + String.valueOf( offset ) + "," + String.valueOf( rows );
        String countString = "select count(*) as NUMOFREC from " + table
            + ( "".equals( filterQuery ) ? "" : " where" + filterQuery.substring( 4 ) );
        String data = "";
        try {
            if( ddXMLProps != null ) {
                Enumeration en = ddXMLProps.propertyNames();
                while( en.hasMoreElements() ) {
                    String sKey = ( String ) en.nextElement();
                    String sTemp = ddXMLProps.getProperty( sKey );
                    // Each filter field is echoed into the paging URL as "qf_<key>", and the sort
                    // as "cSort", so follow-up pages rebuild the same query.
                    data += "&qf_" + sKey + "=" + Helper.URLEncode(sTemp);
                }
            }
            if( sort != null )
                data += "&cSort=" + Helper.URLEncode(sort);
        }
        catch( Throwable t ) { }

        return Dotcom.executeSelect( cookie, selectString, countString,
                                     "/dotcom/querytable.jsp?offset=" + String.valueOf(offset) + "&rows=" + String.valueOf(rows) + "&table=" + table + data,
                                     target, rwordPermit );
    }

    /**
     * Runs proliferate.sh with "-f file" and an environment holding only HOME; any failure is
     * silently ignored.
     */
    static public void proliferateFile( String file ) {
        try {
            Helper.runCommand( new String[]{ IMEnvBase.getEnv("DOTCOM_HOME")+"/proliferate.sh", "-f", file },
                           new String[]{ "HOME=" + IMEnvBase.getEnv("HOME") });

        } catch (Throwable t) {
        }
    }

    static public void proliferateFile( String file, String role, String[] args ) {
        try {
            List command = new ArrayList();
            command.add( IMEnvBase.getEnv("DOTCOM_HOME")+"/proliferate.sh" );
            command.add( "-f" );
            command.add( file );

            // Arguments are passed only when a role is given; for role "r" and args {"a b"} the
            // tail is "-r r -a" followed by "a b" wrapped in literal double quotes.
            if (role != null) {
                command.add( "-r" );
                command.add( role );

                if (args != null) {
                    for (int i=0; i<args.length; ++i) {
                        command.add( "-a" );
                        String sArg = "\"" + args[i] + "\"";
                        command.add( sArg );
                        
                    }
                }
            }

            Helper.DEBUG("proliferate command:" + Helper.toString(command));
            Helper.runCommand( (String[])command.toArray(new String[0]),
                               new String[]{ "HOME=" + IMEnvBase.getEnv("HOME") });

        } catch (Throwable t) {
            Helper.ERRORLOG("couldn't execute command, Exception: " + Helper.throwable2String(t));
        }
    }
    
    /**
       Will add parent device to study archive.
     */
    static public void setParentStaged( IMScriptContext jobContext, String studyUID ) throws IMException {
        // Fails when the configuration has no entry for this device; having no parent is not an
        // error and just returns.
        DotcomDevice device = DotcomConfig.selfDevice();
        if( null == device ) throw new IMException("Dotcom configuration does not contain information on current device");

        String parent = device.getParent();
        if( parent == null ) return;

        // if parent is database only, don't store anything
        if( DotcomConfig.isParentDbOnly() ) return;

        // if study is already stored for the parent, there's nothing to do about it
        StoreState ss = new StoreState( studyUID );
        ss.load();
        // Any entry equal to the parent means the study is already stored there.
        String[] devices = ss.getDotcomDevices();
        if (devices != null) {
            for (int i=0; i<devices.length; ++i) {
                if (parent.equals(devices[i])) {
                    return;
                }
            }
        }

        // for old studies, already stored on disk
        // add this IID to store state of that parent and
        // create reference, which will trigger forwarding
        Vector newDevices = new Vector();
        newDevices.add( "--setstaged" );
        newDevices.add( parent );
        // The list is passed to StoreState.modify as the "--setstaged" option followed by the
        // parent's ID.
        ss.modify(newDevices);
        ReferenceCounter.createReference( "STUDYDIR", studyUID, "child_"+parent );  // will trigger periodic forwarding

        // if there are any objects currently in archive, we need to start forwarding them
        String studyDir = RepositoryHandler.getLocation( RepositoryHandler.DATA, studyUID );
        boolean objects = false;
        if (studyDir != null) {
            String[] files = (new File(studyDir)).list();
            if (files != null) {
                for (int i=0; i<files.length; ++i) {
                    // Entries starting with "." are not counted as objects, so forwarding starts
                    // only when a visible file exists.
                    if (!files[i].startsWith(".")) {
                        objects = true;
                        break;
                    }
                }
            }
        }

        if (objects && !StudyForwarder.forwardStudy( jobContext, studyUID, parent, null, false, null ))
            throw new IMException("Could not start forwarding existing objects");


        // update study in database
        if (jobContext == null) jobContext = new IMScriptContext( new IMScriptContext.JobInfo(null, "Setting parent as staged for a study") );
        // The study record is updated by a SET_STUDY_PROPERTY child task that runs the SetStudyPrp
        // class with the study UID, option "setparentstaged" and the parent ID.
        jobContext.createChildTask("SET_STUDY_PROPERTY", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".SetStudyPrp -s " + studyUID + " -o setparentstaged -H " + parent, "class");
    }
}
