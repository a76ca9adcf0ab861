/*
 * Renders and decodes a select field of group names, followed by a script block that exposes each
 * group's rights and whether it authenticates through LDAP. Three static lists hold the id, the
 * rights and the LDAP flag of each group at the same index. fillGroups fills all three together,
 * at class load and on each enumValues call, and input writes the options and the script array
 * entries in that shared order.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Displays/handles field of list of MelleVex groups.
 */
public class IMTypegr extends IMTypeEnum {
	/**
	 * GROUPS, RIGHTS and ISLDAP are parallel: index i of each describes the same group.
	 */
	private static List<String>  GROUPS = new Vector();
	private static List<String>  RIGHTS = new Vector();
	private static List<Boolean> ISLDAP = new Vector();   // is group in LDAP

	static { fillGroups(); }

	public static void fillGroups() {
		List<String>  sGroups = new Vector();
		List<String>  sRights = new Vector();
		List<Boolean> sILdaps = new Vector();
		PreparedStatement lSt = null;

		try {
			boolean sysLdap = !"EP".equals(IMAdminToolbox.getSysAuthTarget());
			String sQuery = "SELECT ID,RIGHTS,GRPAUTHTARGET FROM " + IMEnvBase.getEnv("GROUPSTBL")+" order by upper(ID)";

			lSt = IMEnv.getDB().prepareStatement(sQuery);
			ResultSet lRs = lSt.executeQuery();
			while( lRs.next() ) {
				sGroups.add(lRs.getString("ID"));
				sRights.add(lRs.getString("RIGHTS"));

				// LDAP flag set
				String sAT = lRs.getString("GRPAUTHTARGET");
				// A group with no target, or with SYSTEM, inherits the system flag; otherwise it
				// counts as LDAP unless its target is EP.
				if (sAT == null || sAT.length()==0 || "SYSTEM".equals(sAT) )
					sILdaps.add(sysLdap);
				else
					sILdaps.add(!"EP".equals(sAT));
			}
			// The new lists replace the old ones only after the whole query succeeds; on an
			// exception the previous lists stay.
			GROUPS = sGroups; RIGHTS = sRights; ISLDAP = sILdaps;

		} catch (Exception e) {
			Helper.defaultCatch(e);
		} finally {
			try { lSt.close(); } catch (Throwable ig) {}
		}
	}

	public String input(String field, String value, boolean bInt, IMSession session, Properties prop)
		throws IOException
	{
		StringBuffer sbRez = new StringBuffer();

		sbRez.append("<SELECT name=\"" + field + "_g\" id=\"id_UGRP_sel\" onChange=\"changeGroup();\">\n");
		for (int i = 0; i < GROUPS.size(); i++) {
			String sValue = GROUPS.get(i);
			sbRez.append(
				"  <OPTION value=\"" 
				+ sValue + "\"" 
				+ ((value != null && value.equals(sValue)) ? " SELECTED" : "") 
				+ ">" + Helper.htmlEncode(sValue, true) + "\n");
		}
		sbRez.append("</SELECT>");
		
		// Add javascript
		sbRez.append("<script>\n");
		// Array index i matches the i-th option above, so script code can use the selected index
		// to read that group's rights and LDAP flag.
		sbRez.append("  var groupRights=new Array();\n");
		sbRez.append("  var isGroupLdap = new Array();\n");
		for (int i = 0; i < GROUPS.size(); i++)
		{
			sbRez.append(
				"  groupRights[" 
				+ i + "]=\"" + IMTypeur.applyForcedRights(RIGHTS.get(i)) + "\";\n");
			sbRez.append(
				"  isGroupLdap[" 
				+ i + "]=" + ISLDAP.get(i) + ";\n");
		}
		sbRez.append("</script>\n");
		
		return sbRez.toString();
	}

	public String convertInput(Properties prop)
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration en = prop.propertyNames(); en.hasMoreElements();)
			sb.append(prop.getProperty((String)en.nextElement()));
		return sb.toString();
	}

	public String[] enumValues()
	{
		// Reloads from the database on each call, so the returned names follow the current groups
		// table.
		fillGroups();
		return GROUPS.toArray(new String[GROUPS.size()]);
	}

	public String convertNewValue(HttpServletRequest request, String field) throws IMException 
	{
		// Reads the parameter qi_<field>_g, which ends in the same _g suffix as the select name.
		return request.getParameter("qi_" + field + "_g");
	}
}
