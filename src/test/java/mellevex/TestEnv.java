/*
 * Makes the environment for the tests: a new MySQL database built from schema.sql, plus a
 * temporary folder tree whose paths are passed as mellevex.* system properties. session then
 * builds an IMSession around a proxy HttpServletRequest and a JspWriter that keeps the output, and
 * output reads that text back. setUp runs first in session, so tests can call session alone.
 */
package mellevex;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test set-up: a fresh database made from the shipped schema and the settings' folders under a
 * new temporary directory, once for the test JVM.
 */
public class TestEnv
{
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static File s_home;

	public static synchronized File setUp() throws Exception
	{
		// Later calls return the first home folder, so the database and folders are created only
		// once per JVM.
		if (s_home != null)
			return s_home;
		// The process id and the current time make the database name unique, so test runs side by
		// side do not share tables.
		String sDb = "mellevex_test_" + ProcessHandle.current().pid() + "_" + System.currentTimeMillis();
		try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement st = c.createStatement())
		{
			st.execute("CREATE DATABASE " + sDb);
		}
		try (Connection c = DriverManager.getConnection(SERVER + sDb, "root", ""); Statement st = c.createStatement())
		{
			String sql = new String(Files.readAllBytes(new File("src/main/resources/schema.sql").toPath()), StandardCharsets.UTF_8);
			// Comment lines are removed first. Statements are split at a ';' that ends a line, so
			// a semicolon inside a line stays part of its statement.
			for (String s : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n"))
				if (s.trim().length() > 0)
					st.execute(s);
		}
		// The shutdown hook drops the database when the JVM exits. Any failure there is ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement st = c.createStatement())
			{
				st.execute("DROP DATABASE " + sDb);
			}
			catch (Exception e)
			{
			}
		}));
		System.setProperty("mellevex.DB_URL", SERVER + sDb);
		s_home = Files.createTempDirectory("mellevex").toFile();
		// Each setting gets a lower-case folder, for example USERS_DATA becomes home/users_data.
		for (String s : new String[] { "HOME", "CONF", "USERS_DATA", "DOWNLOAD_HOME", "TMP", "CASES_HOME" })
		{
			File f = new File(s_home, s.toLowerCase());
			f.mkdirs();
			System.setProperty("mellevex." + s, f.getPath());
		}
		File log = new File(s_home, "log");
		log.mkdirs();
		// viewlog.sh is copied into LOG_HOME next to the oper.log that Syslog writes.
		Files.copy(new File("src/main/scripts/viewlog.sh").toPath(), new File(log, "viewlog.sh").toPath());
		new File(log, "viewlog.sh").setExecutable(true);
		System.setProperty("mellevex.LOG_HOME", log.getPath());
		return s_home;
	}

	/** Runs statements on the test database. */
	public static void sql(String... as) throws Exception
	{
		try (Statement st = mellevex.imsession.IMEnv.getDB().createStatement())
		{
			for (String s : as)
				st.execute(s);
		}
	}

	/**
	 * A session of the user for a request with the parameters (name, value, name, value, ...); a
	 * parameter "User-Agent" is served as that header. Its page output is read with output(session).
	 */
	public static IMSession session(String sUser, String... asParams) throws Exception
	{
		setUp();
		Map<String, String[]> params = new HashMap<String, String[]>();
		// Parameters come in pairs, so an odd count fails on the missing value. A repeated name
		// collects its values in order: ("a","1","a","2") gives a = [1, 2].
		for (int i = 0; i < asParams.length; i += 2)
		{
			String[] old = params.get(asParams[i]);
			String[] now = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
			now[now.length - 1] = asParams[i + 1];
			params.put(asParams[i], now);
		}
		IMSession is = new IMSession("test");
		if (sUser != null)
			new File(System.getProperty("mellevex.USERS_DATA"), sUser + "/Session_test").mkdirs();
		is.request = (HttpServletRequest) Proxy.newProxyInstance(TestEnv.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
			switch (m.getName())
			{
				case "getParameterMap": return params;
				// getParameter returns the first value, like a servlet container does.
				case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
				case "getParameterNames": return Collections.enumeration(params.keySet());
				case "getParameterValues": return params.get(args[0]);
				// Headers are read from the same map, so a "User-Agent" parameter also serves as
				// that header.
				case "getHeader": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
				case "getRequestURI": return "/test.jsp";
				case "getRemoteAddr": return "127.0.0.1";
				// Every other request method returns null.
				default: return null;
			}
		});
		is.out = new TextJspWriter();
		new IMRequest(is);
		if (sUser != null)
			is.setRegID(sUser);
		return is;
	}

	public static String output(IMSession is)
	{
		// This works only for sessions made by session, whose out is a TextJspWriter.
		return ((TextJspWriter) is.out).m_text.toString();
	}

	/** A JspWriter that keeps what the page writes. */
	public static class TextJspWriter extends JspWriter
	{
		final StringWriter m_text = new StringWriter();

		/**
		 * Buffer size 0 and autoFlush true: each write goes straight into m_text.
		 */
		public TextJspWriter() { super(0, true); }
		/**
		 * Writer routes write(String) and the other write forms through this method.
		 */
		public void write(char[] cbuf, int off, int len) { m_text.write(cbuf, off, len); }
		public void newLine() { m_text.write('\n'); }
		public void print(boolean b) { m_text.write(String.valueOf(b)); }
		public void print(char c) { m_text.write(c); }
		public void print(int i) { m_text.write(String.valueOf(i)); }
		public void print(long l) { m_text.write(String.valueOf(l)); }
		public void print(float f) { m_text.write(String.valueOf(f)); }
		public void print(double d) { m_text.write(String.valueOf(d)); }
		public void print(char[] s) { m_text.write(s, 0, s.length); }
		public void print(String s) { m_text.write(String.valueOf(s)); }
		public void print(Object o) { m_text.write(String.valueOf(o)); }
		public void println() { newLine(); }
		public void println(boolean x) { print(x); newLine(); }
		public void println(char x) { print(x); newLine(); }
		public void println(int x) { print(x); newLine(); }
		public void println(long x) { print(x); newLine(); }
		public void println(float x) { print(x); newLine(); }
		public void println(double x) { print(x); newLine(); }
		public void println(char[] x) { print(x); newLine(); }
		public void println(String x) { print(x); newLine(); }
		public void println(Object x) { print(x); newLine(); }
		/**
		 * This drops all text collected so far, so output(session) afterwards shows only newer
		 * output.
		 */
		public void clear() { m_text.getBuffer().setLength(0); }
		public void clearBuffer() { clear(); }
		public void flush() { }
		public void close() { }
		public int getRemaining() { return 0; }
	}
}
