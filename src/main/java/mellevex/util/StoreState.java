package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import mellevex.exception.IMException;

/**
 * A study's store state, kept in .info/storestate of its folder: the devices the study is stored
 * for (DotcomDevices), the ones of them only staged (StagedDevices) and the devices it keeps
 * sending updates to (ForwardDevices), each a space-separated list.
 */
public class StoreState
{
	private final String m_sstudy;
	private final Properties m_attributes = new Properties();

	public StoreState(String sstudy)
	{
		m_sstudy = sstudy;
	}

	private File getFile() throws IMException
	{
		String sdir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_sstudy);
		if (sdir == null || !new File(sdir).isDirectory())
			throw new IMException("The study directory of " + m_sstudy + " does not exist");
		return new File(sdir, ".info/storestate");
	}

	/** Reads the state; a study without a state file has an empty one. */
	public void load() throws IMException
	{
		File f = getFile();
		m_attributes.clear();
		if (!f.exists())
			return;
		try (InputStream in = new FileInputStream(f))
		{
			m_attributes.load(in);
		}
		catch (IOException e)
		{
			throw new IMException("The store state of " + m_sstudy + " can't be read: " + e.getMessage());
		}
	}

	public String getAttribute(String sname)
	{
		return m_attributes.getProperty(sname);
	}

	public String[] getDotcomDevices()
	{
		return getList("DotcomDevices").toArray(new String[0]);
	}

	/**
	 * Changes the state as the options say and writes it: "--fwddevice DEV" keeps sending
	 * updates to DEV, "--setstaged DEV" marks the study as staged for DEV.
	 */
	public void modify(Vector<String> options) throws IMException
	{
		for (int i = 0; i < options.size(); i++)
		{
			String sopt = options.get(i);
			if (i + 1 >= options.size() || options.get(i + 1).trim().length() == 0)
				throw new IMException("StoreState: " + sopt + " needs a device");
			String sdevice = options.get(++i).trim();
			if ("--fwddevice".equals(sopt))
				addToList("ForwardDevices", sdevice);
			else if ("--setstaged".equals(sopt))
			{
				addToList("DotcomDevices", sdevice);
				addToList("StagedDevices", sdevice);
			}
			else
				throw new IMException("StoreState: unknown option " + sopt);
		}
		File f = getFile();
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f))
		{
			m_attributes.store(out, "store state of " + m_sstudy);
		}
		catch (IOException e)
		{
			throw new IMException("The store state of " + m_sstudy + " can't be written: " + e.getMessage());
		}
	}

	private Set<String> getList(String sname)
	{
		Set<String> set = new LinkedHashSet<String>();
		StringTokenizer st = new StringTokenizer(m_attributes.getProperty(sname, ""));
		while (st.hasMoreTokens())
			set.add(st.nextToken());
		return set;
	}

	private void addToList(String sname, String sdevice)
	{
		Set<String> set = getList(sname);
		set.add(sdevice);
		m_attributes.setProperty(sname, String.join(" ", set));
	}
}
