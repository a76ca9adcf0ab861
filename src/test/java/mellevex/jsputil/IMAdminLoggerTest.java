/*
 * Drives IMAdminLogger through a user's creation, change and deletion, and through its static
 * file, copy and deletion loggers, then reads back the operations log and the syslog file. Each
 * instance snapshots the Access row with setOldState before a change and setNewState after it.
 * writeLog then records the difference, so the SQL change must sit between those two calls.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;
import mellevex.util.OperLogEntryTest;
import mellevex.util.SyslogTest;

public class IMAdminLoggerTest
{
	@Test
	public void userChangesAreLoggedPasswordMasked() throws Exception
	{
		File log = SyslogTest.logHome("adminlog");
		TestEnv.sql("INSERT INTO UserGroups (ID, RIGHTS) VALUES ('algrp', 'V')");
		IMAdminLogger create = new IMAdminLogger("aladm", "al1");
		// No row exists yet for al1, yet the snapshot succeeds, which lets the pair be logged as a
		// creation.
		assertTrue(create.setOldState());
		TestEnv.sql("INSERT INTO Access (ID, PASSWD, EMAIL, RIGHTS) VALUES ('al1', 'secret1', 'a@x', 'V')");
		create.setNewState();
		create.writeLog();
		IMAdminLogger modify = new IMAdminLogger("aladm", "al1");
		modify.setOldState();
		TestEnv.sql("UPDATE Access SET PASSWD='secret2', EMAIL='b@x' WHERE ID='al1'");
		modify.setNewState();
		modify.writeLog();
		IMSession is = TestEnv.session(null);
		is.regID = "aladm";
		IMAdminLogger.logFileAction(is, "al1", null, "f.txt", "DELETE", null);
		// al2 is in the given set and ends up with no row; al1 gets the folder copy entry, and the
		// group target x#algrp gets a group modification.
		IMAdminLogger.logCopyAction(is, new String[] { "al1", "x#algrp", "al2" }, "FOLDER", "l1", "src", new HashSet<String>(Arrays.asList("al2")));
		IMAdminLogger.logDeletion(is, "al1", false);
		IMAdminLogger delete = new IMAdminLogger("aladm", "al1");
		delete.setOldState();
		TestEnv.sql("DELETE FROM Access WHERE ID='al1'");
		delete.setNewState();
		delete.writeLog();

		List<String> rows = OperLogEntryTest.logRows("aladm");
		// Eight rows: creation, two changed fields, file deletion, copy, group change and two
		// deletions.
		assertEquals(8, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("userCREATE|ADMIN|aladm has created the user al1.\nRights: "));
		// The two field changes are compared as a set because their order is not fixed; both
		// password values show as asterisks.
		assertEquals(new HashSet<String>(Arrays.asList("The field 'EMAIL' in sql table was changed from 'a@x' to 'b@x'.",
			"The field 'PASSWD' in sql table was changed from '******' to '******'.")),
			new HashSet<String>(Arrays.asList(rows.get(1).split("\\|")[3], rows.get(2).split("\\|")[3])));
		assertEquals("A file named 'f.txt' was deleted.", rows.get(3).split("\\|")[3]);
		assertEquals("A folder named 'l1' was copied from src.", rows.get(4).split("\\|")[3]);
		assertTrue(rows.get(5), rows.get(5).startsWith("userMODIFY|ADMIN|aladm has modified the group #algrp's data."));
		assertTrue(rows.get(6), rows.get(6).startsWith("userDELETE|ADMIN|aladm has deleted the user al1."));
		assertTrue(rows.get(7), rows.get(7).startsWith("userDELETE|ADMIN|aladm has deleted the user al1."));
		String slog = new String(Files.readAllBytes(log.toPath()));
		// The syslog file gets one line per log row.
		assertEquals(8, slog.split("\n").length);
		assertFalse(slog.contains("secret") || rows.toString().contains("secret"));
	}
}
