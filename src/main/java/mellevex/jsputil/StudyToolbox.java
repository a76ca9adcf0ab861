/*
 * Picks objects of a study by rules from its OBJECTTBL rows, keeps rule lists in a file one rule a
 * line, and writes a basic text SR naming the objects to open. collectObjectsByRules matches each
 * object row against the rules; generateBlueLineSRs reuses it with the single rule "all" when no
 * object list is given, builds a dump text through textItem, dumpValue and newUID, and turns it
 * into DICOM with dump2dcm. Database errors while collecting are only logged, so objects may be
 * left partly filled; the other methods throw IMException.
 */
package mellevex.jsputil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * Study rules and objects. A rule picks objects of a study: "all" every object, "report" the
 * reports (structured reports, documents and the PbR), any other rule the object of that file name.
 */
public class StudyToolbox
{
	private static final String RULE_ALL = "all";
	private static final String RULE_REPORT = "report";

	/** Adds the study's objects the rules pick, but those in exclude (null: none), to objects. */
	public static void collectObjectsByRules(String sstudy, Vector<String> rules, Collection<String> objects, Collection<String> exclude)
	{
		// Rows are matched on the study instance UID; a study without object rows adds nothing.
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select FNAME, SOPCLUID from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?"))
		{
			ps.setString(1, sstudy);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String sname = rs.getString("FNAME");
				String sclass = rs.getString("SOPCLUID");
				// Exclusion goes by file name and wins over every rule, "all" included.
				if (exclude != null && exclude.contains(sname))
					continue;
				// The first matching rule adds the name and the break stops the rest, so each row
				// adds its name at most once even when several rules match.
				for (String srule : rules)
					if (RULE_ALL.equals(srule) || srule.equals(sname) || (RULE_REPORT.equals(srule) && isReport(sname, sclass)))
					{
						objects.add(sname);
						break;
					}
			}
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("StudyToolbox.collectObjectsByRules", sstudy + ": " + Helper.throwable2String(e));
		}
	}

	private static boolean isReport(String sname, String sclass)
	{
		// The name check runs first, so a PbR file counts as a report even when its SOP class is
		// null.
		return sname.startsWith("PbR.") || (sclass != null && (sclass.equals(IMEnvBase.getEnv("PBREPORT_SOPCLASS"))
			|| sclass.startsWith("1.2.840.10008.5.1.4.1.1.88.") || sclass.startsWith("1.2.840.10008.5.1.4.1.1.104.")));
	}

	/** Adds the rules (null: the whole study, "all") that the file lacks, one a line; creates the file. */
	public static void addRulesToFile(String sfile, Vector<String> rules) throws IMException
	{
		List<String> add = new ArrayList<String>();
		if (rules == null)
			add.add(RULE_ALL);
		else
			add.addAll(rules);
		File f = new File(sfile);
		try
		{
			// Parent directories are made first so that the CREATE option can make a new file
			// there.
			f.getParentFile().mkdirs();
			// The existing lines are read so that rules already in the file are skipped; each new
			// rule also joins lines, so a rule given twice is written once. Example: file "all",
			// rules [report, report, all] appends only "report".
			List<String> lines = f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			for (String s : add)
				if (!lines.contains(s))
				{
					lines.add(s);
					sb.append(s).append('\n');
				}
			// With nothing new the appended bytes are empty, but a missing file is still created.
			Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			throw new IMException("The rules file " + sfile + " can't be written: " + e.getMessage());
		}
	}

	/** The rules for the log's PARTIAL field; null for the whole study. */
	public static String rules2log(Vector<String> rules)
	{
		return rules == null ? null : String.join(",", rules);
	}

	/**
	 * Writes the study's "Study Open Information" SR (a basic text SR made by DCMTK's dump2dcm) to
	 * srFile: one text item per object to open (null: all of the study) and, if given, the PbR
	 * to apply.
	 */
	public static void generateBlueLineSRs(String sstudy, Collection<String> objects, File srFile, File pbrFile, String stitle) throws IMException
	{
		String spname = "";
		List<String> names = new ArrayList<String>();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select PNAME from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?"))
		{
			ps.setString(1, sstudy);
			ResultSet rs = ps.executeQuery();
			// A study without a STUDYTBL row throws before any SR text is built.
			if (!rs.next())
				throw new IMException("Study " + sstudy + " is not in the database");
			spname = Helper.toString(rs.getString("PNAME"));
			// A null list means the whole study through the rule "all"; an empty collection gives
			// an SR without OBJECT items.
			if (objects == null)
			{
				Vector<String> all = new Vector<String>();
				all.add(RULE_ALL);
				collectObjectsByRules(sstudy, all, names, null);
			}
			else
				names.addAll(objects);
		}
		catch (SQLException e)
		{
			throw new IMException("Study " + sstudy + ": " + e.getMessage());
		}
		StringBuilder sb = new StringBuilder();
		// The study UID is the given one, while the SOP instance and series UIDs are fresh on each
		// call.
		sb.append("(0008,0016) UI [1.2.840.10008.5.1.4.1.1.88.11]\n");
		sb.append("(0008,0018) UI [").append(newUID()).append("]\n");
		sb.append("(0008,0060) CS [SR]\n");
		sb.append("(0010,0010) PN [").append(dumpValue(spname)).append("]\n");
		sb.append("(0020,000d) UI [").append(sstudy).append("]\n");
		sb.append("(0020,000e) UI [").append(newUID()).append("]\n");
		sb.append("(0040,a040) CS [CONTAINER]\n");
		// In the dump syntax each nested sequence is closed by an item delimiter (fffe,e00d) and a
		// sequence delimiter (fffe,e0dd).
		sb.append("(0040,a043) SQ\n(fffe,e000) na\n(0008,0104) LO [").append(dumpValue(stitle == null ? "Study Open Information" : stitle)).append("]\n(fffe,e00d) na\n(fffe,e0dd) na\n");
		sb.append("(0040,a050) CS [SEPARATE]\n");
		sb.append("(0040,a730) SQ\n");
		for (String s : names)
			textItem(sb, "OBJECT", s);
		if (pbrFile != null)
			textItem(sb, "PBR", pbrFile.getName());
		// Closes the content sequence opened by (0040,a730).
		sb.append("(fffe,e0dd) na\n");
		File dump = new File(srFile.getPath() + ".dump");
		try
		{
			srFile.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(dump.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dump2dcm", "+te", dump.getPath(), srFile.getPath() });
			if (r.getExitCode() != 0)
				throw new IMException("dump2dcm failed for " + srFile + ": " + r);
		}
		catch (IOException e)
		{
			throw new IMException("SR of " + sstudy + " can't be written: " + e.getMessage());
		}
		finally
		{
			// The dump file is deleted whether dump2dcm succeeded, failed or threw.
			dump.delete();
		}
	}

	private static void textItem(StringBuilder sb, String sconcept, String stext)
	{
		sb.append("(fffe,e000) na\n(0040,a010) CS [CONTAINS]\n(0040,a040) CS [TEXT]\n");
		sb.append("(0040,a043) SQ\n(fffe,e000) na\n(0008,0104) LO [").append(sconcept).append("]\n(fffe,e00d) na\n(fffe,e0dd) na\n");
		sb.append("(0040,a160) UT [").append(dumpValue(stext)).append("]\n(fffe,e00d) na\n");
	}

	private static String dumpValue(String s)
	{
		// A backslash would split the value into several and a ']' would end the bracketed value
		// early, so both are dropped; newlines become spaces to keep one element a line. Example:
		// "A]B\C" gives "ABC".
		return s.replace("\\", "").replace("]", "").replace("\n", " ");
	}

	private static String newUID()
	{
		UUID u = UUID.randomUUID();
		// The 128 bits of a random UUID, read as an unsigned number under the 2.25 root, form the
		// UID; the signum 1 keeps the number non-negative.
		return "2.25." + new BigInteger(1, java.nio.ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
	}
}
