/*
 * Tests the logs table. IMLogsResult.parseLine turns syslog lines into named properties, and dates
 * are converted between stored and displayed form. Filter strings of the form (include)(exclude)()
 * are parsed and matched by IMLogsFieldManager. IMLogsResultDevice shifts another device's lines
 * by the time difference its timestamp line reports. rows() runs the log that Syslog writes
 * through a full IMLogsResult with filters and session parameters.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.OperLogEntry;
import mellevex.util.OperLogEntry.FIELD;
import mellevex.util.OperLogEntry.LEVEL;
import mellevex.util.Syslog;
import mellevex.util.SyslogTest;

public class IMLogsResultTest
{
	private static List<String> rows(Properties filters, String... asParams) throws Exception
	{
		// The table setup is the same each time; only the filters and session parameters change,
		// such as cCollect to gather rows over the devices.
		TableDescriptor td = new TableDescriptor("logs.jsp", true, true, true, false);
		td.setFieldManager(new IMLogsFieldManager());
		TableParams tp = new TableParams();
		tp.setFields(new String[] { "ACTN", "TLVL", "Message" });
		tp.setFilters(filters);
		td.setTableParams(tp);
		IMLogsResult r = new IMLogsResult(td, TestEnv.session(null, asParams));
		List<String> l = new ArrayList<String>();
		while (r.next())
			l.add(r.getValue("ACTN") + "|" + r.getValue("TLVL") + "|" + r.getValue("Message") + "|" + r.getRowID().length());
		return l;
	}

	@Test
	public void viewerKeepsTheMatchingEntries() throws Exception
	{
		File log = SyslogTest.logHome("viewer");
		Syslog slog = new Syslog("viewer", 0, "local4");
		String[][] entries = { { "STUDY", "delete" }, { "STUDY", "open" }, { "ADMIN", "open" }, { "STUDY", "mainst" }, { "OBJECT", "open" } };
		for (String[] as : entries)
		{
			OperLogEntry e = new OperLogEntry(LEVEL.valueOf(as[0]), as[1]);
			e.setField(FIELD.USER, "v1");
			e.setField(FIELD.PNAME, "Roe^Al");
			e.setField(FIELD.MODALITY, "MR");
			e.setField(FIELD.CHANGES, "mainst=F");
			// All entries share user, patient, modality and changes at level 6, so only level and
			// action tell them apart.
			e.log(slog, 6);
		}
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		// The line for yesterday is appended by hand in the log's layout with an English month
		// name. Without a TaskDT filter naming that day, it is left out of the expected rows.
		Files.write(log.toPath(), (new SimpleDateFormat("yyyy MMM dd", Locale.US).format(yesterday)
			+ " 12:00:00 h p: INFO STUDY delete v0 - 1.2 Old MR\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

		Properties filters = new Properties();
		filters.setProperty("ACTN", "(delete,open)()()");
		filters.setProperty("TLVL", "STUDY");
		// Patient names are expected in the display form of the PN type, not as the raw value.
		String roe = IMType.getTypeFor("PN").displayText("Roe^Al");
		List<String> expected = new ArrayList<String>();
		expected.add("delete|STUDY|v1 deleted " + roe + "|15");
		expected.add("open|STUDY|v1 opened " + roe + " [MR]|15");
		assertEquals(expected, rows(filters));
		// collected over the devices (this machine): the same rows, timestamps asked for and dropped
		assertEquals(expected, rows(filters, "cCollect", "true"));

		String sday = new SimpleDateFormat("yyyy-MM-dd").format(yesterday);
		filters.setProperty("TaskDT", "(" + sday + "+" + sday + ")()()");
		// A TaskDT range of yesterday to yesterday picks only the hand-written line, with or
		// without cCollect.
		assertEquals("[delete|STUDY|v0 deleted Old|15]", rows(filters).toString());
		assertEquals("[delete|STUDY|v0 deleted Old|15]", rows(filters, "cCollect", "true").toString());
		filters.remove("TaskDT");
		filters.setProperty("ACTN", "(*)(delete)()");
		// With include all and exclude delete, the STUDY open and mainst rows remain. The
		// replaceAll cuts everything after mainst|STUDY|, so the mainst message is not compared.
		assertEquals("[open|STUDY|v1 opened " + roe + " [MR]|15, mainst|STUDY|", rows(filters, "cCollect", "true").toString().replaceAll("(mainst\\|STUDY\\|).*", "$1"));
	}

	@Test
	public void parseLineRulesPerAction()
	{
		String head = "2026 Mar 5 09:07:03 host prog: INFO STUDY ";
		// Percent escapes in the patient field are decoded, and the trailing field x makes the
		// message read partial deleted.
		Properties p = IMLogsResult.parseLine(head + "delete u1 - 1.2 O%27Brien%20Jo CT - - - - - x");
		// The stored time is yyyyMMdd_HHmmss, with a single-digit day padded to two digits.
		assertEquals("20260305_090703", p.getProperty("TaskDT"));
		assertEquals("host", p.getProperty("LogServer"));
		assertEquals("O'Brien Jo", p.getProperty("PANM"));
		assertEquals("u1 partial deleted O'Brien Jo", p.getProperty("Message"));
		assertEquals("u1 opened Doe [CT] redirected to srv", IMLogsResult.parseLine(head + "open u1 - 1.2 Doe CT srv").getProperty("Message"));
		p = IMLogsResult.parseLine(head + "status u1 - 1.2 Doe CT - - - - - - - set+backward_F_1");
		String sF = IMType.getTypeFor("st").display("F");
		// set+backward_F_1 becomes a backward status change of report 1 to the st display of F,
		// also given as stat[1]=... in Changes. The double space is part of the expected text.
		assertEquals("u1 set the status of  the report or addendum of Doe [CT] (1) backward [" + sF + "]", p.getProperty("Message"));
		assertEquals("stat[1]=" + sF, p.getProperty("Changes"));
		p = IMLogsResult.parseLine("2026 Mar 15 09:07:03 host prog: INFO ADMIN userMODIFY a USER u2 - LIST - - FOLDER my%20list RENAME - new%20name");
		assertEquals("20260315_090703", p.getProperty("TaskDT"));
		assertEquals("A folder named 'my list' was renamed to 'new name'.", p.getProperty("Changes"));
		// Admin lines carry no patient, so PANM stays unset.
		assertNull(p.getProperty("PANM"));
		String admin = "2026 Mar 5 09:07:03 host prog: INFO ADMIN ";
		assertEquals("A folder named 'my list' was copied from u3.", IMLogsResult.parseLine(admin + "userMODIFY a USER u2 - LIST - - FOLDER my%20list COPY u3").getProperty("Changes"));
		p = IMLogsResult.parseLine(admin + "deviceqrsettings a dev1 - - - - - - - - 50");
		assertEquals("a has changed Query/Retrieve Settings|default QR device=dev1, limitation to QR queries=50", p.getProperty("Message") + "|" + p.getProperty("Changes"));
		assertEquals("Archiving object. PID:P1, AccNo:A1, Brain, StyDateTime:20260305",
			IMLogsResult.parseLine(head.replace("STUDY", "OBJECT") + "put_to_archive - - 1.2 Doe CT - 10 - - - - - - P1 A1 20260305 - Brain").getProperty("Message"));
		// A host field of host.port.AE shows as host:port with the AE title in brackets.
		assertEquals("srv:104 [AEtitle: AE1]", IMLogsResult.parseLine(head + "reportfwd u1 - 1.2 Doe CT srv.104.AE1").getProperty("Host"));
		assertEquals("Time difference to parent ('p1') is " + IMType.getTypeFor("xi").display("5"),
			IMLogsResult.parseLine("2026 Mar 5 09:07:03 h p: INFO TIME timestamp - 5 p1").getProperty("Message"));
		// For an action with no rule of its own, the last field becomes the message.
		assertEquals("hello", IMLogsResult.parseLine(head + "zzz u1 - - - - - - - - - - - hello").getProperty("Message"));
	}

	@Test
	public void dateStringsBothWays() throws IMException
	{
		// Eight digits give a date, and fifteen chars with an underscore give a date and time.
		// unTailorDTString goes back from the displayed form, and seven digits throw an
		// IMException.
		assertEquals("2026-12-17", IMLogsResult.tailorDTString("20261217"));
		assertEquals("2026-12-17 09:30:05", IMLogsResult.tailorDTString("20261217_093005"));
		assertEquals("20261217_093005", IMLogsResult.unTailorDTString("2026-12-17 09:30:05"));
		assertEquals("", IMLogsResult.tailorDTString(""));
		try
		{
			IMLogsResult.tailorDTString("2026121");
			fail();
		}
		catch (IMException e)
		{
		}
	}

	@Test
	public void filters() throws Exception
	{
		IMFilterString fs = new IMFilterString();
		fs.parseFilterString("(open,del*)(delete)()");
		// Only the first two parts land in m_sinclude and m_sexclude. All three empty leaves the
		// filter unused, while a bare word counts as in use.
		assertEquals("open,del*|delete", fs.m_sinclude + "|" + fs.m_sexclude);
		fs.parseFilterString("()()()");
		assertFalse(fs.isInUse());
		fs.parseFilterString("open");
		assertTrue(fs.isInUse());
		// An unclosed part, a fourth part or text after a part is rejected.
		for (String s : new String[] { "(open", "(a)(b)(c)(d)", "(a)x" })
			try
			{
				fs.parseFilterString(s);
				fail(s);
			}
			catch (IMException e)
			{
			}
		IMLogsFieldManager fm = new IMLogsFieldManager();
		// The exclude delete knocks out delete itself but not deleteX, which the include del* lets
		// through.
		assertTrue(fm.isMatching("ACTN", "(open,del*)(delete)()", "deleteX", false));
		assertFalse(fm.isMatching("ACTN", "(open,del*)(delete)()", "delete", false));
		// An empty filter matches any value.
		assertTrue(fm.isMatching("USID", "", "x", false));
		String range = "(2026-12-17+2026-12-18 10:00)()()";
		// The range with + is inclusive, and an end given to the minute covers 10:00:00 but not
		// 10:00:01.
		assertTrue(fm.isMatching("TaskDT", range, "20261217_000000", false));
		assertTrue(fm.isMatching("TaskDT", range, "20261218_100000", false));
		assertFalse(fm.isMatching("TaskDT", range, "20261218_100001", false));
		// A start written month/day/year followed by - leaves the range open at its end.
		assertTrue(fm.isMatching("TaskDT", "(12/17/2026-)()()", "20270101_000000", false));
		// With - between two dashed dates, the expected result is no match, even at the first
		// instant of the first day.
		assertFalse(fm.isMatching("TaskDT", "(2026-12-17-2026-12-18)()()", "20261217_000000", false));
	}

	@Test
	public void otherDevicesStartAtTheirTimestampCorrected()
	{
		IMLogsResultDevice d = new IMLogsResultDevice("other");
		d.m_result = "2026 Dec 17 09:00:00 h p: INFO STUDY open a\n2026 Dec 17 09:01:00 h p: INFO TIME timestamp - 120 p\n"
			+ "2026 Dec 17 09:02:00 h p: INFO STUDY open b\n";
		// goAfterRealStart skips to the timestamp line, and calcCorrigTime adds its 120 seconds,
		// so that line's 09:01:00 becomes 09:03:00.
		d.goAfterRealStart(true);
		d.calcCorrigTime();
		assertEquals("20261217_090300", d.getActualTime());
		assertTrue(d.getNextLine().contains("timestamp"));
		// The next line's 09:02:00 is shifted by the same 120 seconds, and once all lines are read
		// there is no time.
		assertEquals("20261217_090400", d.getActualTime());
		assertTrue(d.getNextLine().endsWith("open b\n"));
		assertNull(d.getActualTime());
	}
}
