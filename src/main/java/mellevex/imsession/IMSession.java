package mellevex.imsession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.util.Helper;

/** One page request of a signed-in user. */
public class IMSession
{
	private static final ThreadLocal<IMSession> s_current = new ThreadLocal<IMSession>();

	public HttpServletRequest request;
	public HttpServletResponse response;
	public JspWriter out;
	public IMRequest imRequest;
	public String regID = "";
	public String regRights = "";
	public TabBean tabbean = new TabBean();
	public String _sid;

	public IMSession(String sid)
	{
		_sid = sid;
	}

	/** The session whose request this thread serves (set when its IMRequest is made). */
	public static IMSession getSession()
	{
		return s_current.get();
	}

	public static void setSession(IMSession session)
	{
		s_current.set(session);
	}

	/** Signs the session in as the user and takes the user's rights from ACCESSTBL. */
	public void setRegID(String sRegID)
	{
		regID = sRegID;
		regRights = "";
		try
		{
			PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
			st.setString(1, sRegID);
			ResultSet rs = st.executeQuery();
			if (rs.next() && rs.getString(1) != null)
				regRights = rs.getString(1);
			st.close();
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("IMSession.setRegID", Helper.throwable2String(e));
		}
	}

	/** Built-in users (setting STATIC_USERS) are not kept in the user table nor in LDAP. */
	public static boolean isStatic(String sUserID)
	{
		String s = IMEnvBase.getEnv("STATIC_USERS");
		return s != null && Arrays.asList(s.split(",")).contains(sUserID);
	}

	public String getProfileUser()
	{
		return regID;
	}

	public String getClientID()
	{
		return _sid;
	}

	public boolean hasRight(String sRight)
	{
		return regRights.indexOf(sRight) > -1;
	}

	/** True for the text-mode browser, which gets plain links instead of script buttons. */
	public boolean isLynx()
	{
		String agent = request == null ? null : request.getHeader("User-Agent");
		return agent != null && agent.toLowerCase().contains("lynx");
	}

	/** A registered viewer (right V) sees the cached studies of its own client. */
	public boolean isRegisteredViewer()
	{
		return hasRight("V");
	}

	public void setNonCacheable()
	{
		if (response == null)
			return;
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}
}
