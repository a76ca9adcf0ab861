/*
 * Manages installed plugins and which users may use them, all kept in files: plugins are found as
 * .plx files in the download plugins directory, and each user's access lives in that user's
 * settings.cfg as "plugin_<name>" keys. A global file, pluginsPerUser.cfg, marks which plugins are
 * granted per user; any plugin with a "# MaxUsers:" limit of 9998 or less is treated as per-user
 * as well. The editor and main forms write hidden plugin and user lists plus input names built by
 * toInputName, and the matching process methods read those same names back. Before saving, the
 * process methods count access across all users and reject changes that break a license limit.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;

import java.io.File;
import java.sql.SQLException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PluginToolbox {

	/**
	 * In-memory copy of pluginsPerUser.cfg, loaded once when the class loads;
	 * processMainPluginForm changes it and writes it back, and isPluginHandledSeparately reads it
	 * under the same class lock.
	 */
	static private IMProperties PLUGINPERUSER = new IMProperties();
	static {
		PLUGINPERUSER.recRead(IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg");
	}

	public static final File PLUGINSDIR = new File(
			IMEnvBase.getEnv("DOWNLOAD_HOME") + "/plugins");

	/**
	 * Returns the "# MaxUsers:" value from the plugin's .plx file, preferring the file for the
	 * current product. It returns -1 for no limit: when there is no such line, when the value is
	 * above 9998, or when reading fails. For example, "# MaxUsers: 5" gives substring(11) " 5",
	 * then 5. If neither file can be read, the tokenizer gets null and throws, and the catch logs
	 * and returns -1.
	 */
	public static long getLimitForPlugin(String plname) {
		String dv = DicomSrvToolbox.getProductTypePrefix();
		String rt = IMEnvBase.getEnv("DOWNLOAD_HOME");
		String plxname = rt + "/plugins/";

		String plx = Helper.readTextFile(plxname + plname + dv + ".plx");
		if (plx == null) {
			plx = Helper.readTextFile(plxname + plname + ".plx");
		}
		StringTokenizer lines;
		try {
			lines = new StringTokenizer(plx, "\n");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.startsWith("# MaxUsers:")) {
					long zh = Long.valueOf(line.substring(11).trim())
							.longValue();
					if (zh > 9998)
						return -1;
					return zh;
				}
			}
		} catch (Throwable t) {
			Helper.ERRORLOG("PluginToolbox.getLimitForPlugin",
					"Could not determine limit for plugin \"" + plname + "\": "
							+ Helper.toString(t));
			return -1;
		}
		return -1;
	}

	/**
	 * Lists the plugins the user can use, going by the user's settings.cfg. A null or empty user
	 * reads no settings, so only plugins without a limit are listed. Returns null when the plugins
	 * directory can't be listed.
	 */
	public static List<String> getPluginsFor(String user) {
		String[] pl = getAllPlugins();
		if (pl == null) {
			return null;
		}

		IMProperties props = new IMProperties();
		if (user != null && user.length() > 0) {
			String fname = IMEnvBase.getEnv("USERS_DATA") + "/" + user
					+ "/settings.cfg";
			props.recRead(fname);
		}
		List<String> lst = new ArrayList<String>();
		for (int i = 0; i < pl.length; i++) {
			String plname = pl[i];
			String hodnota = props.getProperty("plugin_" + plname);
			// If the key is present, a plugin that isn't handled per user counts as enabled even
			// when its value is "false".
			if (hodnota != null) {
				if ("true".equals(hodnota) || !isPluginHandledSeparately(plname)) {
					lst.add(plname);
				}
			} else {
				// With no key, only plugins without a license limit are granted by default.
				if (getLimitForPlugin(plname) < 0) {
					lst.add(plname);
				}
			}
		}

		return lst;
	}

	/**
	 * Saves new plugin settings for one user after checking every limited plugin. For such a
	 * plugin it counts this user from newProps and every other user through getPluginsFor, then
	 * fails only if the count is over the limit and this user is turning the plugin on. Example:
	 * limit 2, two other users with access, newProps turns it on, giving 3 > 2 and an exception.
	 * This user's own setting is counted only if the user appears in getAllUsers.
	 */
	public synchronized static void setPluginsFor(String user,
			Properties newProps) throws IMException {
		if (user == null || user.length() == 0) {
			throw new RuntimeException(LocalizedMessage
					.getSimpleMessage("EXCEPTION_PLUGIN_NO_USER"));
		}

		// The name becomes a directory segment under USERS_DATA, so path separators and "."/".."
		// are refused before any file is touched.
		if (!isUserDirName(user)) {
			throw new IMException("Invalid user name: " + user);
		}

		String fname = IMEnvBase.getEnv("USERS_DATA") + "/" + user
				+ "/settings.cfg";
		IMProperties props = new IMProperties();
		props.recRead(fname);

		String[] pl = getAllPlugins();
		List<String> userList = null;
		for (int i = 0; pl != null && i < pl.length; i++) {
			String plname = pl[i];
			long maxPocet = getLimitForPlugin(plname);
			if (maxPocet > -1) {
				if (userList == null) {
					userList = getAllUsers();
				}
				long zmer = 0;
				for (int j = 0; j < userList.size(); j++) {
					String uname = userList.get(j);
					if (uname.equals(user)) {
						if ("true".equals((String) newProps.get("plugin_"
								+ plname))) {
							zmer++;
						}
					} else {
						List<String> pls = getPluginsFor(uname);
						if (pls.contains(plname)) {
							zmer++;
						}
					}
				}

				if (zmer > maxPocet) {
					if ("true".equals((String) newProps.get("plugin_" + plname))) {
						throw new IMException(LocalizedMessage
								.getCompoundMessage("EXCEPTION_LICENSE_LIMIT",
										new Format[] { null, null },
										new Object[] {
												Long.valueOf(maxPocet),
												plname}, true));
					}
				}
			}
		}

		// newProps is merged over the existing file contents, so keys it does not mention keep
		// their old values.
		props.putAll(newProps);
		props.recWrite(fname);
	}

	/**
	 * Builds the sorted list of plugin names from the .plx files in two passes. The first pass
	 * drops files carrying another product's prefix, strips the current product's prefix, and
	 * records the root of each name that has a locale postfix. The second pass keeps only the
	 * variant matching the current locale for each such root, counting the bare root as "_en_US".
	 * For example, with files Foo and Foo+P, where P is the current postfix, Foo is removed and
	 * Foo+P stays. Returns null if the directory can't be listed.
	 */
	public static String[] getAllPlugins() {
		String productTypePrefix = DicomSrvToolbox.getProductTypePrefix();
		String actualLocalePostfix = LocalizedMessage
				.getActualLocaleAsNamePostfix();
		String[] files = PLUGINSDIR
				.list(new FilterNames(".plx", 2));
		if (files == null)
			return null;

		ArrayList<String> localesList = new ArrayList<String>();
		Set<String> pluginsList = new HashSet<String>();
		for (String file : files) {
			String str = file.substring(0, file.length() - 4);

			for (Object obj : DicomSrvToolbox.PRODUCT_TYPE_PREFIXES.values()) {
				String pref = obj.toString();
				if ("".equals(pref))
					continue;
				// Only the first matching non-empty prefix is considered, because of the break.
				if (str.endsWith(pref)) {
					if (!pref.equals(productTypePrefix)) {
						str = null;
					} else {
						str = str.substring(0, str.length() - pref.length());
					}
					break;
				}
			}

			if (str == null)
				continue;

			pluginsList.add(str);
			String locale = LocalizedMessage.getLocalePostfix(str);
			if (locale != null) {
				Helper.DEBUG("locale found:" + locale);
				localesList.add(str.substring(0, str.length() - locale.length()));
				Helper.DEBUG("added to family:"
						+ str.substring(0, str.length() - locale.length()));
			}
		}

		for (String file : files) {
			String str = file.substring(0, file.length() - 4);
			// A file of the current product is matched without its prefix, as in the first pass.
			if (productTypePrefix.length() > 0 && str.endsWith(productTypePrefix))
				str = str.substring(0, str.length() - productTypePrefix.length());
			for (int locc = 0; locc < localesList.size(); locc++) {
				if (str.startsWith(localesList.get(locc))) {
					String locale = LocalizedMessage.getLocalePostfix(str);
					if (locale == null
							&& str.equals(localesList.get(locc))) {
						locale = "_en_US";
					}
					// A name that starts with a root but has no locale postfix of its own is a
					// different plugin and stays.
					if (locale == null
							|| locale.equals(actualLocalePostfix))
						continue;
					Helper.DEBUG("removed from list:" + str);
					pluginsList.remove(str);
				}
			}
		}

		return Helper.sortCaseInSensitive(pluginsList.toArray(new String[pluginsList.size()]));
	}

	public static String getEditorForm(IMSession isess, String regID,
			boolean lightForm) throws SQLException {
		return getEditorForm(isess, regID, lightForm, false);
	}

	/**
	 * Renders the HTML table for granting plugins to users: one row for regID alone, or one row
	 * per user with a name column when regID is null. Plugins handled per user get checkboxes,
	 * checked when getPluginsFor grants them and vse_zakazano is false. Other plugins show a fixed
	 * check image and, when granted, a hidden "true" input so processEditorForm keeps them on. The
	 * light form lists only per-user plugins and adds select-all/none links and buttons.
	 */
	public static String getEditorForm(IMSession isess, String regID,
			boolean lightForm, boolean vse_zakazano) throws SQLException {
		StringBuffer sb = new StringBuffer();
		String[] pl = getAllPlugins();
		if (pl != null && pl.length != 0) {

			if (lightForm) {
				List<String> ok = new ArrayList<String>();
				for (int i = 0; i < pl.length; i++) {
					if (isPluginHandledSeparately(pl[i])) ok.add(pl[i]);
				}
				if (ok.size() == 0) {
					sb.append(LocalizedMessage.getSimpleMessage(
							"IMADMIN_DICOMSRV_PLUGINS_CONFIGURABLE_NOT_FOUND")
							+ "\n");
					sb.append(JSHelper.getJsInputLocalizedButton(isess,
							"BUTTON_BACK", "", ""));
					return sb.toString();
				}
				pl = ok.toArray(new String[0]);
			}

			String cl = "";
			if (lightForm) {
				cl = " class=BgMedLight";
			}

			if (lightForm) {
				sb.append("<table cellpadding=2><tr" + cl + ">\n");
			} else {
				sb
						.append("<table cellpadding=0 cellspacing=0 border=1><tr"
								+ cl + ">\n");
			}

			if (regID == null) {
				sb
						.append("<td>"
								+ LocalizedMessage
										.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_USER")
								+ "</td>\n");
			}
			// The hidden plugin and user lists tell processEditorForm which keys to reset, because
			// unchecked boxes are not posted.
			String seznamPluginu = Helper.encodeList(pl);
			sb
					.append("<input type=hidden name=\"fEditedPlugins\" value=\""
							+ seznamPluginu + "\" >\n");
			for (int i = 0; i < pl.length; i++) {
				String plname = pl[i];
				sb.append("<td>&nbsp;" + plname + "&nbsp;\n");
				// This check reloads every user's settings, and it also creates or removes the
				// license warning message as a side effect of rendering.
				if (isPluginExceedLimits(plname, getPluginConfig())) {
					sb
							.append("<span class=FontError>LICENSED&nbsp;FOR&nbsp;ONLY&nbsp;"
									+ getLimitForPlugin(plname) + "&nbsp;USERS</span>");
				}
				sb.append("</td>");
			}

			List<String> users = null;
			if (regID != null) {
				users = new ArrayList<String>();
				users.add(regID);
			} else {
				users = FolderToolbox.getAllUsers();
			}
			String seznamUzivatelu = Helper.encodeList(users.toArray(new String[0]));
			sb
					.append("<input type=hidden name=\"fEditedPluginUsers\" value=\""
							+ seznamUzivatelu + "\" >\n");

			if (lightForm) {
				boolean je_vyjimka = false;
				sb.append("</tr>\n<tr" + cl + ">\n");
				if (regID == null) {
					sb.append("<td>&nbsp;</td>\n");
				}
				for (int i = 0; i < pl.length; i++) {
					String plname = pl[i];
					je_vyjimka = isPluginHandledSeparately(plname);
					if (!je_vyjimka) {
						sb.append("<td>&nbsp;</td>\n");
					} else {
						// The same "X" plus encoded plugin name that ends every input name
						// toInputName builds for this plugin.
						String telg = "X" + Helper.encodeByRty(plname);
						sb
						.append("<td class=BgContrast>"
								+ "<a href=\"JavaScript:SelectUsers(true, '"
								+ telg
								+ "')\">"
								+ "<script language=\"JavaScript\">getImage(\"/cases/art/selectAll.gif\", \"67\", \"19\", \" alt=\\\"Select All\\\"\");</script></a>\n"
								+ "<a href=\"JavaScript:SelectUsers(false, '"
								+ telg
								+ "')\">"
								+ "<script language=\"JavaScript\">getImage(\"/cases/art/selectNone.gif\", \"46\", \"19\", \" alt=\\\"Deselect All\\\"\");</script></a>\n");
					}
				}
			}

			for (int i = 0; i < users.size(); i++) {
				String uname = users.get(i);

				sb.append("</tr>\n<tr" + cl + ">\n");
				if (regID == null) {
					sb.append("<td>" + uname + "</td>\n");
				}
				for (int j = 0; j < pl.length; j++) {
					String plname = pl[j];
					boolean je_vyjimka = isPluginHandledSeparately(plname);

					if (je_vyjimka) {
						sb
								.append("<td align=\"center\"><input type=checkbox name=\""
										+ toInputName(uname, plname)
										+ "\" "
										+ "value=\"true\""
										+ ((!vse_zakazano && getPluginsFor(uname)
												.contains(plname)) ? " checked=\"true\""
												: "")
										+ "></td>");
					} else {
						sb
								.append("<td align=\"center\"><IMG SRC=\"/imadmin/art/check.gif\" border=0></td>\n");

						if (!vse_zakazano && getPluginsFor(uname).contains(plname)) {
							sb.append("<input type=hidden name=\""
									+ toInputName(uname, plname)
									+ "\" value=\"true\">\n");
						}
					}
				}
			}
			if (lightForm) {
				sb
						.append("</tr><tr" + cl + "><td colspan=" + (pl.length + 1)
								+ " align=right>"
								+ JSHelper.getJsInputLocalizedButton(isess,
										"BUTTON_CHANGE", "p_plugins",
										"change") + "&nbsp;"
								+ "<a href=\"/imadmin/dicomsrv.jsp\">"
								+ JSHelper.getJsLocalizedButton("BUTTON_CANCEL",
										"BUTTON_NULL", false) + "</a></td>\n");
			}
			sb.append("</tr></table>\n");
		}
		return sb.toString();
	}

	public static void processEditorForm(IMRequest req)
			throws IMException, SQLException {
		processEditorForm(req, false);
	}

	/**
	 * Applies a posted editor form to every listed user in memory, logs what changed, and writes
	 * the settings files only after checkPluginLimits passes for the whole set. If a limit is
	 * exceeded, that exception leaves every file untouched. Returns quietly when either hidden
	 * list is missing.
	 */
	public static void processEditorForm(IMRequest req, boolean lightForm)
			throws IMException, SQLException {
		List<String> users = Helper.decomposeEncodedList(req.getVal("fEditedPluginUsers"));
		List<String> seznamGP = Helper.decomposeEncodedList(req.getVal("fEditedPlugins"));
		if (users == null || seznamGP == null) return;

		IMSession isess = IMSession.getSession();

		Map<String, IMProperties> konfigurace = getPluginConfig();

		for (int ui=0; ui<users.size(); ui++) {
			String uname = users.get(ui);
			
			// In the light form the target comes from "qn_ID" instead of the posted list.
			String targetRegID = uname;
			if (lightForm) {
				targetRegID = req.getVal("qn_ID");
			}
			if (!isUserDirName(targetRegID)) {
				throw new IMException("Invalid user name: " + targetRegID);
			}
			String rights = IMAdminToolbox.getRightsForUser(targetRegID);
			OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.ADMIN, "userMODIFY");
			logEntry.setField(OperLogEntry.FIELD.USER, isess.regID);
			logEntry.setField(OperLogEntry.FIELD.USER_GROUP_OR_USER, "USER");
			logEntry.setField(OperLogEntry.FIELD.USER_MODIFIED_USER, targetRegID);
			logEntry.setField(OperLogEntry.FIELD.USER_CURRENT_RIGHTS, rights);
			logEntry.setField(OperLogEntry.FIELD.USER_MODIFIED, "PLUGIN");
			
			String group = IMAdminToolbox.getUserGroup(targetRegID);
			if (group != null) {
				logEntry.setField(OperLogEntry.FIELD.USER_CURRENT_GROUP, group);
			}
			// A user with no auth targets makes get(0) throw; that is logged and the entry is
			// still written.
			try {
            List<String> authTargets = IMAdminToolbox.getAuthTargets(targetRegID);
            logEntry.setField(OperLogEntry.FIELD.USER_CURRENT_AUTH_AGENT, authTargets.get(0));				
			} catch (Exception ex) {
				Helper.ERRORLOG(Helper.throwable2String(ex));
			}
			

			IMProperties props = konfigurace.get(targetRegID);
			if (props == null) {
				props = new IMProperties();
				konfigurace.put(targetRegID, props);
			}

			// Snapshot of the previous values, compared below to build the change message.
			IMProperties altProps = new IMProperties();
			altProps.putAll(props);

			// Every edited plugin is reset to "false" first, because only checked boxes and hidden
			// "true" inputs arrive in the request.
			for (int gi = 0; gi < seznamGP.size(); gi++) {
				String gpname = seznamGP.get(gi);
				props.setProperty("plugin_" + gpname, "false");
			}
			// The prefix uses the name from the posted list, which the form used in its input
			// names; the light-form replacement is done only afterwards.
			for (Enumeration<?> e = req.getPropsWithPrefix("fPlugin" + Helper.encodeByRty(users.get(ui))
					+ "X").keys(); e.hasMoreElements();) {
				String gpn = (String) e.nextElement();
				String[] u_gp = fromInputName(gpn);
				props.setProperty("plugin_" + u_gp[1], "true");
			}

			// Replaces the listed name with the target so the write loop below saves the file of
			// the user actually edited.
			if (lightForm)
				users.set(ui, targetRegID);
			
			int nbOfChanges = 0;
			String message = "";
			for (int gi = 0; gi < seznamGP.size(); gi++) {
				String gpn = seznamGP.get(gi);
				String before = altProps.getProperty("plugin_" + gpn, "false");
				String after = props.getProperty("plugin_" + gpn, "false");
				if (!before.equals(after)) {
	            message = message + "The plugin " + gpn + " was set to " + after + ". ";
					nbOfChanges += 1;
				}
			}
			if (nbOfChanges != 0) {
	         logEntry.setField(OperLogEntry.FIELD.MESSAGE, message);
	         logEntry.log("PluginToolbox", 0, 6);
			}
		}

		// Checked across all users in one map, so a change is judged together with everyone else's
		// current access.
		checkPluginLimits(konfigurace);

		for (int i = 0; i < users.size(); i++) {
			String uname = users.get(i);
			IMProperties props = konfigurace.get(uname);
			String fname = IMEnvBase.getEnv("USERS_DATA") + "/" + uname
					+ "/settings.cfg";
			props.recWrite(fname);
			DotcomToolbox.proliferateFile(IMEnvBase.getEnv("USERS_DATA") + "/"
					+ uname + "/settings.cfg");
		}
	}

	/**
	 * Builds an HTML description of a plugin from the header lines of its .plx file. The .plv
	 * version file and the .plx are each looked up in this order: locale plus product, product,
	 * locale, then bare name. Without a .plx it returns a bold error message. The version line is
	 * shown only when a .plv exists, and its text comes from that file rather than from the .plx
	 * line.
	 */
	public static String getInfo(String plname) {
		StringBuffer sb = new StringBuffer("");
		String ldv = DicomSrvToolbox.getProductTypePrefix();
		String lang = LocalizedMessage.getActualLocaleAsNamePostfix();
		String rt = IMEnvBase.getEnv("DOWNLOAD_HOME");
		String plvname = rt + "/plugins/";
		String plv = Helper.readTextFile(plvname + plname + lang + ldv + ".plv");
		if (plv == null) {
			plv = Helper.readTextFile(plvname + plname + ldv + ".plv");
			if (plv == null) {
				plv = Helper.readTextFile(plvname + plname + lang + ".plv");
				if (plv == null) {
					plv = Helper.readTextFile(plvname + plname + ".plv");
				}
			}
		}

		String plxname = rt + "/plugins/";
		String plx = Helper.readTextFile(plxname + plname + lang + ldv + ".plx");
		if (plx == null) {
			plx = Helper.readTextFile(plxname + plname + ldv + ".plx");
			if (plx == null) {
				plx = Helper.readTextFile(plxname + plname + lang + ".plx");
				if (plx == null) {
					plx = Helper.readTextFile(plxname + plname + ".plx");
				}
			}
		}

		if (plx == null) {
			return "<B>"
					+ LocalizedMessage.getCompoundMessage(
							"EXCEPTION_PLUGIN_PLX_FILE",
							new Format[] { null }, new Object[] { plname },
							true) + "</b>";
		}

		StringTokenizer lines = new StringTokenizer(plx, "\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			// "# PluginHash:" is never shown, and header lines that aren't known are also skipped.
			if (line.startsWith("#") && !line.startsWith("# PluginHash:")) {
				if (line.startsWith("# PluginVersion: ") && plv != null) {
					sb.append(LocalizedMessage
							.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_VERSION")
							+ " " + plv.trim() + "<br>\n");
				} else if (line.startsWith("# PluginName: ")) {
					sb.append(LocalizedMessage
							.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_NAME")
							+ " "
							+ line.replace("# PluginName: ", "")
							+ "<br>\n");
				} else if (line.startsWith("# PluginShortName: ")) {
					sb
							.append(LocalizedMessage
									.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_SHORT_NAME")
									+ " "
									+ line.replace("# PluginShortName: ", "")
									+ "<br>\n");
					sb
							.append(LocalizedMessage
									.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_ID")
									+ ": " + plname + "<br>\n");
				} else if (line.startsWith("# PluginVendor: ")) {
					sb.append(LocalizedMessage
							.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_VENDOR")
							+ " "
							+ line.replace("# PluginVendor: ", "")
							+ "<br>\n");
				} else if (line.startsWith("# Installer: ")) {
					sb.append(LocalizedMessage
							.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_INSTALLER")
							+ " "
							+ line.replace("# Installer: ", "")
							+ "<br>\n");
				} else if (line.startsWith("# MaxUsers: ")) {
					sb.append(LocalizedMessage
							.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_MAX_USERS")
							+ " "
							+ line.replace("# MaxUsers: ", "")
							+ "<br>\n");
				} else if (line.startsWith("# IPAddress: ")) {
					sb
							.append(LocalizedMessage
									.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_IPADRESS")
									+ " "
									+ line.replace("# IPAddress: ", "")
									+ "<br>\n");
				}
			}
		}

		String jo;
		if (isPluginHandledSeparately(plname)) {
			jo = LocalizedMessage.getSimpleMessage("termYES");
		} else {
			jo = LocalizedMessage.getSimpleMessage("termNO");
		}
		sb.append(LocalizedMessage
				.getSimpleMessage("IMADMIN_SRVINFO_PLUGIN_PERUSER_CONFIGURED")
				+ " " + jo);
		return sb.toString();
	}

	/**
	 * Lays out getInfo blocks in a grid of four columns. For example, 9 plugins give (9-1)/4+1 = 3
	 * rows, and the last row has one entry and three blank cells.
	 */
	public static String getPluginsInfoTable() {
		StringBuffer sb = new StringBuffer("&nbsp;<h3>"
				+ LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_PLUGINS_INFO")
				+ "</h3>");

		String[] pl = getAllPlugins();
		if (pl == null || pl.length == 0) {
			sb.append(LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_NO_PLUGINS"));
			return sb.toString();
		}

		int cols = 4;
		int n = (pl.length - 1) / cols + 1;
		sb.append("<table cellpadding=2 class=BgMedLight>\n");
		for (int i = 0; i < n; i++) {
			sb.append("<tr>\n");
			for (int j = 0; j < cols; j++) {
				sb.append("<td>\n");
				if ((i * cols + j) >= pl.length) {
					sb.append("&nbsp;\n");
				} else {
					sb.append(getInfo(pl[i * cols + j]));
				}
				sb.append("</td>\n");
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>");
		return sb.toString();
	}

	private static boolean isUserDirName(String uname) {
		return uname != null && uname.length() > 0
				&& uname.indexOf('/') < 0 && uname.indexOf('\\') < 0
				&& uname.indexOf('\0') < 0
				&& !".".equals(uname) && !"..".equals(uname);
	}

	private static String toInputName(String user, String plname) {
		return "fPlugin" + Helper.encodeByRty(user) + "X"
		+ Helper.encodeByRty(plname);
	}

	/**
	 * Reverses toInputName into {user, plugin}, splitting at the first "X" after the "fPlugin"
	 * prefix. This only holds while encoded names contain no "X". Returns null when the prefix or
	 * separator is missing or decoding throws NumberFormatException. An empty user segment, as the
	 * main form produces, decodes from "".
	 */
	private static String[] fromInputName(String inputName) {
		String[] ans = null;
		String PRE = "fPlugin";
		if (inputName.startsWith(PRE)) {
			int ix = inputName.indexOf("X");
			if (ix > 0) {
				ans = new String[2];
				try {
					ans[0] = Helper.decodeByRty(inputName.substring(PRE.length(),
							ix));
					ans[1] = Helper.decodeByRty(inputName.substring(ix + 1));
				} catch (NumberFormatException e) {
					ans = null;
				}
			}
		}
		return ans;
	}

	public static void checkPluginLimits() throws IMException {
		checkPluginLimits(getPluginConfig());
	}

	/**
	 * Counts users in the given map whose "plugin_<name>" is exactly "true", unlike getPluginsFor,
	 * which can grant without the key. If the count is above the limit, it posts a message under
	 * "PluginLicenseProblem-<name>" and returns true. Otherwise, including for unlimited plugins,
	 * it deletes that message and returns false.
	 */
	public static boolean isPluginExceedLimits(String plname,
			Map<String, IMProperties> konfigurace) {
		List<String> txt;
		long maxPocet = getLimitForPlugin(plname);
		String key = "PluginLicenseProblem-" + plname;
		
		if (maxPocet > -1) {
			long zmer = 0;
			Iterator<String> path = konfigurace.keySet().iterator();
			while (path.hasNext()) {
				String utxt = path.next();
				IMProperties props = konfigurace.get(utxt);
				boolean aktiv = "true".equals(props.getProperty("plugin_" + plname));
				if (aktiv) zmer++;
			}
		   if (zmer > maxPocet) {
				txt = new ArrayList<String>();
				txt.add(
						"<center>The plugin: "+  plname+" is licensed for " + 
						maxPocet + " users, but " + zmer + " users have access to it</center>");
				try {
					IMMessage.createMessageByRight(key, txt, "A", 10000000L, 1440L, false);
				} catch (SQLException e) {
					Helper.ERRORLOG("SQL EXCEPTION:"+Helper.throwable2String(e));
				}
		    	return true;
			}
		 }
		IMMessage.delete(key);
		return false;
	}
	
	/**
	 * Throws for the first plugin over its limit; plugins checked before it have already had their
	 * warning messages removed.
	 */
	private static void checkPluginLimits(Map<String, IMProperties> konfigurace) throws IMException {
		String[] pl = getAllPlugins();
		for (int i = 0; pl != null && i < pl.length; i++) {
			String plname = pl[i];
			if (isPluginExceedLimits(plname, konfigurace)) {
				throw new IMGeneralException(LocalizedMessage.getCompoundMessage(
						"EXCEPTION_LICENSE_EXCEEDED", new Format[] { null },
						new Object[] { plname }, true),
						"imadmin/dicomsrv.jsp",
						LocalizedMessage
								.getSimpleMessage("EXCEPTION_LICENSE_EXCEEDED_TITLE"),
						null);
			}
		}
	}

	/**
	 * Reads every user's settings.cfg fresh on each call; nothing is cached, so callers in loops
	 * reread all files each time.
	 */
	public static Map<String, IMProperties> getPluginConfig() {
		Map<String, IMProperties> map = new HashMap<String, IMProperties>();
		List<String> uziv = getAllUsers();
		for (int i = 0; i < uziv.size(); i++) {
			String uname = (String) uziv.get(i);
			IMProperties props = new IMProperties();
			String fname = IMEnvBase.getEnv("USERS_DATA") + "/" + uname
					+ "/settings.cfg";
			props.recRead(fname);
			map.put(uname, props);
		}
		return map;
	}

	/**
	 * Falls back to scanning USERS_DATA when the user folder lookup throws SQLException, keeping
	 * directories that contain settings.cfg and whose names don't start with "@".
	 */
	public static List<String> getAllUsers() {
		List<String> uziv = null;
		try {
			uziv = FolderToolbox.getAllUsers();
		} catch (SQLException e) {
			uziv = new ArrayList<String>();
			File foldr = new File(IMEnvBase.getEnv("USERS_DATA"));
			String[] adrs = foldr.list();
			for (int i = 0; i < adrs.length; i++) {
				File foo = new File(IMEnvBase.getEnv("USERS_DATA") + "/"
						+ adrs[i] + "/settings.cfg");
				if (foo.exists() && !adrs[i].startsWith("@")) {
					uziv.add(adrs[i]);
				}
			}
		}
		return uziv;
	}

	/**
	 * Renders the single-row form that chooses which plugins are configured per user. Limited
	 * plugins are always per user, so they show a check image and a hidden "true" input. The
	 * others get a checkbox reflecting pluginsPerUser.cfg. With no plugins it returns only a
	 * heading, and the table started above is dropped.
	 */
	public static String getMainPluginForm(IMSession isess, boolean lightForm) {
		StringBuffer sb = new StringBuffer();

		String cl = "";
		if (lightForm) {
			cl = " class=BgMedLight";
		}

		if (lightForm) {
			sb.append("&nbsp;<H3>" 
					+ LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_CONFIGURATION")
					+ "</H3><FORM METHOD=POST>\n");
	 	}
		if (lightForm) {
			sb.append("<table cellpadding=2><tr" + cl + ">\n");
		} else {
			sb.append("<table cellpadding=0 cellspacing=0 border=1><tr" + cl + ">\n");
		}
		sb.append("<td>&nbsp;</td>\n");

		String[] pl = getAllPlugins();
		if (pl == null || pl.length==0) {
			return "&nbsp;<H3>" 
					+ LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_CONFIGURATION")  
					+ " (" + LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_PLUGINS_CONFIGURATION_NOT_FOUND") + ") </H3>";
		}
		String seznamPluginu = Helper.encodeList(pl);
		sb.append("<input type=hidden name=\"fEditedPlugins\" value=\"" + seznamPluginu 
				+ "\" >\n");
		for (int i = 0; i < pl.length; i++) {
			String plname = pl[i];
			sb.append("<td>" + plname + "</td>\n");
		}

		// An empty user gives names starting "fPluginX", the prefix processMainPluginForm looks
		// for.
		String uname = "";
		sb.append("</tr>\n<tr" + cl + ">\n");
		sb.append("<td>" 
				+ LocalizedMessage.getSimpleMessage("IMADMIN_DICOMSRV_ACCESS_CONFIGURABLE_PER_USER")
				+ ":</td>\n");
		for (int j = 0; j < pl.length; j++) {
			String plname = pl[j];
			sb.append("<td>");
			if (isPluginExceedLimits(plname, getPluginConfig())) {
				sb.append("<IMG SRC=\"/cases/art/warning.gif\" border=0>&nbsp;\n");
			}
			if (getLimitForPlugin(plname) > -1) {
				sb.append("<IMG SRC=\"/imadmin/art/check.gif\" border=0></td>\n");
				sb.append("<input type=hidden name=\"" + toInputName(uname, plname) 
						+ "\" value=\"true\">\n");
			} else {
				sb.append("<input type=checkbox name=\"" + toInputName(uname, plname) 
						+ "\" "
						+ "value=\"true\""
						+ (isPluginHandledSeparately(plname) ? " checked=\"true\"" : "") 
						+ "></td>");
			}
		}
		if (lightForm) {
			sb.append("</tr><tr" + cl + "><td colspan=" + (pl.length + 1) + " align=right>" 
					+ "<a href=\"/imadmin/editplugins.jsp\" alt=\"Edit per user access rights for configurable plugins\">"
					+ JSHelper.getJsLocalizedButton("BUTTON_CONFIGURE", "BUTTON_NULL",
							false) + "</a>&nbsp;" 
					+ JSHelper.getJsInputLocalizedButton(isess,
							"BUTTON_CHANGE", "p_main_plugins", "change") + "&nbsp;"
					+ "</td>\n");
		}
		sb.append("</tr></table>\n");
		if (lightForm) {
			sb.append("</form>\n");
	 	}
		return sb.toString();
	}


	/**
	 * Resets every listed plugin to "false" in the shared flags, sets the posted ones to "true",
	 * then writes and copies the file. The class lock keeps isPluginHandledSeparately from reading
	 * between the reset and the updates.
	 */
	public synchronized static void processMainPluginForm(IMRequest req) {
		List<String> seznamGP = Helper.decomposeEncodedList(req.getVal("fEditedPlugins"));
		
		for (int gi=0; gi<seznamGP.size(); gi++) {
			String gpname = seznamGP.get(gi);
			PLUGINPERUSER.setProperty(gpname, "false");
		}	

		for (Enumeration<?> e = req.getPropsWithPrefix("fPluginX").keys() ; e.hasMoreElements() ;) {
		  	String gpn = (String) e.nextElement();
		  	String[] u_gp = fromInputName(gpn);
		  	PLUGINPERUSER.setProperty(u_gp[1], "true");
	   }
	   
		PLUGINPERUSER.recWrite(IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg");
		DotcomToolbox.proliferateFile(IMEnvBase.getEnv("CONF") + "/pluginsPerUser.cfg");
	}

	/**
	 * Returns the product-specific file name when that file exists under PLUGINSDIR, otherwise the
	 * plain name.
	 */
	public static String getPluginFileName(String pluginName, String ext) {
		String productTypeStr = DicomSrvToolbox.getProductTypePrefix();
		if ((new File(PLUGINSDIR, pluginName + productTypeStr + ext)).exists()) {
			return pluginName + productTypeStr + ext;
		}
		return pluginName + ext;
	}

	/**
	 * A license limit makes a plugin per-user regardless of the global flag, so the main form
	 * can't turn such plugins off.
	 */
	public synchronized static boolean isPluginHandledSeparately(String plname) {
		if (PluginToolbox.getLimitForPlugin(plname) > -1) {
			return true;
		}
		return PLUGINPERUSER.getProperty(plname, "false").equals("true");
	}
	
}
