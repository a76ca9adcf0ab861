package mellevex.types.string;

/**
 * DICOM person names: family^given^middle^prefix^suffix, groups after '=' (ideographic,
 * phonetic) left out of the display.
 */
public class IMTypePN extends IMTypeString
{
	/**
	 * @return e.g. "Doe, Dr. John A, Jr" for "Doe^John^A^Dr.^Jr"; a value without ^ as it is
	 */
	public String displayText(String value)
	{
		if (value == null || value.indexOf('^') < 0)
			return value;
		String sAlpha = value.indexOf('=') < 0 ? value : value.substring(0, value.indexOf('='));
		String[] as = (sAlpha + "^^^^").split("\\^", -1);
		StringBuilder sbFirst = new StringBuilder();
		for (String s : new String[] {as[3], as[1], as[2]})
			if (s.trim().length() > 0)
				sbFirst.append(sbFirst.length() > 0 ? " " : "").append(s.trim());
		StringBuilder sb = new StringBuilder(as[0].trim());
		if (sbFirst.length() > 0)
			sb.append(sb.length() > 0 ? ", " : "").append(sbFirst);
		if (as[4].trim().length() > 0)
			sb.append(", ").append(as[4].trim());
		return sb.toString();
	}
}
