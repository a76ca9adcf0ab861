/*
 * Small static tools shared by the code: logging to standard error, stack trace text, HTML, SQL
 * and URL escaping, a reversible hex encoding for names and lists, date strings, file helpers and
 * running external commands. Most methods are stateless; only getCounter keeps state, an
 * AtomicLong shared by all callers in the JVM. Command runs go through runCommandEx, and the two
 * runCommand forms only differ in how they report the result.
 */
package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import mellevex.imsession.IMEnvBase;

public class Helper
{
	private static final AtomicLong s_counter = new AtomicLong();

	public static void DEBUG(String sText)
	{
		// Output appears only when the DEBUG setting is exactly "true"; any other value or none
		// stays silent.
		if ("true".equals(IMEnvBase.getEnv("DEBUG")))
			System.err.println("DEBUG " + sText);
	}

	public static void DEBUG(String sWhere, String sText)
	{
		DEBUG(sWhere + ": " + sText);
	}

	public static void ERRORLOG(String sText)
	{
		System.err.println("ERROR " + sText);
	}

	public static void ERRORLOG(String sWhere, String sText)
	{
		ERRORLOG(sWhere + ": " + sText);
	}

	public static void debugTrace()
	{
		// The Throwable is never thrown; it is only used to get the current call stack as text.
		DEBUG(throwable2String(new Throwable("trace")));
	}

	public static void defaultCatch(Throwable t)
	{
		ERRORLOG(throwable2String(t));
	}

