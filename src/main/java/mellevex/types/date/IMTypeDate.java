package mellevex.types.date;

import mellevex.types.IMType;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates, kept as YYYYMMDD or YYYYMMDD_HHMMSS.
 */
public class IMTypeDate extends IMType
{
	private static final String[] DATE_FORMATS = {"yyyyMMdd", "yyyy-MM-dd", "yyyy/MM/dd", "MM/dd/yyyy", "dd.MM.yyyy"};
	private static final String[] TIME_FORMATS = {"HH:mm:ss", "HH:mm", "HHmmss", "HHmm"};

	/**
	 * Reads a date as a user enters it in a filter: YYYYMMDD, YYYY-MM-DD, YYYY/MM/DD, MM/DD/YYYY or
	 * DD.MM.YYYY, optionally followed by a blank and HH:MM[:SS].
	 * @param useMinus '-' separates the bounds of the filter, so it is no date separator here
	 * @return YYYYMMDD, or YYYYMMDD_HHMMSS with a time; "" for an empty date; the text as it
	 * is if it is no date
	 */
	public static String parseDate(String date, boolean useMinus)
	{
		if (date == null || date.trim().length() == 0)
			return "";
		String s = date.trim();
		int iBlank = s.indexOf(' ');
		String sDate = iBlank < 0 ? s : s.substring(0, iBlank);
		String sTime = iBlank < 0 ? null : s.substring(iBlank + 1).trim();
		if (useMinus && sDate.indexOf('-') > -1)
			return date;
		Date d = parse(sDate, DATE_FORMATS);
		if (d == null)
			return date;
		String sRez = new SimpleDateFormat("yyyyMMdd").format(d);
		if (sTime == null || sTime.length() == 0)
			return sRez;
		Date t = parse(sTime, TIME_FORMATS);
		if (t == null)
			return date;
		return sRez + "_" + new SimpleDateFormat("HHmmss").format(t);
	}

	private static Date parse(String s, String[] formats)
	{
		for (String sFormat : formats)
		{
			if (s.length() != sFormat.length() && !(sFormat.startsWith("MM/") || sFormat.startsWith("dd.")))
				continue;
			SimpleDateFormat fmt = new SimpleDateFormat(sFormat);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = fmt.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		return null;
	}
}
