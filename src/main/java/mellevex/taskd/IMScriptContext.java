package mellevex.taskd;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * The context a script or page runs in for the task daemon: child tasks it creates are recorded
 * in TASKTBL as NEW, with the job's user and description and the study the command names
 * (-s), for the daemon to run.
 */
public class IMScriptContext
{
	/** Who a job runs for and what it does. */
	public static class JobInfo
	{
		final String m_suser;
		final String m_sdescription;

		public JobInfo(String suser, String sdescription)
		{
			m_suser = suser;
			m_sdescription = sdescription;
		}
	}

	private static final Pattern STUDY_ARG = Pattern.compile(" -s \"?([^\" ]+)");

	private final JobInfo m_job;

	public IMScriptContext()
	{
		this(new JobInfo(null, null));
	}

	public IMScriptContext(JobInfo job)
	{
		m_job = job;
	}

	public boolean createChildTask(String sname, String scommand, String stype)
	{
		return createChildTask(sname, scommand, stype, null);
	}

	/**
	 * Records a task: sname is the task's kind, scommand what it runs (a class with arguments for
	 * type "class"), staskClass the daemon's queue (priority); true when it was recorded.
	 */
	public boolean createChildTask(String sname, String scommand, String stype, String staskClass)
	{
		if (sname == null || scommand == null || stype == null)
			return false;
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("TASKTBL")
				+ " (NAME, COMMAND, TYPE, TASKCLASS, STYIUID, USERID, DESCRIPTION, STATUS, CREATED) values (?,?,?,?,?,?,?,'NEW',now())");
			Matcher m = STUDY_ARG.matcher(scommand);
			ps.setString(1, sname);
			ps.setString(2, scommand);
			ps.setString(3, stype);
			ps.setString(4, staskClass);
			ps.setString(5, m.find() ? m.group(1) : null);
			ps.setString(6, m_job.m_suser == null ? "system" : m_job.m_suser);
			ps.setString(7, m_job.m_sdescription);
			ps.executeUpdate();
			ps.close();
			return true;
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("IMScriptContext", "task " + sname + " not created: " + Helper.throwable2String(e));
			return false;
		}
	}
}
