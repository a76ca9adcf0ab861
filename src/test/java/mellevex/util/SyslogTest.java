/*
 * Tests the Syslog value encoding and the line format of the operation log, then runs the shipped
 * viewlog.sh against a hand-written log. logHome gives each test its own log directory and must be
 * called before any Syslog writes.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import mellevex.TestEnv;

public class SyslogTest
{
	/** A LOG_HOME of its own with the shipped viewlog.sh; returns the operation log file in it. */
	public static File logHome(String sname) throws Exception
	{
		File dir = new File(TestEnv.setUp(), sname);
		dir.mkdirs();
		File script = new File(dir, "viewlog.sh");
		Files.copy(new File("src/main/scripts/viewlog.sh").toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
		script.setExecutable(true);
		// Syslog writes under this system property. It is process-wide, so each test calls logHome
		// again.
		System.setProperty("mellevex.LOG_HOME", dir.getPath());
		return new File(dir, "oper.log");
	}

	@Test
	public void logValuesReadBack()
	{
		String s = "O'Brien \"Jo\" `x` 50%+1\nend";
		String slog = Syslog.logValue(s);
		// The encoded value holds no space, quote, backtick, plus sign or newline, so it stays a
		// single space-separated field.
		assertTrue(slog, slog.matches("[^ '\"`+\n]+"));
		assertEquals(s, Syslog.fromLogValue(slog));
		// The encoding also decodes with a plain URL decoder.
		assertEquals(s, Helper.URLDecode(slog));
		// An empty value becomes "-", which keeps the field positions in the line.
		assertEquals("-", Syslog.logValue(""));
		// A "%" that is not followed by two hex digits is left as it is.
		assertEquals("100%", Syslog.fromLogValue("100%"));
	}

	@Test
	public void entriesAreLinesViewlogFilters() throws Exception
	{
		File log = logHome("syslog");
		new Syslog("Prog X", 0, "local4").syslog(6, "INFO STUDY open u1 - 1.2 Doe CT\nx");
		String sline = Files.readAllLines(log.toPath()).get(0);
		// The space in the program name becomes "_", and the newline is written as "#012".
		assertTrue(sline, sline.matches("\\d{4} [A-Z][a-z]{2} \\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ Prog_X: INFO STUDY open u1 - 1.2 Doe CT#012x"));

		String[] lines = { "2026 Dec 16 23:59:59 h p: INFO STUDY delete u1 - 1.2 Doe CT", "2026 Dec 17 09:00:00 h p: INFO STUDY open u1 - 1.2 Doe CT",
				"2026 Dec 17 10:00:00 h p: INFO ADMIN userMODIFY u1 USER x", "short line", "2026 Dec 18 00:00:00 h p: ERROR STUDY delete u1" };
		Files.write(log.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		String script = new File(log.getParentFile(), "viewlog.sh").getPath();
		// Start and end days are inclusive. Lines from other days and the short line are dropped.
		assertEquals(lines[1] + "\n" + lines[2] + "\n", Helper.runCommand(new String[] { script, "-s", "2026-12-17", "-e", "2026-12-17" }));
		// bounds in either order, times, actions and levels
		assertEquals(lines[0] + "\n" + lines[1] + "\n",
			Helper.runCommand(new String[] { script, "-e", "2026-12-16 23:00:00", "-s", "2026-12-17 09:30:00", "-a", "delete,open", "-l", "STUDY" }));
		// Only a start bound is given. The level filter matches the second field, so the ERROR
		// line still passes.
		assertEquals(lines[2] + "\n" + lines[4] + "\n", Helper.runCommand(new String[] { script, "-s", "2026-12-17 09:00:01", "-l", "ADMIN,STUDY" }));
		// An incomplete date makes the script exit with code 2.
		assertEquals(2, Helper.runCommandEx(new String[] { script, "-s", "2026-12" }).getExitCode());
	}
}
