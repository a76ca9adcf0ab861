package mellevex.dotcom;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/** Queries on the devices of the site; this machine is the only one. */
public class Dotcom
{
	private static final Pattern CHANGING = Pattern.compile(".*(;|\\b(insert|update|delete|replace|drop|alter|create|truncate|grant|rename|outfile|dumpfile)\\b).*",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Runs the select and the count ("NUMOFREC") on the target device (null: this one). Gives
	 * the count first ({NUMOFREC, DEVICE}), then a row per selected record (column label to
	 * value, nulls left out); null when it can't run. sURL is the query as the device's
	 * querytable page takes it, for devices reached over the network, which this site has none
	 * of. Statements with words that change data or with more than one statement run only with
	 * rwordPermit.
	 */
	public static Properties[] executeSelect(IMSession session, String sselect, String scount, String sURL, String starget, boolean rwordPermit)
	{
		String sself = DotcomConfig.selfId();
		if (starget != null && !starget.equals(sself))
		{
			Helper.ERRORLOG("Dotcom.executeSelect", "unknown device " + starget + " for " + sURL);
			return null;
		}
		if (!rwordPermit && (CHANGING.matcher(sselect).matches() || CHANGING.matcher(scount).matches()))
		{
			Helper.ERRORLOG("Dotcom.executeSelect", "not permitted: " + sselect);
			return null;
		}
		List<Properties> rows = new ArrayList<Properties>();
		try (Statement st = IMEnv.getDB().createStatement())
		{
			Properties head = new Properties();
			ResultSet rs = st.executeQuery(scount);
			head.setProperty("NUMOFREC", rs.next() ? rs.getString("NUMOFREC") : "0");
			if (sself != null)
				head.setProperty("DEVICE", sself);
			rows.add(head);
			rs = st.executeQuery(sselect);
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				Properties row = new Properties();
				for (int i = 1; i <= md.getColumnCount(); i++)
					if (rs.getString(i) != null)
						row.setProperty(md.getColumnLabel(i), rs.getString(i));
				rows.add(row);
			}
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("Dotcom.executeSelect", sselect + ": " + Helper.throwable2String(e));
			return null;
		}
		return rows.toArray(new Properties[0]);
	}
}
