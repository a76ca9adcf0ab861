package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * Marks a study whose latest report (RPID) is an addendum: set and other than its main report
 * (MRID). The "report" and "main" properties may name other fields.
 */
public class AddendumIndicatorMacro extends Macro
{
	private FieldPointer m_report;
	private FieldPointer m_main;

	public AddendumIndicatorMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		m_report = new FieldPointer(this, m_properties.getProperty("report", "RPID"));
		m_main = new FieldPointer(this, m_properties.getProperty("main", "MRID"));
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		String sreport = ds.getValue(m_report, "");
		if (sreport.length() == 0 || sreport.equals(ds.getValue(m_main, "")))
			return "";
		return "<span class=\"addendumIndicator\">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("LABEL_ADDENDUM")) + "</span>";
	}
}
