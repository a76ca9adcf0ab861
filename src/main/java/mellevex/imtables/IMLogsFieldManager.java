package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.util.Helper;

/**
 * The fields of the operation log viewer's rows (IMLogsResult), defined in the field definitions
 * under the table name OperLog, which is no DB table.
 */
public class IMLogsFieldManager extends IMBaseFieldManager
{
	private static final String LOGS_TABLE = "OperLog";

	public IMLogsFieldManager()
	{
		super(new String[] { LOGS_TABLE });
	}

	/**
	 * Whether a row's value passes the field's filter (see IMFilterString): TaskDT ("YYYYMMDD_HHMMSS")
	 * when it lies in the date range, other fields by their type's isMatching. A malformed filter
	 * passes nothing.
	 */
	public boolean isMatching(String sfieldID, String sfilter, String svalue, boolean bcaseSensitive)
	{
		IMFilterString fs = new IMFilterString();
		try
		{
			fs.parseFilterString(sfilter);
			if (!fs.isInUse())
				return true;
			if ("TaskDT".equals(sfieldID))
				return isInRange(fs.m_sinclude, svalue) && (fs.m_sexclude.length() == 0 || !isInRange(fs.m_sexclude, svalue));
			String scode = getTypeCode(sfieldID);
			IMType type = IMType.getTypeFor(scode == null ? "String" : scode, sfieldID);
			return type.isMatching(sfilter, svalue, bcaseSensitive);
		}
		catch (Exception e)
		{
			Helper.ERRORLOG("IMLogsFieldManager.isMatching", sfieldID + " filter " + sfilter + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * The range is split as IMLogsResult splits it for viewlog.sh: at the first '+' if there is one,
	 * else at the first '-'; a bound left empty is open, a date alone is its whole day, and with no
	 * separator the one date is the range. A bound that is no date throws.
	 */
	private static boolean isInRange(String srange, String svalue) throws IMException
	{
		if (srange.length() == 0)
			return true;
		boolean buseMinus = srange.indexOf('+') == -1;
		int isep = srange.indexOf(buseMinus ? "-" : "+");
		String sfrom = (isep == -1 ? srange : srange.substring(0, isep)).trim();
		String sto = (isep == -1 ? srange : srange.substring(isep + 1)).trim();
		sfrom = sfrom.length() == 0 ? "" : IMTypeDate.parseDate(sfrom, buseMinus);
		sto = sto.length() == 0 ? "" : IMTypeDate.parseDate(sto, buseMinus);
		if (!sfrom.matches("(\\d{8}(_\\d{6})?)?") || !sto.matches("(\\d{8}(_\\d{6})?)?"))
			throw new IMException("Malformed date range: " + srange);
		if (sfrom.length() == 8)
			sfrom += "_000000";
		if (sto.length() == 8)
			sto += "_235959";
		return (sfrom.length() == 0 || svalue.compareTo(sfrom) >= 0) && (sto.length() == 0 || svalue.compareTo(sto) <= 0);
	}
}
