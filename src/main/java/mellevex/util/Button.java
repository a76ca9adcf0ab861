package mellevex.util;

import mellevex.imsession.IMSession;

public class Button
{
	/** An image tag to be written inside a JavaScript string; a size of 0 is left out. */
	public static String getJsImage2(IMSession imSession, String sFile, int iWidth, int iHeight, String sAttributes)
	{
		return "<img src=\\\"" + sFile + "\\\" border=\\\"0\\\""
			+ (iWidth > 0 ? " width=\\\"" + iWidth + "\\\"" : "")
			+ (iHeight > 0 ? " height=\\\"" + iHeight + "\\\"" : "")
			+ sAttributes + ">";
	}
}
