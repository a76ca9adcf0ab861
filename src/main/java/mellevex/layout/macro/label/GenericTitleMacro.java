package mellevex.layout.macro.label;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * The title of the field named by "content": its UI name, marked "*" where it is being edited
 * and the "mandatory" property is "true".
 */
public class GenericTitleMacro extends GenericDBLabelMacro
{
	public GenericTitleMacro(LayoutPart parent)
	{
		super(parent);
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		boolean bmark = EDITING.equals(mode) && "true".equals(getProperty("mandatory")) && ds.isEditable(m_field);
		return "<span class=\"fieldTitle\">" + Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(m_field.m_sfieldID)) + (bmark ? "&nbsp;*" : "") + "</span>";
	}
}
