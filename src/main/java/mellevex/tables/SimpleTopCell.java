/*
 * Prints the HTML it was given exactly as it is, with no encoding, so callers must pass finished
 * markup.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/** A top cell showing fixed HTML, e.g. a button. */
public class SimpleTopCell extends TopCell
{
	private String m_shtml;

	public SimpleTopCell(TableProperties tableProperties, String shtml)
	{
		// Without properties, null goes to TopCell.
		this(tableProperties, shtml, null);
	}

	public SimpleTopCell(TableProperties tableProperties, String shtml, Properties props)
	{
		super(tableProperties, props);
		m_shtml = shtml;
	}

	public void printContent(IMSession is) throws IOException
	{
		is.out.println(m_shtml);
	}
}
