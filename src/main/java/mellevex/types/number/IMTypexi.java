package mellevex.types.number;

import mellevex.types.IMType;

/**
 * A time difference in seconds.
 */
public class IMTypexi extends IMType
{
	/**
	 * @return e.g. "1 h 2 min 5 s" for 3725, "-5 s" for -5, "0 s" for 0; a value that is no
	 * number as it is
	 */
	public String displayText(String value)
	{
		if (value == null)
			return null;
		long l;
		try
		{
			l = Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return value;
		}
		String sSign = l < 0 ? "-" : "";
		l = Math.abs(l);
		long[] parts = {l / 86400, l / 3600 % 24, l / 60 % 60, l % 60};
		String[] units = {" d", " h", " min", " s"};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != 0)
				sb.append(sb.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
		return l == 0 ? "0 s" : sSign + sb;
	}
}
