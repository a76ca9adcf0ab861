/*
 * Forwards one study to a target device by queueing one FORWARD_OBJECT child task per object file.
 * forwardStudy builds an instance and runs doForward, which calls checkAndInit, collectFiles and
 * isHighPriority in that order, optionally records the target for later updates, and optionally
 * creates an SR object before queueing tasks; log and cleanup follow. Fields such as m_studyDir,
 * m_pid, m_objects and m_pbrFile are set during doForward and read by the later steps.
 * createForwardTask works differently: it queues one FORWARD_STUDY child task per study instead of
 * forwarding directly.
 */
package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Logic for forwarding studies.
 */
public class StudyForwarder
{
    
    String m_study;
    boolean m_keepSendingUpdates;
    String m_target;
    String m_user;
    Vector<String> m_rules;
    String m_studyDir;
    /**
     * Set only by checkAndInit; log() writes it as the message and picks level 3 instead of 6 when
     * it is non-null.
     */
    String m_error;
    /**
     * Stays null until checkAndInit gets past the directory check, so cleanup removes no reference
     * for a study whose directory was missing.
     */
    String m_pid;
    /**
     * A TreeSet, so object names are unique and child tasks are created in sorted name order.
     */
    Collection<String> m_objects;
    /**
     * Name, relative to the study directory, of the first object found that starts with "PbR.";
     * null if there is none.
     */
    String m_pbrFile;
    IMScriptContext m_taskContext;
    /**
     * Returns true only for the first call per study directory and target, because createNewFile
     * returns false once the marker file exists. A null target is logged and yields false.
     */
    public static boolean needLog( String studyDir, String target) throws IOException
    {
        // Locking on the shared LOG_IDENT constant serializes marker creation within this JVM, so
        // two concurrent calls cannot both get true.
        synchronized(LOG_IDENT)
        {
        	if(target == null){
        		Helper.ERRORLOG("device is null! for study:" + studyDir); 
        		return false;
        	}
        	String fpath = studyDir + "/.info";
        	File dirpath = new File(fpath);
        	// mkdir creates only the last level; if studyDir itself is missing, createNewFile
        	// below throws IOException.
        	if ( !dirpath.exists() )
            	dirpath.mkdir();
        	fpath = fpath + "/afwdlogged_" + target;
            return new File( fpath ).createNewFile();
        }
    }
    private static final String LOG_IDENT = "StudyForwarder";
    private StudyForwarder(IMScriptContext task, String study, String target, String user, boolean keepUpdates, Collection<String> rules)
    {
        m_study = study;
        m_target = target;
        // A null user becomes "system" for commands and the operation log, while the job info at
        // construction still receives the raw value.
        m_user = user == null? "system": user;
        m_keepSendingUpdates = keepUpdates;
        m_rules = null;
        m_studyDir = null;
        m_pbrFile = null;
        m_objects = null;
        m_error = null;
        // Without a caller-supplied context a fresh one is created, so child tasks hang off a new
        // job.
        m_taskContext = (task == null )? new IMScriptContext( new IMScriptContext.JobInfo( user, "Forwarding study to peer" ) ) : task;
        if ( rules != null )
            m_rules = new Vector<String>( rules );
        m_pid = null;
    }
    private boolean checkAndInit()
    {
        m_studyDir = RepositoryHandler.getLocation( RepositoryHandler.DATA, m_study );
        if ( m_studyDir == null || !new File(m_studyDir).exists())
        {
            m_error = "The study directory does not exist";
            return false;
        }
        // A counter value makes the reference name "forward_<pid>" unique per instance; cleanup
        // removes exactly this name.
        m_pid = "" + Helper.getCounter();
        if ( !ReferenceCounter.addReference( "STUDYDB", m_study, "forward_" + m_pid, 2 ))
        {
            m_error = "Reference Counter for the study study does not exist";
            return false;            
        }
        return true;
    }
    public void cleanup()
    {
        if (m_pid == null)
            return;
        ReferenceCounter.removeReference( "STUDYDB", m_study,
                "forward_" + m_pid);
    }
    /**
     * Collects the objects to forward, either by the rules or all files of the
     * study directory, and remembers the PbR file among them.
     */
    public boolean collectFiles()
    {
        m_objects = new TreeSet<String>();
        // With rules, only the matching objects are forwarded and the PbR is searched among them
        // in sorted order.
        if ( m_rules != null )
        {
            StudyToolbox.collectObjectsByRules( m_study, m_rules,
                    m_objects, null);
            for (String x: m_objects)
                if ( x.startsWith("PbR.") )
                {
                    m_pbrFile = x;
                    break;
                }
        }
        else
        {
            // list returns null when the path is not a directory, which leaves the set empty; dot
            // entries such as .info are skipped.
            String[] list = new File (m_studyDir).list();
            if ( list != null) for(int i = 0; i < list.length; i++)
                if (!list[i].startsWith("."))
                {
                    // The m_pbrFile check keeps the first PbR name in listing order, which the
                    // platform does not sort.
                    if (list[i].startsWith("PbR.") && m_pbrFile == null )
                        m_pbrFile = list[i];
                    m_objects.add( list[i] );
                }
        }
        // Always succeeds; the boolean only lets doForward treat it like checkAndInit.
        return true;
    }
    /**
     * A study is high priority when its PRIORITY column is 10, or else when dcmdump of the PbR
     * prints tag 0032,000c with a value containing "HIGH". A failed query falls through to the PbR
     * check; with no PbR the answer is false.
     */
    boolean isHighPriority()
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                    "select PRIORITY from " + IMEnvBase.getEnv( "STUDYTBL" ) +
                    " where STYIUID=?"))
        {
            ps.setString(1, m_study);
            ResultSet rs = ps.executeQuery();
            if ( rs.next())
            {
                int priority = rs.getInt("PRIORITY");
                rs.close();
                if (priority == 10) return true;
            }
            rs.close();
        }
        catch ( SQLException se )
        {
            /* sehr unwarscheinlich */
        }
        if ( m_pbrFile == null )
            return false;
        
        String PBRSpec = "0032,000c";
        String[] cmdargs = new String[4];
        cmdargs[0] = IMEnvBase.getEnv("DCMTK_HOME") + "/bin/" + "dcmdump";
        cmdargs[1] = "+P";
        cmdargs[2] = PBRSpec;
        cmdargs[3] = m_studyDir + "/" + m_pbrFile;
        String res = Helper.runCommand(cmdargs);
        return res != null && res.indexOf("HIGH") != -1;        
    }
    public boolean doForward(String id, String errmsg)
    {
        if (!checkAndInit())
            return false;
        
        if ( !collectFiles())
            return false;
        
        boolean bHighPriority = isHighPriority();
        String commandType = bHighPriority?  
                "DELTA_FORWARD_OBJECT_SF_HIGH" : "DELTA_FORWARD_OBJECT_SF";
        // When updates are kept, the target is recorded in the store state and in a per-target
        // rules file under .info before any task is queued.
        if ( m_keepSendingUpdates ) 
        {
        	IMEnv.debugLog("Keep Sending Updates to " + m_target + " for " + m_study);
            try 
            {
            	StoreState state = new StoreState( m_study );
                state.load();
                String rules = m_studyDir + "/.info/fwdrules." + m_target;
                // Stays true only if no whitespace-separated token of ForwardDevices equals the
                // target.
                boolean bDev = true;
                // check whether device is in list
            	
                String strDev = state.getAttribute("ForwardDevices");
                if (  strDev != null )
                {
                	// test whether this target is already in the list
                	// if not, add it to the kept updates
                    StringTokenizer st = new StringTokenizer( strDev );
                	while (st.hasMoreTokens()) {
                		if ( m_target.equals( st.nextToken() ) )
                    		bDev = false;
                	}
                }
				if ( bDev )
				{
                	IMEnv.debugLog(m_target + " needs to be added to ForwardDevices" +
                		" for " + m_study);
					Vector<String> modifyOptions = new Vector<String>();
					modifyOptions.add( "--fwddevice" );
					modifyOptions.add( m_target );
                	state.modify(modifyOptions);
                	// Its return value is ignored; the call only makes sure the marker file exists
                	// for this target.
                	needLog( m_studyDir, m_target );
				}
				else
				{
                    IMEnv.debugLog(
						"Check and create legacy rules file for device " +
						m_target + " for " + m_study );
				   	// A target already listed but without a rules file gets one created with no
				   	// rules first, so the following add finds a file.
				   	if (!new File (rules).exists())
                        StudyToolbox.addRulesToFile( rules, null);  
				}

				StudyToolbox.addRulesToFile( rules, m_rules);
            } catch ( IMException ime )
            {
                return false;
            } catch (IOException ioex)
            {
                return false;
            }
        }
        DeviceConfig dc = new DeviceConfig( m_target );
        File skfile = null;
        // For CD-writer devices an SR file named with target, time and counter is generated under
        // .info and later sent by its own task.
        if ( dc.getCDWriterFlag() == DeviceConfig.DcBool.TRUE )
        {
            skfile = new File( m_studyDir +
                    "/.info/SRo." + m_target + "." +
                    Helper.longToDateTime(System.currentTimeMillis()) +
                    "." + Helper.getCounter());
            try 
            {
                File pbrFile = null;
                if ( m_pbrFile != null )
                    pbrFile = new File( m_pbrFile );
                StudyToolbox.generateBlueLineSRs(m_study, null, skfile, pbrFile, null);
            } catch ( Exception e)
            {
                Helper.ERRORLOG(LOG_IDENT, "Study Open Information SR object " +
                        "could not be created for study " + m_study + ": " +
                        Helper.throwable2String(e));
                return false;
            }
        }
        String command_base = 
            "cases.ObjectForward" +
                   " -H \"" + m_target + "\"" +
                   " -u \"" + m_user+ "\"" +
                   " -s \"" + m_study + "\"" + 
                   " -i \"" + id + "\"" +
                   " -m \"" + errmsg + "\"";
        // Each object gets one OBJECTFILE reference tagged with the target before its task is
        // created.
        for (String obj : m_objects) 
        {
            StringBuffer command = new StringBuffer(); 
            command.append(command_base).append(" -o \"").append(obj).append("\"");
            
            ReferenceCounter.addReference( "OBJECTFILE", m_study + 
                    "/" + obj, "forward_" + m_target );
            // the task class depends on whether obj is the PbR file
            String frwObjectType = commandType;
            // The PbR itself goes out under the PBR task class; every other object also takes a
            // reference on the PbR and passes it with -r. Example: objects {A, PbR.x} give A a -r
            // PbR.x argument and give PbR.x the SF_PBR class.
            if ( obj.equals(m_pbrFile))
                frwObjectType = bHighPriority ? "DELTA_FORWARD_OBJECT_SF_PBR_HIGH" : "DELTA_FORWARD_OBJECT_SF_PBR";
            else if ( m_pbrFile != null )
            {
                ReferenceCounter.addReference( "OBJECTFILE", m_study + 
                        "/" + m_pbrFile, "fwd_" + obj + "_" + m_target );
                command.append(" -r ").append(m_pbrFile);
            }
            m_taskContext.createChildTask( "FORWARD_OBJECT", command.toString(), "class", frwObjectType);
        }
        if (skfile != null )
        {
            StringBuffer command = new StringBuffer(); 
            // The SR task reuses the shared arguments with only the class name swapped, and is
            // queued after all object tasks.
            String cmdstring = Helper.replace(command_base, "cases.ObjectForward", "cases.BlueLineForward");
            command.append( cmdstring ).append( " -o \"" ).append( skfile.getName() ).append("\""); 
            if ( m_pbrFile != null )
            {
                ReferenceCounter.addReference( "OBJECTFILE", m_study + 
                        "/" + m_pbrFile, "blueline_" + skfile.getName());
                command.append(" -r ").append(m_pbrFile);
            }
            m_taskContext.createChildTask( "FORWARD_OBJECT", command.toString(),
        			"class", commandType);
        }
        return true;
    }
    void log()
    {
        Helper.DEBUG("StudyForwarder log runs");
        String pname = null;
        String modality = null;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                     "select PNAME, MODALITY from " + IMEnvBase.getEnv( "STUDYTBL" ) +
                     " where STYIUID=?"))
        {
             ps.setString(1, m_study);
             ResultSet rs = ps.executeQuery();
             if ( rs.next() )
             {
                 pname = rs.getString("PNAME");
                 modality = rs.getString("MODALITY");
             }
             rs.close();
        } catch ( SQLException se)
        {
            // we can log anyway
        }
        OperLogEntry e = new OperLogEntry( OperLogEntry.LEVEL.STUDY, "fwd");
        e.setField( OperLogEntry.FIELD.USER, m_user );
        e.setField( OperLogEntry.FIELD.STUDY, m_study );
        e.setField( OperLogEntry.FIELD.PNAME, pname );
        e.setField( OperLogEntry.FIELD.MODALITY, modality );
        e.setField( OperLogEntry.FIELD.HOST, m_target );
        e.setField( OperLogEntry.FIELD.PARTIAL, StudyToolbox.rules2log(m_rules));
        e.setField( OperLogEntry.FIELD.MESSAGE, m_error );
        // Logs at level 6 when m_error is null, otherwise at level 3.
        e.log( LOG_IDENT, 0, m_error == null? 6 : 3);
    }
    /**
     * Forwards one study to target, logs the result and releases the study
     * reference. If this returns false, child tasks may already have been created.
     */
    public static boolean forwardStudy(IMScriptContext task, String study,
            String target, String user, boolean keepUpdates, Collection<String> rules)
    {
        // log and cleanup run whatever doForward returned, so a failed forward is still logged and
        // its study reference released.
        StudyForwarder forwarder = new StudyForwarder( task, study, target, user, keepUpdates, rules);
        boolean result = forwarder.doForward("fwd." + study + "." + target, 
            "Error forwarding study to " + target + " (" + study + ")");
        forwarder.log();
        forwarder.cleanup();
        return result;
    }
    /**
     * The report flag turns into the single rule "report". The loop stops at the first failing
     * study; studies before it stay forwarded.
     */
    public static boolean forwardStudies( IMScriptContext task, 
            Collection<String> studies, String target, String user, boolean keepUpdates,
            boolean report)
    {
        Vector<String> rules = null;
        if ( report )
        {
            rules = new Vector<String>();
            rules.add("report");
        }
        for(String study : studies )
            if (!forwardStudy( task, study, target, user, keepUpdates, rules))
                return false;
        return true;
    }
    public static boolean createForwardTask(IMScriptContext task, Collection<String> studies, String target, String user,
            boolean keepUpdates, boolean report )
    {
        // Without a context a new one is created and returned tasks are attached to it.
        if ( task == null )
            task = new IMScriptContext();
        
        StringBuilder commandbase = new StringBuilder(256);
        commandbase.append( Helper.convertPathForJavaTask(IMEnvBase.getEnv( "CASES_HOME" )));
        commandbase.append( ".Forward");
        commandbase.append( " -H \"").append(target).append("\"");
        commandbase.append(" -u \"").append(user).append("\"");
        if ( keepUpdates )
            commandbase.append(" -k");
        if ( report )
            commandbase.append(" -r report");
        String baseCommand = commandbase.toString();
        for (String study : studies)
        {
            // A study reference named after the target is taken before its task is queued; on
            // failure here earlier studies keep both reference and task.
            if (!ReferenceCounter.addReference( "STUDYDB", study, "forward_" + target))
                return false;
            if (!task.createChildTask( "FORWARD_STUDY",
                baseCommand + " -s \"" + study + "\"", "class"))
            {
                // Only the reference of the study whose task creation failed is released.
                ReferenceCounter.removeReference( "STUDYDB", study, "forward_" + target );
                return false;
            }
        }
        return true;
    }
}
