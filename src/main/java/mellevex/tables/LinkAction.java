package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * A link on a row: $$FIELD$$ in the URL is replaced by the row's value of FIELD (URL-encoded),
 * in the content and title by the value (HTML-encoded).
 */
public class LinkAction extends Action
{
	private String m_surl;
	private String m_scontent;
	private String m_stitle;

	public LinkAction(TableDescriptor descriptor, String sfieldID, String surl, String scontent, String stitle)
	{
		m_surl = surl;
		m_scontent = scontent;
		m_stitle = stitle;
	}

	/** The text with each $$FIELD$$ replaced by the row's value of FIELD, encoded. */
	private static String fill(String s, Result res, boolean bURL)
	{
		StringBuilder sb = new StringBuilder();
		int iFrom = 0;
		int iStart;
		while ((iStart = s.indexOf("$$", iFrom)) > -1)
		{
			int iEnd = s.indexOf("$$", iStart + 2);
			if (iEnd < 0)
				break;
			String sValue = res.getValue(s.substring(iStart + 2, iEnd));
			sValue = sValue == null ? "" : sValue;
			sb.append(s, iFrom, iStart).append(bURL ? Helper.URLEncodeUTF8(sValue) : Helper.htmlEncode(sValue));
			iFrom = iEnd + 2;
		}
		return sb.append(s.substring(iFrom)).toString();
	}

	public String getHtml(IMSession is, Result res)
	{
		return "<a href=\"" + Helper.htmlEncode(fill(m_surl, res, true)) + "\" title=\"" + fill(m_stitle, res, false) + "\">" + fill(m_scontent, res, false) + "</a>";
	}
}
