package mellevex.imtables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The log lines one device gave for a collected log view, read in order. Its times are corrected
 * to this machine's clock: by the time difference its first timestamp entry names, else by how far
 * its start time (its clock when it answered) is from ours; differences of up to 2 seconds (the
 * time logging epsilon) count as none.
 */
public class IMLogsResultDevice
{
	public String m_device;
	public String m_startTime;
	public String m_result = "";

	private List<String> m_lines = new ArrayList<String>();
	private int m_iline;
	private String m_sdiffSeconds;
	private int m_icorrig;

	public IMLogsResultDevice(String device)
	{
		m_device = device;
	}

	/**
	 * Splits the device's output into its lines. For a device other than this machine the lines
	 * before its first timestamp entry are skipped (the view asked from earlier on to reach one),
	 * and that entry's time difference (its FileName token) is kept.
	 */
	public void goAfterRealStart(boolean bskipToTimestamp)
	{
		m_lines = new ArrayList<String>();
		m_iline = 0;
		for (String sline : m_result.split("\n"))
			if (sline.trim().length() > 0)
				m_lines.add(sline);
		if (!bskipToTimestamp)
			return;
		for (int i = 0; i < m_lines.size(); i++)
		{
			String[] as = m_lines.get(i).trim().split(" +");
			if (as.length > 10 && "timestamp".equals(as[8]))
			{
				m_sdiffSeconds = as[10];
				m_iline = i;
				return;
			}
		}
		m_iline = m_lines.size();
	}

	/** Works out the seconds to add to the device's times. */
	public void calcCorrigTime()
	{
		m_icorrig = 0;
		try
		{
			if (m_sdiffSeconds != null && !"-".equals(m_sdiffSeconds))
				m_icorrig = (int) Math.round(Double.parseDouble(m_sdiffSeconds));
			else if (m_startTime != null)
				m_icorrig = (int) ((System.currentTimeMillis() - new SimpleDateFormat("yyyyMMdd_HHmmss").parse(m_startTime.trim()).getTime()) / 1000);
		}
		catch (NumberFormatException | ParseException e)
		{
			m_icorrig = 0;
		}
		if (Math.abs(m_icorrig) <= 2)
			m_icorrig = 0;
	}

	/**
	 * The corrected "YYYYMMDD_HHMMSS" of the pending line, null when none is left. A line that is
	 * no log line gives the earliest time, so the merge passes it on and moves past it.
	 */
	public String getActualTime()
	{
		if (m_iline >= m_lines.size())
			return null;
		String[] as = m_lines.get(m_iline).trim().split(" +");
		try
		{
			Date d = new SimpleDateFormat("yyyy MMM dd HH:mm:ss", Locale.US).parse(as[0] + " " + as[1] + " " + as[2] + " " + as[3]);
			return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(d.getTime() + m_icorrig * 1000L));
		}
		catch (ParseException | ArrayIndexOutOfBoundsException e)
		{
			return "00000000_000000";
		}
	}

	/** The pending line with its line end; moves to the next one. */
	public String getNextLine()
	{
		return m_iline < m_lines.size() ? m_lines.get(m_iline++) + "\n" : "";
	}
}