	public static String throwable2String(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Readable form of arrays, collections and maps, "null" for null. */
	public static String toString(Object o)
	{
		// Object arrays, nested ones too, go through deepToString; all other values use
		// String.valueOf, so collections and maps print with their own toString.
		if (o instanceof Object[])
			return Arrays.deepToString((Object[]) o);
		if (o instanceof Throwable)
			return throwable2String((Throwable) o);
		return String.valueOf(o);
	}

	public static String array2String(Object[] ao)
	{
		StringBuilder sb = new StringBuilder();
		for (Object o : ao)
			sb.append(sb.length() > 0 ? " " : "").append(o);
		return sb.toString();
	}

	public static long getCounter()
	{
		// The first call returns 1, and each later call returns a number one higher. Concurrent
		// callers in the JVM never get the same value.
		return s_counter.incrementAndGet();
	}

	public static String replace(String s, String sWhat, String sWith)
	{
		return s == null ? null : s.replace(sWhat, sWith);
	}

	public static String htmlEncode(String s)
	{
		return htmlEncode(s, false);
	}

	/** With bNbsp the spaces become non-breaking, for option and cell texts. */
	public static String htmlEncode(String s, boolean bNbsp)
	{
		// Null gives an empty string, so the result can be written into a page without a check.
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				// The ampersand is handled as its own case, so each character is replaced exactly
				// once. For example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case ' ': sb.append(bNbsp ? "&nbsp;" : " "); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String sqlEncode(String s)
	{
		// The backslashes are doubled first, so the backslashes added later are not doubled again.
		// For example, it\'s becomes it\\''s.
		return s == null ? "" : s.replace("\\", "\\\\").replace("'", "''");
	}

	public static String URLEncode(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.ISO_8859_1);
	}

	public static String URLEncodeUTF8(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String URLDecode(String s)
	{
		return URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
	}

	/** Each character as four hex digits: safe in input names and never holding an "X". */
	public static String encodeByRty(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(String.format("%04x", (int) c));
		return sb.toString();
	}

	/** Inverse of encodeByRty; NumberFormatException for text it did not make. */
	public static String decodeByRty(String s)
	{
		// The length must be a multiple of 4; the checks in parseInt reject a group that is not
		// hex.
		if (s.length() % 4 != 0)
			throw new NumberFormatException("not an encoded text: " + s);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 4)
			sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
		return sb.toString();
	}

	/** The items encoded and joined by commas, fit for an attribute value. */
	public static String encodeList(String[] as)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : as)
			sb.append(sb.length() > 0 ? "," : "").append(encodeByRty(s));
		return sb.toString();
	}

	/** Inverse of encodeList; null for null. */
	public static List<String> decomposeEncodedList(String s)
	{
		if (s == null)
			return null;
		List<String> l = new ArrayList<String>();
		// An empty string gives an empty list. Without this check, split would give one empty
		// item.
		if (s.length() > 0)
			for (String item : s.split(",", -1))
				l.add(decodeByRty(item));
		return l;
	}

	public static String[] sortCaseInSensitive(String[] as)
	{
		// The sort works on a copy, so the caller's array keeps its order.
		String[] sorted = as.clone();
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		return sorted;
	}

	/** YYYYMMDD of the day. */
	public static String calcDayStr(GregorianCalendar cal)
	{
		// The formatter uses the JVM's default time zone, not the zone of the calendar.
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	/** YYYYMMDDHHMMSS of the time. */
	public static String longToDateTime(long lTime)
	{
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(lTime));
	}

	/** A folder as the dotted prefix of the class name that a java task runs. */
	public static String convertPathForJavaTask(String sPath)
	{
		// For example, "\tasks\my/job/" becomes "/tasks/my/job/", then "tasks/my/job", then
		// "tasks.my.job".
		String s = sPath.replace('\\', '/');
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s.replace('/', '.');
	}

	/** The file's text, null when it can't be read. */
	public static String readTextFile(String sFile)
	{
		try
		{
			return new String(Files.readAllBytes(new File(sFile).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// A missing file and an unreadable file both give null, so callers cannot tell them
			// apart.
			return null;
		}
	}

	public static void writeTextFile(String sFile, String sText)
	{
		try
		{
			Files.write(new File(sFile).toPath(), sText.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			// Any I/O failure reaches the caller unchecked. The file is created, or overwritten if
			// it exists.
			throw new RuntimeException(e);
		}
	}

	public static void removeDirectoryRecursively(String sDir)
	{
		// listFiles returns null for a plain file or an unreadable folder, so the loop is skipped.
		// A plain file is then deleted directly on the last line.
		File[] af = new File(sDir).listFiles();
		if (af != null)
			for (File f : af)
				if (f.isDirectory())
					removeDirectoryRecursively(f.getPath());
				else
					f.delete();
		new File(sDir).delete();
	}

	/** The command's output, null when it can't run or exits non-zero. */
	public static String runCommand(String[] asCommand)
	{
		RunCommandResult r = runCommandEx(asCommand);
		// A command that cannot start has exit code -1, so it also gives null.
		return r.getExitCode() == 0 ? r.getOutput() : null;
	}

	public static void runCommand(String[] asCommand, String[] asEnv)
	{
		RunCommandResult r = runCommandEx(asCommand, asEnv);
		if (r.getExitCode() != 0)
			ERRORLOG("Helper.runCommand", array2String(asCommand) + " gave " + r);
	}

	public static RunCommandResult runCommandEx(String[] asCommand)
	{
		return runCommandEx(asCommand, null);
	}

	/** Runs the command with NAME=VALUE entries added to the environment; -1 when it can't start. */
	public static RunCommandResult runCommandEx(String[] asCommand, String[] asEnv)
	{
		// Standard error goes to this JVM's own standard error, so getOutput holds only standard
		// output.
		ProcessBuilder pb = new ProcessBuilder(asCommand).redirectError(ProcessBuilder.Redirect.INHERIT);
		Map<String, String> env = pb.environment();
		if (asEnv != null)
			for (String s : asEnv)
				env.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		try
		{
			Process p = pb.start();
			// Closing standard input right away means a command that reads input sees end of input
			// instead of waiting.
			p.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream())
			{
				// All output is read before waitFor. Otherwise a command with a lot of output
				// could block on a full pipe and never exit.
				in.transferTo(out);
			}
			return new RunCommandResult(p.waitFor(), out.toString(StandardCharsets.UTF_8));
		}
		catch (IOException | InterruptedException e)
		{
			// Interruption and start failures both give -1, and the exception text becomes the
			// output.
			return new RunCommandResult(-1, e.toString());
		}
	}
}
