package mellevex.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/** The texts of the pages by key, from the English message file messages_en_US.properties. */
public class LocalizedMessage
{
	private static final String LOCALE = "_en_US";
	private static Properties s_messages;

	public static String getSimpleMessage(String sKey)
	{
		String s = getMessages().getProperty(sKey);
		return s == null ? sKey : s;
	}

	public static String getEnglishMessage(String sKey)
	{
		return getSimpleMessage(sKey);
	}

	/** The message with its {n} places filled from the arguments, HTML-encoded when bEncode. */
	public static String getCompoundMessage(String sKey, Format[] aFormats, Object[] aArgs, boolean bEncode)
	{
		MessageFormat mf = new MessageFormat(getSimpleMessage(sKey).replace("'", "''"), Locale.US);
		for (int i = 0; i < aFormats.length; i++)
			if (aFormats[i] != null)
				mf.setFormatByArgumentIndex(i, aFormats[i]);
		Object[] args = aArgs.clone();
		if (bEncode)
			for (int i = 0; i < args.length; i++)
				if (args[i] instanceof String)
					args[i] = Helper.htmlEncode((String) args[i]);
		return mf.format(args);
	}

	/** The postfix that names of files in the user's language end with. */
	public static String getActualLocaleAsNamePostfix()
	{
		return LOCALE;
	}

	/** The locale postfix (such as _en_US or _de) that the name ends with, or null. */
	public static String getLocalePostfix(String sName)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("_[a-z]{2}(_[A-Z]{2})?$").matcher(sName);
		return m.find() ? m.group() : null;
	}

	private static synchronized Properties getMessages()
	{
		if (s_messages == null)
		{
			Properties p = new Properties();
			try (InputStream in = LocalizedMessage.class.getResourceAsStream("/messages" + LOCALE + ".properties"))
			{
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			catch (Exception e)
			{
				throw new RuntimeException("messages can't be read: " + e);
			}
			s_messages = p;
		}
		return s_messages;
	}
}
