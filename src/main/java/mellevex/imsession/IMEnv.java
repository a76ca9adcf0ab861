package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mellevex.util.Helper;

public class IMEnv extends IMEnvBase
{
	private static final ThreadLocal<Connection> s_db = new ThreadLocal<Connection>();

	/**
	 * This thread's connection to the site database (DB_URL, DB_USER, DB_PASSWORD). The code calls
	 * rs.first() and rs.beforeFirst() on plain statements, so the driver allows them there.
	 */
	public static Connection getDB() throws SQLException
	{
		Connection c = s_db.get();
		if (c == null || !c.isValid(2))
		{
			String sUrl = getEnv("DB_URL");
			c = DriverManager.getConnection(sUrl + (sUrl.contains("?") ? "&" : "?") + "scrollTolerantForwardOnly=true", getEnv("DB_USER"), getEnv("DB_PASSWORD"));
			s_db.set(c);
		}
		return c;
	}

	public static void debugLog(String sText)
	{
		Helper.DEBUG(sText);
	}
}
