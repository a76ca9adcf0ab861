package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** System messages shown to the users that hold a right, kept by key in MESSAGETBL. */
public class IMMessage
{
	/**
	 * Creates the message, replacing one of the same key, for the users holding sRight. It expires
	 * lLifetime minutes from now, is shown again every lRepeat minutes, and when bDismissable a user
	 * may close it for good.
	 */
	public static void createMessageByRight(String sKey, List<String> lLines, String sRight, long lLifetime, long lRepeat, boolean bDismissable)
		throws SQLException
	{
		long lNow = System.currentTimeMillis();
		delete(sKey);
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("INSERT INTO " + IMEnvBase.getEnv("MESSAGETBL")
			+ " (MSGKEY, MSGRIGHT, MESSAGE, CREATED, EXPIRES, REPEATMIN, DISMISSABLE) VALUES (?,?,?,?,?,?,?)"))
		{
			st.setString(1, sKey);
			st.setString(2, sRight);
			st.setString(3, String.join("\n", lLines));
			st.setLong(4, lNow);
			st.setLong(5, lNow + lLifetime * 60000L);
			st.setLong(6, lRepeat);
			st.setString(7, bDismissable ? "Y" : "N");
			st.executeUpdate();
		}
	}

	/** Removes the message; a database failure is only logged. */
	public static void delete(String sKey)
	{
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("DELETE FROM " + IMEnvBase.getEnv("MESSAGETBL") + " WHERE MSGKEY=?"))
		{
			st.setString(1, sKey);
			st.executeUpdate();
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("IMMessage.delete", Helper.throwable2String(e));
		}
	}
}
