/*
 * Prints the sort choices of a table from the descriptor's table params. Each sort is a field ID,
 * with a leading "-" meaning descending. When sorting is not allowed, hidden inputs keep the
 * current sorts instead of the selects.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The sorts of the table: as many choices (cSort_1, ...) as the sort depth, each a field shown
 * (or, with ballFields, any of the field manager's) ascending or descending ("-" in front).
 * bsubmit adds a button applying them.
 */
public class SortsTopCell extends TopCell
{
	private TableDescriptor m_descriptor;
	private boolean m_ballFields;
	private boolean m_bsubmit;

	public SortsTopCell(TableDescriptor descriptor, Properties props, boolean ballFields, boolean bsubmit)
	{
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
		m_ballFields = ballFields;
		m_bsubmit = bsubmit;
	}

	public void printContent(IMSession is) throws IOException
	{
		String[] asorts = m_descriptor.getTableParams().getSorts();
		StringBuilder sb = new StringBuilder();
		// Hidden cSort_ inputs keep the current sorts when the table posts, even though they can't
		// be changed.
		if (!m_descriptor.canSort())
		{
			for (int i = 0; i < asorts.length; i++)
				sb.append("<input type=\"hidden\" name=\"cSort_" + (i + 1) + "\" value=\"" + Helper.htmlEncode(asorts[i]) + "\">");
			is.out.println(sb);
			return;
		}
		List<String> afields = new ArrayList<String>(Arrays.asList(Table.getFieldChoice(m_descriptor, m_ballFields)));
		// a sort on a field not offered stays choosable
		for (String s : asorts)
		{
			// The leading "-" is stripped to find the field: "-DATE" gives "DATE".
			String sfieldID = s.startsWith("-") ? s.substring(1) : s;
			if (!afields.contains(sfieldID))
				afields.add(sfieldID);
		}
		sb.append(LocalizedMessage.getSimpleMessage("TABLE_SORTS"));
		// One select per level of sort depth; sorts beyond that depth get no select.
		for (int i = 0; i < m_descriptor.getSortDepth(); i++)
		{
			// Levels past the current sorts start on the empty option.
			String sCurrent = i < asorts.length ? asorts[i] : "";
			sb.append("<br><select name=\"cSort_" + (i + 1) + "\"><option value=\"\"></option>");
			for (String sfieldID : afields)
			{
				String sName = Helper.htmlEncode(Table.getUiName(m_descriptor, sfieldID));
				// Each field gives two options: its ID for ascending and "-" plus its ID for
				// descending, and the one matching the current sort is selected.
				sb.append("<option value=\"" + Helper.htmlEncode(sfieldID) + "\"" + (sfieldID.equals(sCurrent) ? " selected" : "") + ">" + sName + " &uarr;</option>");
				sb.append("<option value=\"-" + Helper.htmlEncode(sfieldID) + "\"" + (("-" + sfieldID).equals(sCurrent) ? " selected" : "") + ">" + sName + " &darr;</option>");
			}
			sb.append("</select>");
		}
		if (m_bsubmit)
			sb.append("<br><input type=\"submit\" value=\"" + LocalizedMessage.getSimpleMessage("TABLE_APPLY") + "\">");
		is.out.println(sb);
	}
}
