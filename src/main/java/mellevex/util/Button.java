package mellevex.util;

import mellevex.imsession.IMSession;

public class Button
{
	/** The script that draws the art through getImage; sAttributes is written for a JavaScript string. */
	public static String getJsImage2(IMSession imSession, String sFile, int iWidth, int iHeight, String sAttributes)
	{
		return "<script language=\"JavaScript\">getImage(\"" + sFile + "\", " + iWidth + ", " + iHeight + ", \"" + sAttributes + "\");</script>";
	}
}
