package mellevex.scheduler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * The scheduler's log table (SCHEDULERLOGTBL): one row per logged action, its columns named by the
 * field IDs of the row's properties (0LAC action, 0LTA target, 0LIN information, ...).
 */
public class SchedulerInterface
{
	/** field ID of the time of the entry, set by logIntoTable */
	private static final String LOG_TIME_FIELD = "0LDT";

	/** record fields kept in the log under another field ID: record field ID, log field ID */
	private static final String[][] RECORD_LOG_FIELDS = { { "PANM", "0LLP" }, { "ACCN", "0LLA" }, { "PAID", "0LPD" },
			{ "MODY", "0LMO" }, { "BDYP", "0LBP" }, { "DSCR", "0LDS" }, { "SYDT", "0LSD" }, { "MSTA", "0LST" } };

	private static Set<String> s_logColumns;

	/**
	 * Writes the properties as one row of the log table: each field ID to its column through the
	 * field manager, values as parameters. The time and, when missing, the session's user are added;
	 * IDs without a column in the table are left out. A failure is logged, never thrown.
	 */
	public static void logIntoTable(IMSession session, Properties props)
	{
		Properties row = new Properties();
		row.putAll(props);
		if (!row.containsKey(LOG_TIME_FIELD))
			row.setProperty(LOG_TIME_FIELD, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (!row.containsKey("0LUI") && session != null && session.regID != null)
			row.setProperty("0LUI", session.regID);
		String stable = IMEnvBase.getEnv("SCHEDULERLOGTBL");
		try
		{
			Set<String> columns = getLogColumns(stable);
			List<String> values = new ArrayList<String>();
			StringBuilder sbCols = new StringBuilder();
			StringBuilder sbMarks = new StringBuilder();
			for (String sfield : new TreeSet<String>(row.stringPropertyNames()))
			{
				String scolumn = IMBaseFieldManager.staticGetDbName(sfield, stable);
				if (scolumn == null || !columns.contains(scolumn.toUpperCase()))
				{
					Helper.DEBUG("SchedulerInterface.logIntoTable", "no log column for " + sfield);
					continue;
				}
				sbCols.append(sbCols.length() > 0 ? ", " : "").append(scolumn);
				sbMarks.append(sbMarks.length() > 0 ? ", ?" : "?");
				values.add(row.getProperty(sfield));
			}
			PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO " + stable + " (" + sbCols + ") VALUES (" + sbMarks + ")");
			for (int i = 0; i < values.size(); i++)
				ps.setString(i + 1, values.get(i));
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("SchedulerInterface.logIntoTable", "Couldn't log " + row + ": " + Helper.throwable2String(e));
		}
	}

	private static synchronized Set<String> getLogColumns(String stable) throws SQLException
	{
		if (s_logColumns == null)
		{
			Set<String> columns = new HashSet<String>();
			PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + stable + " WHERE 1=0");
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				columns.add(md.getColumnName(i).toUpperCase());
			ps.close();
			s_logColumns = columns;
		}
		return s_logColumns;
	}

	/**
	 * Adds the order's fields: its number (0ZID) and, when the order is on record, its simple fields
	 * the log keeps (patient, procedure, device procedure).
	 */
	public static void makeLogFieldsFromOrder(IMSession session, String sorderNumber, Properties props)
	{
		if (sorderNumber == null || sorderNumber.length() == 0)
			return;
		props.setProperty("0ZID", sorderNumber);
		String stable = IMEnvBase.getEnv("SCHEDULERORDERTBL");
		try
		{
			fillLogFieldsWithSimpleData(new DBLayoutDataSource(session, null, stable, "0ZID", sorderNumber), stable, "schedulerOrder", props);
		}
		catch (RuntimeException e)
		{
			Helper.ERRORLOG("SchedulerInterface.makeLogFieldsFromOrder", "Couldn't read the order " + sorderNumber + ": " + Helper.throwable2String(e));
		}
	}

	/**
	 * Copies the simple fields of the data source's record (made for the layout type) that the log
	 * keeps into log fields: a study's patient, accession number, ... under their 0L.. IDs, other
	 * fields under their own ID when the log table has a column for them. Null values are left out.
	 */
	public static void fillLogFieldsWithSimpleData(DBLayoutDataSource src, String stable, String slayoutType, Properties props)
	{
		String slogTable = IMEnvBase.getEnv("SCHEDULERLOGTBL");
		Properties logIDs = new Properties();
		for (String[] pair : RECORD_LOG_FIELDS)
			logIDs.setProperty(pair[0], pair[1]);
		for (String sfield : IMBaseFieldManager.staticGetFieldIDs(stable))
		{
			String slogField = logIDs.getProperty(sfield, sfield);
			if (IMBaseFieldManager.staticGetDbName(slogField, slogTable) == null)
				continue;
			String svalue = src.getValue(new FieldPointer(stable, sfield));
			if (svalue != null)
				props.setProperty(slogField, svalue);
		}
		Helper.DEBUG("SchedulerInterface.fillLogFieldsWithSimpleData", slayoutType + " " + stable + ": " + props);
	}

	/** Names the changed fields (their UI names, once each, sorted) in 0LCV. */
	public static void logChangedFields(Set<? extends FieldPointer> changedFields, Properties props, DBLDSEntry entry)
	{
		if (changedFields == null || changedFields.isEmpty())
			return;
		Set<String> names = new TreeSet<String>();
		for (FieldPointer fp : changedFields)
			names.add(IMBaseFieldManager.staticGetUiName(fp.m_sfieldID));
		StringBuilder sb = new StringBuilder();
		for (String sname : names)
			sb.append(sb.length() > 0 ? ", " : "").append(sname);
		props.setProperty("0LCV", sb.toString());
	}

	/** Prints the page's label: the message OPERATION_LABEL, e.g. NEW_LDAP_CONFIG. */
	public static void putLabel(IMSession session, String slabel, String soperation)
	{
		String skey = (soperation == null ? "" : soperation.toUpperCase() + "_") + slabel;
		try
		{
			session.out.println("<DIV class=\"pageLabel\">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(skey)) + "</DIV>");
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("SchedulerInterface.putLabel", Helper.throwable2String(e));
		}
	}

	/**
	 * The time "YYYYMMDD" (midnight) or "YYYYMMDD_HHMMSS" moved by the seconds, as "YYYYMMDD_HHMMSS".
	 */
	public static String addToDateTime(String sdateTime, int iseconds)
	{
		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
			fmt.setLenient(false);
			Date d = fmt.parse(sdateTime.length() == 8 ? sdateTime + "_000000" : sdateTime);
			return fmt.format(new Date(d.getTime() + iseconds * 1000L));
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Malformed date time: " + sdateTime);
		}
	}
}
