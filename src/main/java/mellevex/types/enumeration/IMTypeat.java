package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Base enumeration type for authentication target fields
 */
public abstract class IMTypeat
	extends IMTypeEnum
	implements IMType.EmptyValueDisplayer
{
	final public static int AUTHCONFTYPE_SYSTEM = 0;
	final public static int AUTHCONFTYPE_GROUP = 1;
	final public static int AUTHCONFTYPE_USER = 2;

	//Header variables for jsp's
	public static final String JS_VAR_DEFS;

	static
	{
		Properties map = new Properties();
		map.setProperty("AUTH_EP", "EP");
		map.setProperty("AUTH_GRP", "GROUP");
		map.setProperty("AUTH_SYS", "SYSTEM");

		JS_VAR_DEFS = JSHelper.getJSVarDefs(map);
	}
	
	final private static String LDIDDB = 
		IMBaseFieldManager.staticGetDbName("LDID");

	/**
	 * Get english value for AT enumerated value
	 * <tt>SYSTEM</tt>, <tt>GROUP</tt> or ldap id
	 * @param at enumerated value
	 * @return displayable value
	 */
	public static String displayATEnglish(String at)
	{
		return displayAT(at, true);
	}

	/**
	 * Get displayable value for AT enumerated value
	 * <tt>SYSTEM</tt>, <tt>GROUP</tt> or ldap id
	 * @param at enumerated value
	 * @return displayable value
	 */
	public static String displayAT(String at)
	{
		return displayAT(at, false);
	}

	/**
	 * Get displayable value for AT enumerated value
	 * <tt>SYSTEM</tt>, <tt>GROUP</tt> or ldap id
	 * @param at enumerated value
	 * @param english use English or default language
	 * @return displayable value
	 */
	private static String displayAT(String at, boolean english)
	{
		String sMsg = null;
		if ("EP".equals(at))
			sMsg = "JSPUTIL_LAYOUTXMLTOOLBOX_BUILTIN";
		else if ("GROUP".equals(at))
			sMsg = "JSPUTIL_LAYOUTXMLTOOLBOX_GROUP_DEFAULT";
		else if ("SYSTEM".equals(at))
			sMsg = "JSPUTIL_LAYOUTXMLTOOLBOX_SYSTEM_DEFAULT";
		if (sMsg != null)
		{
			if (english)
				return LocalizedMessage.getEnglishMessage(sMsg);
			return LocalizedMessage.getSimpleMessage(sMsg);
		}
		return at;
	}

	/**
	 * Get list of possible AT enumerated values
	 * @param iType one of AUTHCONFTYPE_
	 * @return array with possible values
	 */
	public static String[] enumValues(int iType)
	{
		List lValues = new Vector();
		if (iType > AUTHCONFTYPE_GROUP)
			lValues.add("GROUP");
		if (iType > AUTHCONFTYPE_SYSTEM)
			lValues.add("SYSTEM");
		lValues.add("EP");

		ResultSet lres = null;
		Statement lst = null;
		try
		{
			lst = IMEnv.getDB().createStatement();
			lres = lst.executeQuery(
				"SELECT distinct " + LDIDDB + " from " + DBLayoutFactory.ldapConfTable + " order by "
					+ LDIDDB);
			while (lres.next())
				lValues.add(lres.getString(LDIDDB));
		}
		catch (Exception e)
		{
			Helper.DEBUG("IMTypeat.enumValues", Helper.throwable2String(e));
		}
		finally
		{
			try { lst.close(); } catch (Throwable ig) {}
		}

		return (String[])lValues.toArray(new String[lValues.size()]);
	}

	/**
	 * Returns the input html code in edit mode
	 * @param field name of the field
	 * @param value the value to display or default if new
	 * @param iType one of AUTHCONFTYPE_
	 * @return the generated html
	 */
	public static String inputAT(String field, String value, int iType)
	{
		boolean bJSReadJS = iType == AUTHCONFTYPE_USER;

		StringBuilder sRez = new StringBuilder();

		sRez.append(
			"<SELECT name=\"" 
			+ field + "_g\" id=\""
			+ field + "\"" + (bJSReadJS ? " onChange=\"changeGroup();\"" : "") + ">\n");

		String[] sEnum = enumValues(iType);
		for (int i = 0; i < sEnum.length; ++i)
		{
			sRez.append(
				"  <OPTION value=\"" 
				+ sEnum[i] + "\"" + ((value != null && value.equals(sEnum[i])) ? " SELECTED" : "")
				+ ">" + Helper.htmlEncode(displayAT(sEnum[i]), true) + "\n");
		}

		sRez.append("</SELECT>\n");

		if (bJSReadJS)
		{
			sRez.append("<SCRIPT language=\"JavaScript\">\n"
				+ "  var systemIsLdap=" + ("EP".equals(IMAdminToolbox.getSysAuthTarget()) == false) + ";\n"
				+ "  addLoadEvent(function(){ changeGroup('" + field + "'); }, 1);\n"
				+ "</SCRIPT>\n");
		}

		return sRez.toString();
	}

	/**
	 * To be defined to base type in derived class implementation<br/>
	 * @return one of AUTHCONFTYPE_
	 */
	protected abstract int getATConfigType();

	/**
	 * Fill all possible values
	 * @return AT possible values
	 */
	public String[] enumValues()
	{
		return enumValues(getATConfigType());
	}

	public String input(String field, String value, boolean bRights, IMSession session, Properties prop)
		throws IOException
	{
		return inputAT(field, value, getATConfigType());
	}

	public String convertInput(Properties prop)
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration en = prop.propertyNames(); en.hasMoreElements();)
			sb.append(prop.getProperty((String)en.nextElement()));
		return sb.toString();
	}

	public String convertNewValue(HttpServletRequest request, String field) throws IMException
	{
		return request.getParameter("qi_" + field + "_g");
	}

	public String displayField(String value, String typeName, Result lres, Properties linkProp, IMSession session)
	{
		if (value == null || value.length() == 0)
			value = ("USAT".equals(typeName)) ? "GROUP" : "SYSTEM";

		StringBuilder sDisplay = new StringBuilder(displayFieldText(value, typeName, lres, linkProp));
		if ("GROUP".equals(value) || "SYSTEM".equals(value))
		{
			try
			{
				String sUser = lres.getRowID();
				if ("SYSTEM".equals(value))
				{
					sDisplay.append(
						" (" 
						+ displayAT("USAT".equals(typeName) 
							? IMAdminToolbox.getAuthTarget(sUser) 
							: IMAdminToolbox.getGroupAuthTarget(sUser)) 
						+ ")");
				}
				else
				{
					List lAT = IMAdminToolbox.getAuthTargets(sUser);
					sDisplay.append(" (" + displayAT((String)lAT.get(1)));
					if (lAT.size() > 2)
						sDisplay.append(" (" + displayAT((String)lAT.get(2)) + ")");
					sDisplay.append(")");
				}
			}
			catch (SQLException se)
			{
				Helper.defaultCatch(se);
			}
			catch (IMException ime)
			{
				Helper.defaultCatch(ime);
			}
		}
		
		return sDisplay.toString();
	}

	public String displayFieldText(String value, String typeName, Result res, Properties linkProp)
	{
		if (value == null || value.length() == 0)
			value = ("USAT".equals(typeName)) ? "GROUP" : "SYSTEM";
		return displayAT(value);
	}
}
