package mellevex.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mellevex.imsession.IMEnvBase;

/**
 * Writes entries of the operation log. Each entry is appended as one line
 * "YYYY Mon DD HH:MM:SS machine program: text" to LOG_HOME/oper.log, the file LOG_HOME/viewlog.sh
 * reads.
 */
public class Syslog
{
	private static final String OPER_LOG_FILE = "oper.log";

	private static final Object s_lock = new Object();
	private static String s_machine;

	private final String m_sprogram;

	/** The port and facility of a syslog daemon are not used: the entries go to the file. */
	public Syslog(String program, int port, String facility)
	{
		m_sprogram = program == null || program.length() == 0 ? "-" : program.replace(' ', '_');
	}

	/** Appends the entry; control characters in the text are written as #ooo, like syslogd does. */
	public void syslog(int severity, String text)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			sb.append(c < 0x20 || c == 0x7f ? String.format("#%03o", (int) c) : String.valueOf(c));
		String sentry = new SimpleDateFormat("yyyy MMM dd HH:mm:ss", Locale.US).format(new Date()) + " " + getMachine() + " " + m_sprogram + ": " + sb;
		synchronized (s_lock)
		{
			try (OutputStream out = new FileOutputStream(IMEnvBase.getEnv("LOG_HOME") + "/" + OPER_LOG_FILE, true))
			{
				out.write((sentry + "\n").getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				Helper.ERRORLOG("Syslog", "Couldn't write the operation log: " + Helper.throwable2String(e));
			}
		}
	}

	/** This machine's short host name. */
	private static synchronized String getMachine()
	{
		if (s_machine == null)
		{
			String s;
			try
			{
				s = InetAddress.getLocalHost().getHostName();
			}
			catch (IOException e)
			{
				s = "localhost";
			}
			s_machine = s.indexOf('.') > 0 ? s.substring(0, s.indexOf('.')) : s;
		}
		return s_machine;
	}

	/**
	 * A value as one token of a log line: %, space, quotes, + and control characters as %XX; an empty
	 * or null value as the absent marker "-". fromLogValue and Helper.URLDecode read it back.
	 */
	public static String logValue(String value)
	{
		if (value == null || value.length() == 0)
			return "-";
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
			if (c <= ' ' || c == 0x7f || "%\"'`+".indexOf(c) != -1)
				sb.append(String.format("%%%02X", (int) c));
			else
				sb.append(c);
		return sb.toString();
	}

	/** Inverse of logValue: each %XX back to its character; a % not followed by two hex digits stays. */
	public static String fromLogValue(String value)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2)))
			{
				sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static boolean isHex(char c)
	{
		return Character.digit(c, 16) != -1;
	}
}
