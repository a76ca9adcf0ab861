package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The filters of the table (qf_&lt;field&gt;), an input each as the field's type makes it: for
 * the fields shown or, with ballFields, all of the field manager's, but the excluded ones. Filters
 * in use on other fields are kept. bsubmit adds a button applying them.
 */
public class FiltersTopCell extends TopCell
{
	private TableDescriptor m_descriptor;
	private boolean m_ballFields;
	private List<String> m_excluded;
	private boolean m_bsubmit;

	public FiltersTopCell(TableDescriptor descriptor, Properties props, boolean ballFields, String[] aexcluded, boolean bsubmit)
	{
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
		m_ballFields = ballFields;
		m_excluded = Arrays.asList(aexcluded);
		m_bsubmit = bsubmit;
	}

	public void printContent(IMSession is) throws IOException, IMException
	{
		Properties filters = m_descriptor.getFilters();
		List<String> offered = new ArrayList<String>();
		if (m_descriptor.canFilter())
			for (String sfieldID : Table.getFieldChoice(m_descriptor, m_ballFields))
				if (!m_excluded.contains(sfieldID))
					offered.add(sfieldID);
		StringBuilder sb = new StringBuilder();
		for (String sfieldID : filters.stringPropertyNames())
			if (!offered.contains(sfieldID))
				sb.append("<input type=\"hidden\" name=\"qf_" + Helper.htmlEncode(sfieldID) + "\" value=\"" + Helper.htmlEncode(filters.getProperty(sfieldID)) + "\">");
		if (!offered.isEmpty())
		{
			sb.append(LocalizedMessage.getSimpleMessage("TABLE_FILTERS") + "<table cellspacing=0 cellpadding=1>");
			for (String sfieldID : offered)
			{
				IMType type = IMType.getTypeFor(Table.getTypeCode(m_descriptor, sfieldID));
				sb.append("<tr><td nowrap>" + Helper.htmlEncode(Table.getUiName(m_descriptor, sfieldID)) + "</td><td>" + type.selectField(sfieldID, filters.getProperty(sfieldID, ""), null, m_descriptor.getFieldManager()) + "</td></tr>");
			}
			sb.append("</table>");
			if (m_bsubmit)
				sb.append("<input type=\"submit\" value=\"" + LocalizedMessage.getSimpleMessage("TABLE_APPLY") + "\">");
		}
		is.out.println(sb);
	}
}
