<%@ page import="mellevex.imsession.*,mellevex.http.IMRequest,mellevex.layout.impl.LayoutImpl" %><%
IMSession is=new IMSession(session.getId());
is.request=request;
is.response=response;
is.out=out;
new IMRequest(is);
is.setRegID(IMEnvBase.getEnv("USER"));
// the session's folder, which sign-in makes (sign-in is not rebuilt)
new java.io.File(IMEnvBase.getEnv("USERS_DATA")+"/"+is.regID+"/Session_"+is._sid).mkdirs();
LayoutImpl.doOper(is, new String[]{"ldapConfig"});
%>
