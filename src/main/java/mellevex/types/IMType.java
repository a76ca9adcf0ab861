package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.string.IMTypeString;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the field types. A type code names the class IMType&lt;code&gt; in this package or one of
 * its subpackages; getTypeFor gives its (shared, stateless) instance.<br>
 * Form inputs are named qe_&lt;field&gt;, filters qf_&lt;field&gt;.
 */
public abstract class IMType
{
	/** Types that display something for an empty value as well (their displayField is called for it). */
	public interface EmptyValueDisplayer
	{
	}

	private static final String[] PACKAGES = {"", "string.", "enumeration.", "number.", "date.", "flag."};

	private static final Map<String, IMType> TYPES = new ConcurrentHashMap<String, IMType>();

	/**
	 * @param code type code, e.g. PN, st, xi
	 * @return the type; a string type (logged) if the code names no type
	 */
	public static IMType getTypeFor(String code)
	{
		try
		{
			return getTypeFor(code, null);
		}
		catch (IMException e)
		{
			Helper.ERRORLOG("IMType.getTypeFor", e.getMessage());
			return new IMTypeString();
		}
	}

	/**
	 * @param code type code
	 * @param sfieldID the field the type is asked for, named in the error; may be null
	 * @return the type
	 * @throws IMException if the code names no concrete type class
	 */
	public static IMType getTypeFor(String code, String sfieldID) throws IMException
	{
		IMType type = code == null ? null : TYPES.get(code);
		if (type != null)
			return type;
		if (code != null && code.matches("\\w+"))
		{
			for (String sPackage : PACKAGES)
			{
				try
				{
					Class<?> c = Class.forName(IMType.class.getPackage().getName() + "." + sPackage + "IMType" + code);
					if (!IMType.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
						break;
					type = (IMType)c.getDeclaredConstructor().newInstance();
					TYPES.put(code, type);
					return type;
				}
				catch (ClassNotFoundException e)
				{
				}
				catch (ReflectiveOperationException e)
				{
					throw new IMException("Type " + code + " can't be made: " + e);
				}
			}
		}
		throw new IMException("Unknown type " + code + (sfieldID == null ? "" : " of field " + sfieldID));
	}

	/**
	 * @param listType list type (see LayoutDescriptor)
	 * @param owner user, #group or @system
	 * @return the folder of the owner's saved lists (filters) of the list type
	 */
	public static String getFilterDirectoryName(int listType, String owner)
	{
		return IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters/" + listType;
	}

	/**
	 * @return the value as plain text; null for null
	 */
	public String displayText(String value)
	{
		return value;
	}

	/**
	 * @return the value as HTML; null for null
	 */
	public String display(String value)
	{
		String s = displayText(value);
		return s == null ? null : Helper.htmlEncode(s);
	}

	/**
	 * HTML of the field's value in a table row or a read-only layout.
	 * @param fieldID the field
	 * @param lres the row; may be null
	 */
	public String displayField(String value, String fieldID, Result lres, Properties linkProp, IMSession session)
	{
		String s = display(value);
		return s == null ? "" : s;
	}

	/** Plain text of the field's value in a table row. */
	public String displayFieldText(String value, String fieldID, Result lres, Properties linkProp)
	{
		String s = displayText(value);
		return s == null ? "" : s;
	}

	/**
	 * The input of a field in a form, or with bInputJS the JavaScript setting it to the value
	 * (in a function where f is the form).
	 */
	public String inputField(String field, String value, Properties linkProp, IMBaseFieldManager fieldMngr,
		boolean bInputJS, IMSession session) throws IOException
	{
		if (bInputJS)
			return "f.qe_" + field + ".value='" + jsConvert(value) + "';\n";
		String sSize = linkProp == null ? null : linkProp.getProperty("size");
		return "<input type=\"text\" name=\"qe_" + field + "\" id=\"" + field + "\" value=\""
			+ Helper.htmlEncode(value) + "\"" + (sSize == null ? "" : " size=\"" + Helper.htmlEncode(sSize) + "\"") + ">";
	}

	/** The filter input of a field in a table's filter row. */
	public String selectField(String field, String value, String table_value, IMBaseFieldManager fieldMngr)
		throws IOException
	{
		return "<input type=\"text\" name=\"qf_" + field + "\" value=\"" + Helper.htmlEncode(value) + "\">";
	}

	/**
	 * @return the value a form sent for the field
	 */
	public String convertNewValue(HttpServletRequest request, String field) throws IMException
	{
		return request.getParameter("qe_" + field);
	}

	/**
	 * Whether a value matches a filter: alternatives separated by commas, each with * for any
	 * characters and ? for one; an alternative starting with ! excludes what it matches. An empty
	 * filter matches every value. A filter "(include)(exclude)()" (IMFilterString) matches what its
	 * include part matches and its exclude part doesn't.
	 * @param bCaseSensitive compare case-sensitively
	 */
	public boolean isMatching(String filter, String value, boolean bCaseSensitive) throws IMException
	{
		if (filter == null || filter.trim().length() == 0)
			return true;
		if (filter.trim().startsWith("("))
		{
			IMFilterString fs = new IMFilterString();
			fs.parseFilterString(filter);
			return isMatching(fs.m_sinclude, value, bCaseSensitive) && (fs.m_sexclude.length() == 0 || !isMatching(fs.m_sexclude, value, bCaseSensitive));
		}
		if (value == null)
			value = "";
		boolean bAny = false;
		boolean bPositive = false;
		for (String sAlt : filter.split(","))
		{
			sAlt = sAlt.trim();
			boolean bNot = sAlt.startsWith("!");
			if (bNot)
				sAlt = sAlt.substring(1);
			if (sAlt.length() == 0)
				continue;
			StringBuilder sb = new StringBuilder();
			for (char c : sAlt.toCharArray())
				sb.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			boolean bMatch = Pattern.compile(sb.toString(), bCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
				.matcher(value).matches();
			if (bNot && bMatch)
				return false;
			if (!bNot)
			{
				bPositive = true;
				bAny |= bMatch;
			}
		}
		return bAny || !bPositive;
	}

	/** @return the value for a single-quoted JavaScript string */
	public String jsConvert(String value)
	{
		return value == null ? "" : Helper.replace(JSHelper.jsEncode(value), "'", "\\'");
	}
}
