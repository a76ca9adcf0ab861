package mellevex.util;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/**
 * Counted references that keep a study or its files from being removed while someone uses them.
 * A reference is held by an owner on a key of a kind (STUDYDB: a study row, STUDYDIR: a study
 * folder, OBJECTFILE: "study/file" in the study folder); the counts are kept in REFERENCETBL.
 */
public class ReferenceCounter
{
	/** Adds a reference if the referenced thing exists. */
	public static boolean addReference(String skind, String skey, String sowner)
	{
		return addReference(skind, skey, sowner, 1);
	}

	/**
	 * Adds a reference, trying iattempts times half a second apart while the referenced thing
	 * does not exist yet (a study being stored).
	 */
	public static boolean addReference(String skind, String skey, String sowner, int iattempts)
	{
		for (int i = 0; i < iattempts; i++)
		{
			if (i > 0)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
			if (exists(skind, skey))
				return count(skind, skey, sowner, true);
		}
		Helper.DEBUG("ReferenceCounter: no " + skind + " " + skey + " for " + sowner);
		return false;
	}

	/** Takes a reference whether or not the referenced thing exists yet. */
	public static void createReference(String skind, String skey, String sowner)
	{
		count(skind, skey, sowner, true);
	}

	/** Releases one of the owner's references; the last one removes the owner's entry. */
	public static void removeReference(String skind, String skey, String sowner)
	{
		count(skind, skey, sowner, false);
	}

	private static boolean exists(String skind, String skey)
	{
		if ("STUDYDB".equals(skind))
		{
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?"))
			{
				ps.setString(1, skey);
				return ps.executeQuery().next();
			}
			catch (SQLException e)
			{
				Helper.ERRORLOG("ReferenceCounter", Helper.throwable2String(e));
				return false;
			}
		}
		String sstudy = skey;
		String sfile = null;
		if ("OBJECTFILE".equals(skind))
		{
			int i = skey.indexOf('/');
			if (i == -1)
				return false;
			sstudy = skey.substring(0, i);
			sfile = skey.substring(i + 1);
		}
		String sdir = RepositoryHandler.getLocation(RepositoryHandler.DATA, sstudy);
		if (sdir == null)
			return false;
		return sfile == null ? new File(sdir).isDirectory() : new File(sdir, sfile).isFile();
	}

	private static synchronized boolean count(String skind, String skey, String sowner, boolean badd)
	{
		String stable = IMEnvBase.getEnv("REFERENCETBL");
		String[] asql = badd
			? new String[] { "insert into " + stable + " (KIND, REFKEY, OWNER, REFCOUNT) values (?,?,?,1) on duplicate key update REFCOUNT=REFCOUNT+1" }
			: new String[] { "update " + stable + " set REFCOUNT=REFCOUNT-1 where KIND=? and REFKEY=? and OWNER=?",
				"delete from " + stable + " where KIND=? and REFKEY=? and OWNER=? and REFCOUNT<=0" };
		try
		{
			for (String ssql : asql)
				try (PreparedStatement ps = IMEnv.getDB().prepareStatement(ssql))
				{
					ps.setString(1, skind);
					ps.setString(2, skey);
					ps.setString(3, sowner);
					ps.executeUpdate();
				}
			return true;
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("ReferenceCounter", skind + " " + skey + " " + sowner + ": " + Helper.throwable2String(e));
			return false;
		}
	}
}
