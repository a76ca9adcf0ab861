package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * User and group look-ups in ACCESSTBL and GROUPSTBL.<br>
 * Authentication targets: EP (built in), an LDAP configuration ID, GROUP (the user's group
 * decides; the default for users) or SYSTEM (the system's target, setting SYS_AUTHTARGET; the
 * default for groups).
 */
public class IMAdminToolbox
{
	/**
	 * @return the system's authentication target: EP or an LDAP configuration ID
	 */
	public static String getSysAuthTarget()
	{
		String s = IMEnvBase.getEnv("SYS_AUTHTARGET");
		return s == null || s.trim().length() == 0 ? "EP" : s.trim();
	}

	/**
	 * @return the user's target, then what GROUP and SYSTEM lead to in turn, e.g. [GROUP, SYSTEM,
	 * EP]; the last one is the target used. A user without a group follows SYSTEM for GROUP.
	 * @throws IMException for an unknown user
	 */
	public static List<String> getAuthTargets(String user) throws SQLException, IMException
	{
		String[] as = readRow(IMEnvBase.getEnv("ACCESSTBL"), "USRAUTHTARGET, AGROUP", user);
		if (as == null)
			throw new IMException("Unknown user " + user);
		String sAT = isEmpty(as[0]) ? "GROUP" : as[0];
		if (!"GROUP".equals(sAT))
			return followSystem(sAT);
		if (isEmpty(as[1]))
			return followSystem(sAT, "SYSTEM");
		List<String> lAT = getGroupAuthTargets(as[1]);
		lAT.add(0, sAT);
		return lAT;
	}

	/**
	 * @return the target the user signs in with
	 * @throws IMException for an unknown user
	 */
	public static String getAuthTarget(String user) throws SQLException, IMException
	{
		return last(getAuthTargets(user));
	}

	/**
	 * @return the group's target and, for SYSTEM, the system's target
	 * @throws IMException for an unknown group
	 */
	public static List<String> getGroupAuthTargets(String group) throws SQLException, IMException
	{
		String[] as = readRow(IMEnvBase.getEnv("GROUPSTBL"), "GRPAUTHTARGET", group);
		if (as == null)
			throw new IMException("Unknown group " + group);
		return followSystem(isEmpty(as[0]) ? "SYSTEM" : as[0]);
	}

	/**
	 * @return the target the group's members with target GROUP sign in with
	 * @throws IMException for an unknown group
	 */
	public static String getGroupAuthTarget(String group) throws SQLException, IMException
	{
		return last(getGroupAuthTargets(group));
	}

	/**
	 * @return the user's rights with the forced ones; null for an unknown user
	 */
	public static String getRightsForUser(String user)
	{
		String[] as = readRowLogged(IMEnvBase.getEnv("ACCESSTBL"), "RIGHTS", user);
		return as == null ? null : IMTypeur.applyForcedRights(as[0]);
	}

	/**
	 * @return the group's rights with the forced ones; null for an unknown group
	 */
	public static String getRightsForGroup(String group)
	{
		String[] as = readRowLogged(IMEnvBase.getEnv("GROUPSTBL"), "RIGHTS", group);
		return as == null ? null : IMTypeur.applyForcedRights(as[0]);
	}

	/**
	 * @return the user's group; null if the user is unknown or in no group
	 */
	public static String getUserGroup(String user)
	{
		String[] as = readRowLogged(IMEnvBase.getEnv("ACCESSTBL"), "AGROUP", user);
		return as == null || isEmpty(as[0]) ? null : as[0];
	}

	/**
	 * Hands a row to the site's proliferation (DOTCOM_HOME/proliferate.sh), which pushes it to the
	 * other machines: a file under TMP with the table, the ID column and ID, whether the row is
	 * deleted and, if not, its columns ("column.NAME").
	 */
	public static void proliferateDatabaseRow(String sTable, String sIDColumn, String sID, boolean bDeleted) throws IMUserAdminException
	{
		IMProperties row = new IMProperties();
		row.setProperty("table", sTable);
		row.setProperty("idColumn", sIDColumn);
		row.setProperty("id", sID);
		row.setProperty("deleted", "" + bDeleted);
		if (!bDeleted)
		{
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + sTable + " WHERE " + sIDColumn + "=?"))
			{
				ps.setString(1, sID);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					throw new IMUserAdminException("No row " + sID + " in " + sTable + " to proliferate");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					if (rs.getString(i) != null)
						row.setProperty("column." + rs.getMetaData().getColumnName(i), rs.getString(i));
			}
			catch (SQLException e)
			{
				throw new IMUserAdminException(Helper.throwable2String(e));
			}
		}
		String sFile = IMEnvBase.getEnv("TMP") + "/row." + sTable + "." + System.currentTimeMillis() + "." + Helper.getCounter();
		row.recWrite(sFile);
		RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh", "-f", sFile, "-r", "db" }, new String[] { "HOME=" + IMEnvBase.getEnv("HOME") });
		if (r.getExitCode() != 0)
			throw new IMUserAdminException("Proliferating row " + sID + " of " + sTable + " failed: " + r);
	}

	/** @return the targets, with the system's target after a closing SYSTEM */
	private static List<String> followSystem(String... asAT)
	{
		List<String> lAT = new Vector<String>(Arrays.asList(asAT));
		if ("SYSTEM".equals(last(lAT)))
			lAT.add(getSysAuthTarget());
		return lAT;
	}

	private static String last(List<String> l)
	{
		return l.get(l.size() - 1);
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/** @return the columns of the row with the ID; null if there is none */
	private static String[] readRow(String sTable, String sColumns, String sID) throws SQLException
	{
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT " + sColumns + " FROM " + sTable + " WHERE ID=?"))
		{
			ps.setString(1, sID);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			String[] as = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < as.length; i++)
				as[i] = rs.getString(i + 1);
			return as;
		}
	}

	private static String[] readRowLogged(String sTable, String sColumns, String sID)
	{
		try
		{
			return readRow(sTable, sColumns, sID);
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("IMAdminToolbox", Helper.throwable2String(e));
			return null;
		}
	}
}
