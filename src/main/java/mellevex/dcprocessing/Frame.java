package mellevex.dcprocessing;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

/**
 * A rendered frame of a study's object, named by its ID "study/object_frame.WxHt.format"
 * (a thumbnail of W by H pixels). Its image file is kept with the study's processed files and
 * made by the renderer UTILS_HOME/bin/render from the object when missing.
 */
public class Frame
{
	private static final Pattern ID = Pattern.compile("([^/]+)/(.+)_(\\d+)\\.(\\d+)x(\\d+)[a-z]*\\.\\w+");

	private final String m_sstudy;
	private final String m_sobject;
	private final String m_sframe;
	private final String m_swidth;
	private final String m_sheight;
	private final String m_simageFile;

	public Frame(String sid) throws IMException
	{
		Matcher m = ID.matcher(sid);
		String sdir = m.matches() ? RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, m.group(1)) : null;
		if (sdir == null)
			throw new IMException("Not a frame ID: " + sid);
		m_sstudy = m.group(1);
		m_sobject = m.group(2);
		m_sframe = m.group(3);
		m_swidth = m.group(4);
		m_sheight = m.group(5);
		m_simageFile = sdir + "/" + sid.substring(m_sstudy.length() + 1);
	}

	public String getImageFileName()
	{
		return m_simageFile;
	}

	/** Renders the image file from the study's object unless it is there. */
	public void checkAndCreateImage() throws IMException
	{
		if (new File(m_simageFile).exists())
			return;
		File source = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_sstudy), m_sobject);
		if (!source.isFile())
			throw new IMException("No object " + m_sobject + " in study " + m_sstudy);
		new File(m_simageFile).getParentFile().mkdirs();
		RunCommandResult r = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("UTILS_HOME") + "/bin/render", source.getPath(), m_sframe, m_swidth, m_sheight, m_simageFile });
		if (r.getExitCode() != 0 || !new File(m_simageFile).exists())
			throw new IMException("Frame " + m_sframe + " of " + source + " not rendered: " + r);
	}
}
