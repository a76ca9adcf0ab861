package mellevex.types.flag;

import mellevex.types.IMType;

/**
 * User rights: a string of right letters (A administrator, I lists, V registered viewer).
 */
public class IMTypeur extends IMType
{
	/** the known rights in the order they are shown; the administrator (A) has all of them */
	private static final String RIGHTS = "AIV";

	/**
	 * @param rights right letters as stored; may be null
	 * @return the rights with those the administrator right forces added, each once, known rights
	 * first in RIGHTS order, then the others as they came
	 */
	public static String applyForcedRights(String rights)
	{
		String sAll = rights == null ? "" : rights.trim();
		if (sAll.indexOf('A') > -1)
			sAll += RIGHTS;
		StringBuilder sb = new StringBuilder();
		for (char c : RIGHTS.toCharArray())
			if (sAll.indexOf(c) > -1)
				sb.append(c);
		for (char c : sAll.toCharArray())
			if (sb.indexOf(String.valueOf(c)) < 0 && !Character.isWhitespace(c))
				sb.append(c);
		return sb.toString();
	}

	public String displayText(String value)
	{
		return value == null ? null : applyForcedRights(value);
	}
}
