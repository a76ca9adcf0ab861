package mellevex.tables;

import mellevex.imsession.IMSession;

/** Something a table row offers, e.g. a link on the row's record. */
public abstract class Action
{
	/** The HTML of the action for the current row of the result; empty when not offered. */
	public abstract String getHtml(IMSession is, Result res);
}
