package mellevex.tables;

import mellevex.imsession.IMSession;

/**
 * A link with an image button (from the art by name, width and height), shown only on the rows
 * for which isButtonThere is true.
 */
public class ConditionalLinkAction extends LinkAction
{
	public ConditionalLinkAction(TableDescriptor descriptor, String sfieldID, String surl, String simage, String swidth, String sheight, String salt, String stitle)
	{
		super(descriptor, sfieldID, surl, "<script language=\"JavaScript\">getImage('" + simage + "', " + swidth + ", " + sheight + ", ' alt=\"" + salt + "\" title=\"" + stitle + "\"');</script>", stitle);
	}

	/** Whether the current row offers the link; every row does unless overridden. */
	public boolean isButtonThere(IMSession is, Result result)
	{
		return true;
	}

	public String getHtml(IMSession is, Result res)
	{
		return isButtonThere(is, res) ? super.getHtml(is, res) : "";
	}
}
