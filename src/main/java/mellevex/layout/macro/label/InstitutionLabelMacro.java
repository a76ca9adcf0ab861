package mellevex.layout.macro.label;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * The institution of the record (field in "content"); where the record names none, the site's
 * own (setting INSTITUTION).
 */
public class InstitutionLabelMacro extends GenericDBLabelMacro
{
	public InstitutionLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String format(String svalue, LayoutDataSource ds)
	{
		String s = svalue == null || svalue.length() == 0 ? IMEnvBase.getEnv("INSTITUTION") : svalue;
		return "<span class=\"institution\">" + display(m_field.m_sfieldID, s) + "</span>";
	}
}
