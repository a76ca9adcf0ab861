package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class LdapToolbox {

  /**
   * Parses ldapsearch output into attribute/value pairs. A line starting with a space continues
   * the previous line without that space, so folded values are joined before they are parsed. A
   * repeated attribute keeps only its last value.
   */
  public static Properties parseSearchResult(String searchResult) {
    Properties ldapResult = new Properties();
    StringTokenizer allLines = new StringTokenizer(searchResult, "\n");
    String curLine = "";
    String newLine;

    while(allLines.hasMoreTokens()) {
      newLine = allLines.nextToken();
      if(newLine.startsWith(" ")) {
        curLine += newLine.substring(1);
      } else {
        // The first pass hands over the initial empty line, which parseLine ignores.
        parseLine(curLine, ldapResult);
        curLine = newLine;
      }
    }
    // The last line is only held in curLine by the loop, so it has to be parsed here.
    parseLine(curLine, ldapResult);
    
    return ldapResult;
  }
  
  private static void parseLine(String line, Properties prop) {
    if(line==null || line.length()==0 || line.startsWith("#")) 
      return;
    // Splits at the first colon, so values may contain colons. For a base64 line written as
    // "attr:: x", the stored value keeps a leading ':'.
    int colon = line.indexOf(":");
    if(colon<0) {
      return;
    }
    prop.setProperty(line.substring(0, colon).trim(), line.substring(colon+1).trim());
  }
  
  /**
   * Verifies a password against LDAP.<br>
   * This performs a search against the m_searchBase specified in the LDAP 
   * configuration with the uid filter. If the 
   * search finds a match, the matching dn is used for an ldapwhoami to 
   * verify the password.
   * @param ldapId LDAP configuration to be used.
   * @param uid uid to be verified.
   * @param password Password to be verified.
   * @return true if a match for the uid could be found in LDAP and the
   *          password is correct.
   * @throws SQLException
   * @throws IMException
   */
  public static boolean verifyPW(String ldapId, String uid, String password) 
      throws SQLException, IMException {
    LDAPConfig config = new LDAPConfig(ldapId);
    Properties props = getUserInfo(config, uid, 
        new String[] { "dn" });
    // The dn is empty or missing when the search matched nothing, because no dn line was parsed.
    String dn = props.getProperty("dn");

    if(dn==null || dn.length()==0) {
      Helper.ERRORLOG("Querying LDAP for UID " + uid+ " did not return a dn.");
      return false;
    }
    
    List<String> parm = new ArrayList<>();
    parm.add("ldapwhoami");
    parm.add("-H"); parm.add(config.m_uri);
    parm.add("-D"); parm.add(dn);
    parm.add("-x");
    parm.add("-w"); parm.add(password);
    // A zero exit code from ldapwhoami means the simple bind with this dn and password succeeded.
    // An empty password is refused first: the server would take it as an unauthenticated bind.
    return password!=null && password.length()>0 && Helper.runCommandEx(parm.toArray(new String[0]),
                               new String[0]).getExitCode() == 0;
  }
  
  private static Properties getUserInfo(LDAPConfig config, String uid, String[] attributes) {
    List<String> parms = new ArrayList<>();
    // we want to run
    // ldapsearch -H <LDAP_SERVER_URI> -x -LLL [-b <LDAP_SEARCH_BASE>]
    // [-D <LDAP_SEARCH_BIND> [-w <LDAP_SEARCH_PASSWORD>]] <LDAP_UID_FILTER> <attributes>
    parms.add("ldapsearch");
    
    parms.add("-H"); parms.add(config.m_uri);

    parms.add("-x");
    parms.add("-LLL");
    if(config.m_searchBase!=null && config.m_searchBase.length()>0) {
      parms.add("-b");
      parms.add(config.m_searchBase);
    }
    if(config.m_searchBind!=null && config.m_searchBind.length()>0) {
      parms.add("-D");
      parms.add(config.m_searchBind);
      if(config.m_searchPwd!=null && config.m_searchPwd.length()>0) {
        parms.add("-w");
        parms.add(config.m_searchPwd);
      }
    }
    // The uid is escaped before it goes into the filter, so characters such as * or ( match
    // literally instead of changing the filter.
    parms.add(config.getLdapUidFilter(escapeFilterValue(uid)));
    if(attributes!=null) {
      for(String a : attributes) { parms.add(a); }
    }
    
    return parseSearchResult(Helper.runCommandEx(parms.toArray(new String[0]), 
                                                 new String[0]).getOutput());
  }

  // escapes the LDAP filter special characters in a value
  private static String escapeFilterValue(String value) {
    // Each character is handled once, so escapes are never escaped again, e.g. "a*b" becomes
    // "a\2ab" and "\" becomes "\5c".
    if(value==null) return null;
    StringBuilder sb = new StringBuilder();
    for(char c : value.toCharArray()) {
      switch(c) {
        case '\\': sb.append("\\5c"); break;
        case '*':  sb.append("\\2a"); break;
        case '(':  sb.append("\\28"); break;
        case ')':  sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  public static boolean isLdap(String userId) throws SQLException, IMException {
    try {
      // Static users and users whose auth target is EP count as non-LDAP, and so does any user
      // whose lookup throws an IMException.
      return userId != null && !IMSession.isStatic(userId) &&
          !"EP".equals(IMAdminToolbox.getAuthTarget(userId));
    } catch(IMException e) {
      return false;
    }
  }
  
  // container
  public static class LDAPConfig {
    public final String m_id;
    public final String m_uri;
    public final String m_searchBase;
    public final String m_uidFilter;
    public final String m_searchBind;
    public final String m_searchPwd;
    
    public LDAPConfig(String ldapId) throws SQLException, IMException {
      m_id = ldapId;
      ResultSet rs = null;
      PreparedStatement stm = IMEnv.getDB().prepareStatement(
                            "select * from " + IMEnv.getEnv("LDAPCONFTBL") +
                            " where LDAPID=?");
      try {
        stm.setString(1, m_id);
        rs = stm.executeQuery();
        // A missing configuration row raises an error instead of giving an empty config, so every
        // field is read from one row.
        if(!rs.first()) {
          throw new IMException(LocalizedMessage.
                                getCompoundMessage(
                                    "EXCEPTION_ERROR_LDAP_ID_MISSING",
                                    new Format[] { null },
                                    new Object[] { m_id },
                                    true));
        }
        m_uri = rs.getString("LDAP_SERVER_URI");
        m_searchBase = rs.getString("LDAP_SEARCH_BASE");
        m_uidFilter = rs.getString("LDAP_UID_FILTER");
        m_searchBind = rs.getString("LDAP_SEARCH_BIND");
        m_searchPwd = rs.getString("LDAP_SEARCH_PASSWORD");
      } finally {
        try {
          stm.close();
        } catch(Throwable t) { }
      }
    }
    
    public String getLdapUidFilter(String uid) {
      String uidFilt = m_uidFilter;
      // A missing or empty filter falls back to a default. $$USID$$ is replaced by the already
      // escaped uid.
      if(uidFilt==null || uidFilt.length()==0) {
        // standard filter
        uidFilt = "(&(objectClass=inetOrgPerson)(uid=$$USID$$))";
      }
      
      return Helper.replace(uidFilt, "$$USID$$", uid);
    }
  }
}
