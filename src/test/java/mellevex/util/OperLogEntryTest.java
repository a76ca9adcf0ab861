/*
 * Tests that each OperLogEntry is written both as a line in the operation log file and, unless its
 * level is OBJECT, as a row of the SchedulerLog table. It also tests how a study's fields and a
 * set of changed fields become log properties. logRows reads the user's rows back in insertion
 * order, and entry builds the entries with a fixed user so that logRows finds every one of them.
 * Expected texts are built with the same IMType display calls that the code under test uses, so
 * they follow whatever display format is in force.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMLogsResult;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeat;
import mellevex.util.OperLogEntry.FIELD;
import mellevex.util.OperLogEntry.LEVEL;

public class OperLogEntryTest
{
	/** The rows of the user's log entries: ACTION|TARGET|INFO|CHANGES|STYIUID|ORDERID|TIMEDIFF, in order. */
	public static List<String> logRows(String suser) throws Exception
	{
		// Each row joins seven columns with "|". Null columns come out as "null" through string
		// concatenation, which the expected rows rely on.
		List<String> l = new ArrayList<String>();
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
			"SELECT ACTION, TARGET, INFO, CHANGES, STYIUID, ORDERID, TIMEDIFF, LOGTIME FROM SchedulerLog WHERE USERID='" + suser + "' ORDER BY LOGID");
		while (rs.next())
		{
			// LOGTIME must be set, but it is left out of the row because its value changes from
			// run to run.
			assertTrue(rs.getString(8) != null);
			l.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getString(6) + "|" + rs.getString(7));
		}
		return l;
	}

	/**
	 * The fields come in pairs, a FIELD followed by its String value, so the array must have an
	 * even length. USER is set first, so a USER pair in the fields would override "ol1".
	 */
	private static OperLogEntry entry(LEVEL level, String saction, Object... fields)
	{
		OperLogEntry e = new OperLogEntry(level, saction);
		e.setField(FIELD.USER, "ol1");
		for (int i = 0; i < fields.length; i += 2)
			e.setField((FIELD) fields[i], (String) fields[i + 1]);
		return e;
	}

	@Test
	public void eachEntryGivesALineAndButObjectsARow() throws Exception
	{
		File log = SyslogTest.logHome("operlog");
		// This study row lets the "delete" entry for study 1.2.3 pick up order number ord7, which
		// appears in the ORDERID column of the first expected row.
		TestEnv.sql("INSERT INTO Dcstudy (STYIUID, PNAME, MODALITY, ORDERNUM) VALUES ('1.2.3', 'Doe^Jo', 'CT', 'ord7')");
		Syslog slog = new Syslog("oltest", 0, "local4");
		OperLogEntry[] entries = { entry(LEVEL.STUDY, "delete", FIELD.STUDY, "1.2.3", FIELD.PNAME, "Doe^Jo"),
				entry(LEVEL.STUDY, "open", FIELD.PNAME, "Doe^Jo", FIELD.MODALITY, "CT", FIELD.HOST, "srv"),
				entry(LEVEL.STUDY, "mainst", FIELD.PNAME, "Doe^Jo", FIELD.CHANGES, "mainst=F"),
				entry(LEVEL.STUDY, "status", FIELD.PNAME, "Doe^Jo", FIELD.MESSAGE, "approved", FIELD.STATUS, "F"),
				entry(LEVEL.ADMIN, "userMODIFY", FIELD.FNAME, "USER", FIELD.USER_MODIFIED_USER, "u2", FIELD.USER_CURRENT_RIGHTS, "R",
					FIELD.USER_CURRENT_GROUP, "g", FIELD.USER_CURRENT_AUTH_AGENT, "SYSTEM", FIELD.USER_MODIFIED, "EMAIL",
					FIELD.USER_OLDVALUE, "a b", FIELD.USER_NEWVALUE, "c"),
				entry(LEVEL.TIMESTAMP, "timestamp", FIELD.TIMESTAMP_DIFFSECONDS, "5", FIELD.TIMESTAMP_PARENT, "p1"),
				entry(LEVEL.OTHER, "zzz", FIELD.MESSAGE, "hello 'world'"), entry(LEVEL.OBJECT, "open", FIELD.PNAME, "Doe"),
				entry(LEVEL.STUDY, "reportfwd", FIELD.PNAME, "Doe^Jo") };
		for (OperLogEntry e : entries)
			e.log(slog, 6);

		String doe = IMType.getTypeFor("PN").displayText("Doe^Jo");
		String sF = IMType.getTypeFor("st").display("F");
		List<String> expected = new ArrayList<String>();
		// There are nine entries but eight expected rows: the OBJECT-level "open" entry writes no
		// row.
		expected.add("delete|STUDY|ol1 deleted " + doe + "|null|1.2.3|ord7|null");
		// Where MODALITY is unset, as in the next rows, the text shows "[-]" in its place.
		expected.add("open|STUDY|ol1 opened " + doe + " [CT] redirected to srv|null|null|null|null");
		expected.add("mainst|STUDY|ol1 changed the status of " + doe + " [-] to " + sF + "|mainst=" + sF + "|null|null|null");
		// For a status entry, MESSAGE ("approved") is used as the verb in place of "changed".
		expected.add("status|STUDY|ol1 approved the status of " + doe + " [-] to " + sF + "|status=" + sF + "|null|null|null");
		expected.add("userMODIFY|ADMIN|ol1 has modified the user u2's data.\nCurrent rights: R.\nAuthentication Agent: " + IMTypeat.displayATEnglish("SYSTEM")
			+ ".\nCurrent group: g.|The field 'EMAIL' in sql table was changed from 'a b' to 'c'.|null|null|null");
		// A TIMESTAMP entry is stored with level TIME, and its seconds go into the TIMEDIFF
		// column.
		expected.add("timestamp|TIME|Time difference to parent (p1) is " + IMType.getTypeFor("xi").display("5") + "|null|null|null|5");
		expected.add("zzz|OTHER|hello 'world'|null|null|null|null");
		expected.add("reportfwd|STUDY|ol1 forwarded the report of " + doe + " [-]|null|null|null|null");
		assertEquals(expected, logRows("ol1"));

		List<String> lines = Files.readAllLines(log.toPath());
		// The file gets one line for every entry, including the OBJECT-level entry that has no
		// row.
		assertEquals(entries.length, lines.size());
		String[] actions = { "delete", "open", "mainst", "status", "userMODIFY", "timestamp", "zzz", "open", "reportfwd" };
		for (int i = 0; i < lines.size(); i++)
		{
			assertEquals(actions[i], IMLogsResult.parseLine(lines.get(i)).getProperty("ACTN"));
			assertEquals("ol1", IMLogsResult.parseLine(lines.get(i)).getProperty("USID"));
		}
		assertEquals("hello 'world'", Syslog.fromLogValue(IMLogsResult.parseLine(lines.get(6)).getProperty("Message")));

		// a study's simple fields and the changed fields as log fields
		Properties p = new Properties();
		OperLogEntry.makeLogFieldsFromStudyOrPACSOrder(TestEnv.session(null), "1.2.3", p, null);
		// The TreeMap sorts the keys, so the string is the same whatever the iteration order of
		// Properties.
		assertEquals("{0LLP=Doe^Jo, 0LMO=CT, 0LTA=STUDY, 0ZID=ord7, SYUI=1.2.3}", new TreeMap<Object, Object>(p).toString());
		SchedulerInterface.logChangedFields(new HashSet<FieldPointer>(Arrays.asList(new FieldPointer("LdapConfig", "LDSU"),
			new FieldPointer("LdapConfig", "LDSP"))), p, null);
		// The display names of both changed fields are joined with ", " under 0LCV, in the order
		// that this expected string fixes.
		assertEquals("LDAP Search Password, LDAP Server URI", p.getProperty("0LCV"));
	}
}
