package mellevex.types.enumeration;

import mellevex.util.LocalizedMessage;

/**
 * Status of a study (main status, report and order status in the operation log).
 */
public class IMTypest extends IMTypeEnum
{
	/** the status codes in workflow order; texts under STATUS_&lt;code&gt; */
	private static final String[] VALUES = {"N", "S", "A", "I", "C", "D", "T", "P", "F", "X"};

	public String[] enumValues()
	{
		return VALUES.clone();
	}

	/**
	 * @return the status's name; an unknown code as it is
	 */
	public String displayText(String value)
	{
		if (value == null)
			return null;
		for (String s : VALUES)
			if (s.equals(value.trim()))
				return LocalizedMessage.getSimpleMessage("STATUS_" + s);
		return value;
	}
}
