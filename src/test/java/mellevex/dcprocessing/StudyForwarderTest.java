/*
 * Tests StudyForwarder against a test database and repository. study() seeds a study row, its
 * object rows and the object files, and then forwarding is run. tasks(), refs() and logRows() read
 * back the Task and Reference rows and the scheduler log count, and the tests also check the store
 * state and .info files. study() is public and calls setUp itself, so other test classes such as
 * HerpaTest can build studies before this class's own setup runs.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

public class StudyForwarderTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// The repository folder sits inside the folder TestEnv.setUp returns, and the property is
		// set again on each call because study() calls this too.
		System.setProperty("mellevex.REPOSITORY", new File(TestEnv.setUp(), "repository").getPath());
	}

	/**
	 * A study row (priority) with objects in the object table and the study folder: IMG* images
	 * of two frames, PbR.* a PbR carrying pbrPriority in 0032,000c, SR.* a mammo SR, SC.* and PDF.*
	 * attachments.
	 */
	public static File study(String uid, int priority, String pbrPriority, String... objects) throws Exception
	{
		setUp();
		// A priority of 10 here outranks the PbR's own LOW in priorityAndRules, while 0 leaves the
		// PbR's value in charge.
		TestEnv.sql("insert into Dcstudy (STYIUID, PNAME, MODALITY, PRIORITY) values ('" + uid + "', 'Doe^Jane', 'CT', " + priority + ")");
		File dir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid));
		dir.mkdirs();
		for (String o : objects)
		{
			// The name prefix decides the SOP class, attachment number and frames. IMG* and SC.*
			// get two frames of 512 by 512 and the rest one frame of 0 by 0. SC.* and PDF.* have
			// ATTACHNUM 1, the others 0.
			boolean pbr = o.startsWith("PbR.");
			boolean image = o.startsWith("IMG") || o.startsWith("SC.");
			String cls = pbr ? IMEnvBase.getEnv("PBREPORT_SOPCLASS") : o.startsWith("SR.") ? "1.2.840.10008.5.1.4.1.1.88.50"
				: o.startsWith("SC.") ? "1.2.840.10008.5.1.4.1.1.7" : o.startsWith("PDF.") ? "1.2.840.10008.5.1.4.1.1.104.1" : "1.2.840.10008.5.1.4.1.1.2";
			TestEnv.sql("insert into Dcobject (STYIUID, FNAME, SOPCLUID, ATTACHNUM, NOOFFRAMES, IROWS, ICOLUMNS) values ('" + uid + "', '" + o + "', '" + cls + "', "
				+ (o.startsWith("SC.") || o.startsWith("PDF.") ? "1" : "0") + ", " + (image ? "2, 512, 512" : "1, 0, 0") + ")");
			File f = new File(dir, o);
			if (pbr)
			{
				// The PbR is written as dump text and turned into a DICOM file by dump2dcm, with
				// System.nanoTime making each instance UID differ. A null pbrPriority is written
				// as the text null, since string concatenation turns null into that.
				File dump = new File(dir, ".dump");
				Files.write(dump.toPath(), ("(0008,0016) UI [" + cls + "]\n(0008,0018) UI [1.2.3." + System.nanoTime() + "]\n(0020,000d) UI [" + uid
					+ "]\n(0032,000c) CS [" + pbrPriority + "]\n").getBytes(StandardCharsets.US_ASCII));
				// The test stops here if runCommand gives null for the conversion.
				assertTrue(Helper.runCommand(new String[] { "/usr/bin/dump2dcm", "+te", dump.getPath(), f.getPath() }) != null);
				dump.delete();
			}
			else
				Files.write(f.toPath(), ("data of " + o).getBytes(StandardCharsets.US_ASCII));
		}
		return dir;
	}

	/** "NAME TASKCLASS COMMAND" of the tasks whose command has the text, in order; no -i/-m arguments, no quotes. */
	public static List<String> tasks(String text) throws Exception
	{
		List<String> l = new ArrayList<String>();
		// LIKE with % on both sides matches the text anywhere in COMMAND. The text goes into the
		// SQL as given, so callers pass double-quoted arguments as they appear in the stored
		// command.
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select NAME, TASKCLASS, COMMAND from Task where COMMAND like '%" + text + "%' order by ID");
		while (rs.next())
			l.add((rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)).replaceAll(" -i \"[^\"]*\" -m \"[^\"]*\"", "").replace("\"", ""));
		return l;
	}

	/** "KIND KEY OWNER COUNT" of the references whose key starts with the text, sorted. */
	public static List<String> refs(String text) throws Exception
	{
		List<String> l = new ArrayList<String>();
		// The key matches by prefix only; the ORDER BY keeps the list order stable for
		// assertEquals.
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select * from Reference where REFKEY like '" + text + "%' order by KIND, REFKEY, OWNER");
		while (rs.next())
			l.add(rs.getString("KIND") + " " + rs.getString("REFKEY") + " " + rs.getString("OWNER") + " " + rs.getInt("REFCOUNT"));
		return l;
	}

	static int logRows() throws Exception
	{
		// The log table's name comes from the SCHEDULERLOGTBL setting; tests compare this count
		// before and after a forward.
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select count(*) from " + IMEnvBase.getEnv("SCHEDULERLOGTBL"));
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void forwardStudyKeepingUpdates() throws Exception
	{
		File dir = study("1.1", 0, "HIGH", "IMG1", "PbR.1", "IMG2");
		int log = logRows();
		// With true and no rules, the checks below expect four things: the device in the store
		// state, a rules file reading all, a logged marker file and one new log row.
		assertTrue(StudyForwarder.forwardStudy(null, "1.1", "DEV1", "bob", true, null));
		String base = "FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF_HIGH cases.ObjectForward -H DEV1 -u bob -s 1.1 -o ";
		// The PbR's HIGH priority picks the _HIGH task names. Each image task names the PbR with
		// -r, and the PbR gets its own _PBR task after the images.
		assertEquals(Arrays.asList(base + "IMG1 -r PbR.1", base + "IMG2 -r PbR.1", base.replace("_HIGH", "_PBR_HIGH") + "PbR.1"), tasks("-s \"1.1\""));
		// The -i and -m arguments that tasks() strips are checked here against the exact text in
		// the stored command.
		assertTrue(tasks("-i \"fwd.1.1.DEV1\" -m \"Error forwarding study to DEV1 (1.1)\" -o \"IMG1\"").size() == 1);
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select count(*) from Task where STYIUID='1.1' and USERID='bob' and STATUS='NEW' and TYPE='class'");
		assertTrue(rs.next() && rs.getInt(1) == 3);
		// the study reference is released, the object references stay for the tasks
		assertEquals(Arrays.asList("OBJECTFILE 1.1/IMG1 forward_DEV1 1", "OBJECTFILE 1.1/IMG2 forward_DEV1 1", "OBJECTFILE 1.1/PbR.1 forward_DEV1 1",
			"OBJECTFILE 1.1/PbR.1 fwd_IMG1_DEV1 1", "OBJECTFILE 1.1/PbR.1 fwd_IMG2_DEV1 1"), refs("1.1"));
		// A fresh StoreState is loaded from the study's saved state to read what forwardStudy
		// recorded.
		StoreState ss = new StoreState("1.1");
		ss.load();
		assertEquals("DEV1", ss.getAttribute("ForwardDevices"));
		assertEquals("all\n", Helper.readTextFile(new File(dir, ".info/fwdrules.DEV1").getPath()));
		assertTrue(new File(dir, ".info/afwdlogged_DEV1").exists());
		assertEquals(log + 1, logRows());
	}

	@Test
	public void priorityAndRules() throws Exception
	{
		// priority 10 in the study row wins over a PbR saying LOW; the rules pick the reports
		study("1.2", 10, "LOW", "IMG1", "PbR.1", "SR.1");
		// A null user forwards as system, and the rule report keeps only the PbR and the SR, with
		// the PbR task first.
		assertTrue(StudyForwarder.forwardStudy(null, "1.2", "DEV2", null, false, Arrays.asList("report")));
		String base = " cases.ObjectForward -H DEV2 -u system -s 1.2 -o ";
		assertEquals(Arrays.asList("FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF_PBR_HIGH" + base + "PbR.1", "FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF_HIGH" + base + "SR.1 -r PbR.1"),
			tasks("-s \"1.2\""));
		// normal priority from the PbR; without a PbR no -r
		study("1.3", 0, "LOW", "IMG1", "PbR.1");
		study("1.4", 0, null, "IMG1");
		// The studies run in list order. The LOW PbR of 1.3 gives task names with no priority
		// suffix, and 1.4, having no PbR, gets no -r argument.
		assertTrue(StudyForwarder.forwardStudies(null, Arrays.asList("1.3", "1.4"), "DEV3", "bob", false, false));
		assertEquals(Arrays.asList("FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF cases.ObjectForward -H DEV3 -u bob -s 1.3 -o IMG1 -r PbR.1",
			"FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF_PBR cases.ObjectForward -H DEV3 -u bob -s 1.3 -o PbR.1",
			"FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF cases.ObjectForward -H DEV3 -u bob -s 1.4 -o IMG1"), tasks("-H \"DEV3\""));
	}

	@Test
	public void keptDeviceWithoutRulesFileAndCDWriter() throws Exception
	{
		File dir = study("1.5", 0, "LOW", "IMG1", "PbR.1", "SR.1");
		// With CDWRITER Y, the checks below expect a generated SRo.CD1.* file in .info and a
		// BlueLineForward task for it.
		TestEnv.sql("insert into Target (ID, HOST, TYPE, CDWRITER) values ('CD1', '127.0.0.9', 'D', 'Y')");
		StoreState ss = new StoreState("1.5");
		ss.load();
		// Records CD1 as a forward device with no rules file, so the new rule is added after all.
		ss.modify(new Vector<String>(Arrays.asList("--fwddevice", "CD1")));
		// a device kept before rules files existed had the whole study: "all" first, then the new rule
		assertTrue(StudyForwarder.forwardStudy(new IMScriptContext(), "1.5", "CD1", "bob", true, Arrays.asList("report")));
		assertEquals("all\nreport\n", Helper.readTextFile(new File(dir, ".info/fwdrules.CD1").getPath()));
		// No afwdlogged marker is expected for this device, unlike DEV1 in
		// forwardStudyKeepingUpdates.
		assertFalse(new File(dir, ".info/afwdlogged_CD1").exists());
		String[] sr = new File(dir, ".info").list((d, n) -> n.startsWith("SRo.CD1."));
		assertEquals(1, sr.length);
		List<String> t = tasks("-s \"1.5\"");
		assertEquals(3, t.size());
		assertEquals("FORWARD_OBJECT DELTA_FORWARD_OBJECT_SF cases.BlueLineForward -H CD1 -u bob -s 1.5 -o " + sr[0] + " -r PbR.1", t.get(2));
		assertTrue(refs("1.5").contains("OBJECTFILE 1.5/PbR.1 blueline_" + sr[0] + " 1"));
		// The dcmdump text of the generated file must name the study UID and every object, the PbR
		// included.
		String dump = Helper.runCommand(new String[] { "/usr/bin/dcmdump", new File(dir, ".info/" + sr[0]).getPath() });
		assertTrue(dump, dump.contains("[1.5]") && dump.contains("[PbR.1]") && dump.contains("[SR.1]") && dump.contains("[IMG1]"));
	}

	@Test
	public void failures() throws Exception
	{
		// no study folder; a folder but no study in the database (no study reference)
		assertFalse(StudyForwarder.forwardStudy(null, "9.1", "DEV1", "bob", false, null));
		new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, "9.2")).mkdirs();
		assertFalse(StudyForwarder.forwardStudy(null, "9.2", "DEV1", "bob", false, null));
		// forwardStudies stops at the first failing study
		study("1.6", 0, null, "IMG1");
		assertFalse(StudyForwarder.forwardStudies(null, Arrays.asList("9.1", "1.6"), "DEV1", "bob", false, false));
		// One sum checks that nothing was made for the 9.* studies, nor for 1.6, which came after
		// the failing study.
		assertEquals(0, tasks("-H \"DEV1\" -u \"bob\" -s \"9.").size() + refs("9.").size() + tasks("-s \"1.6\"").size());
	}

	@Test
	public void createForwardTask() throws Exception
	{
		study("1.7", 0, null, "IMG1");
		study("1.8", 0, null, "IMG1");
		// The two true flags show in the command as -k and -r report. TASKCLASS holds the text
		// null, and the command starts with the CASES_HOME path converted for a Java task.
		assertTrue(StudyForwarder.createForwardTask(null, Arrays.asList("1.7", "1.8"), "DEV4", "bob", true, true));
		String cases = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"));
		assertEquals(Arrays.asList("FORWARD_STUDY null " + cases + ".Forward -H DEV4 -u bob -k -r report -s 1.7"), tasks("-s \"1.7\""));
		// Each study gets a STUDYDB reference owned by forward_DEV4.
		assertEquals(Arrays.asList("STUDYDB 1.8 forward_DEV4 1"), refs("1.8"));
		// an unknown study stops it after the earlier ones
		assertFalse(StudyForwarder.createForwardTask(null, Arrays.asList("1.7", "9.3"), "DEV4", "bob", false, false));
		assertEquals(2, tasks("-s \"1.7\"").size());
		assertEquals(0, tasks("\"9.3\"").size() + refs("9.3").size());
	}
}
