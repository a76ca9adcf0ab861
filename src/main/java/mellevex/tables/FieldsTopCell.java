/*
 * Prints the top cell that lets the user pick the table's fields, or just shows them when they
 * can't be picked. The current choice comes from the descriptor's table params. Either way the
 * cell posts cFields, so a submit keeps or changes the fields.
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
 * The fields the table shows, as a choice among the field manager's fields (cFields) when the
 * table lets them be chosen, else as their names; bsubmit adds a button applying the choice.
 */
public class FieldsTopCell extends TopCell
{
	private TableDescriptor m_descriptor;
	private boolean m_bsubmit;

	public FieldsTopCell(TableDescriptor descriptor, Properties props, boolean bsubmit)
	{
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
		m_bsubmit = bsubmit;
	}

	public void printContent(IMSession is) throws IOException
	{
		// The fields shown now, in their order, which also fix the order of the options below.
		List<String> shown = Arrays.asList(m_descriptor.getTableParams().getFields());
		StringBuilder sb = new StringBuilder(LocalizedMessage.getSimpleMessage("TABLE_FIELDS") + "&nbsp;");
		// Hidden inputs post the current fields unchanged, so the table keeps them on the next
		// request.
		if (!m_descriptor.canSelectFields())
		{
			for (String sfieldID : shown)
				sb.append("<input type=\"hidden\" name=\"cFields\" value=\"" + Helper.htmlEncode(sfieldID) + "\">" + Helper.htmlEncode(Table.getUiName(m_descriptor, sfieldID)) + " ");
			is.out.println(sb);
			return;
		}
		// The shown fields come first, then each of the field manager's fields not yet listed, so
		// no field appears twice.
		List<String> all = new ArrayList<String>(shown);
		if (m_descriptor.getFieldManager() != null)
			for (String sfieldID : m_descriptor.getFieldManager().getFieldIDs())
				if (!all.contains(sfieldID))
					all.add(sfieldID);
		// The list box is at most four rows tall: 2 fields give size 2, 10 fields give size 4.
		sb.append("<select name=\"cFields\" multiple size=\"" + Math.min(4, all.size()) + "\">");
		for (String sfieldID : all)
			sb.append("<option value=\"" + Helper.htmlEncode(sfieldID) + "\"" + (shown.contains(sfieldID) ? " selected" : "") + ">" + Helper.htmlEncode(Table.getUiName(m_descriptor, sfieldID)) + "</option>");
		sb.append("</select>");
		if (m_bsubmit)
			sb.append("&nbsp;<input type=\"submit\" value=\"" + LocalizedMessage.getSimpleMessage("TABLE_APPLY") + "\">");
		is.out.println(sb);
	}
}
