package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * A yes/no field shown as a lit (yes) or unlit (no) mark titled with the field's name; edited as
 * the checkbox.
 */
public class IndicatorInputMacro extends CheckBoxInputMacro
{
	public IndicatorInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String table)
	{
		if (EDITING.equals(mode) && ds.isEditable(getFieldPointer()))
			return super.getHtml(prefix, mode, ds, table);
		boolean bon = "yes".equals(getValue(ds));
		return "<span class=\"indicator" + (bon ? "On" : "Off") + "\" title=\"" + Helper.htmlEncode(getFieldName() + ": "
			+ LocalizedMessage.getSimpleMessage(bon ? "termYES" : "termNO")) + "\">" + (bon ? "&#9679;" : "&#9675;") + "</span>";
	}
}
