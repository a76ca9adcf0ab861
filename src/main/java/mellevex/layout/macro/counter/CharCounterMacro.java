package mellevex.layout.macro.counter;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.util.Helper;

/**
 * The number of characters of the field named by "content", with "/max" when "max" is set. Where
 * the field is being edited the number follows the input as the user types.
 */
public class CharCounterMacro extends Macro
{
	private FieldPointer m_field;

	public CharCounterMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		m_field = new FieldPointer(this, getRequiredProperty(DATALINK));
		String smax = getProperty("max");
		if (smax != null && !smax.matches("\\d+"))
			throw new IMException("Property \"max\" of " + getClass().getSimpleName() + " must be a number, not \"" + smax + "\"!");
	}

	protected int count(String svalue)
	{
		return svalue.length();
	}

	/** The JavaScript expression counting the string v as count does. */
	protected String jsCount()
	{
		return "v.length";
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		String smax = getProperty("max");
		String sname = ds.getFormInputName(m_field);
		String sid = "cnt" + sname;
		StringBuilder sb = new StringBuilder("<span class=\"counter\" id=\"" + Helper.htmlEncode(sid) + "\">")
			.append(count(ds.getValue(m_field, ""))).append("</span>");
		if (smax != null)
			sb.append("/").append(smax);
		if (EDITING.equals(mode) && ds.isEditable(m_field))
			sb.append("<SCRIPT language=\"JavaScript\">(function(){var e=document.getElementsByName(\"qe_").append(sname)
				.append("\")[0]; if (e) e.addEventListener(\"input\", function(){var v=e.value; document.getElementById(\"")
				.append(sid).append("\").innerHTML=").append(jsCount()).append(";});})();</SCRIPT>");
		return sb.toString();
	}
}
