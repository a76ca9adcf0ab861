package mellevex.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

/**
 * The values of a request by name. A request context (cContext) is a set of values saved to a
 * file under TMP by backupContext and brought back by passAsFile.
 */
public class IMRequest
{
	public String m_context;
	private final IMSession m_session;
	private final Map<String, String[]> m_values = new HashMap<String, String[]>();
	private ListDescriptor m_listDescriptor;

	public IMRequest(IMSession session)
	{
		m_session = session;
		session.imRequest = this;
		IMSession.setSession(session);
		if (session.request != null)
			m_values.putAll(session.request.getParameterMap());
		m_context = getVal("cContext");
	}

	public IMSession getSession()
	{
		return m_session;
	}

	public String getRequestURI()
	{
		return m_session.request == null ? null : m_session.request.getRequestURI();
	}

	/** The list this request shows, worked out from its values for the signed-in user once. */
	public ListDescriptor getListDescriptor()
	{
		if (m_listDescriptor == null)
		{
			m_listDescriptor = new ListDescriptor();
			m_listDescriptor.process(null, this);
		}
		return m_listDescriptor;
	}

	public String getVal(String sName)
	{
		String[] as = m_values.get(sName);
		return as == null || as.length == 0 ? null : as[0];
	}

	public String getVal(String sName, String sDefault)
	{
		String s = getVal(sName);
		return s == null ? sDefault : s;
	}

	/** The value from the request, else from the saved context named by cContext, else the default. */
	public String digUpVal(String sName, String sDefault)
	{
		String s = getVal(sName);
		if (s == null && m_context != null && m_context.length() > 0)
		{
			String[] as = readContext(m_context).get(sName);
			if (as != null && as.length > 0)
				s = as[0];
		}
		return s == null ? sDefault : s;
	}

	public String[] getVals(String sName)
	{
		return m_values.get(sName);
	}

	public boolean exist(String sName)
	{
		return m_values.containsKey(sName);
	}

	public Enumeration getParameterNames()
	{
		return Collections.enumeration(m_values.keySet());
	}

	public Properties getPropsWithPrefix(String sPrefix)
	{
		Properties p = new Properties();
		for (Map.Entry<String, String[]> e : m_values.entrySet())
			if (e.getKey().startsWith(sPrefix) && e.getValue().length > 0)
				p.setProperty(e.getKey(), e.getValue()[0]);
		return p;
	}

	/** Saves this request's values as a new context and gives its name. */
	public String backupContext()
	{
		String sName = System.currentTimeMillis() + "." + Helper.getCounter();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(contextFile(sName))))
		{
			out.writeObject(new HashMap<String, String[]>(m_values));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return sName;
	}

	/** Takes the values of the saved context; the values of this request win. */
	public void passAsFile(String sName)
	{
		Map<String, String[]> saved = readContext(sName);
		saved.putAll(m_values);
		m_values.putAll(saved);
		m_context = sName;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String[]> readContext(String sName)
	{
		File f = contextFile(sName);
		if (!f.isFile())
			return new HashMap<String, String[]>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f)))
		{
			return (Map<String, String[]>) in.readObject();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static File contextFile(String sName)
	{
		return new File(IMEnvBase.getEnv("TMP"), "ctx." + new File(sName).getName());
	}
}
