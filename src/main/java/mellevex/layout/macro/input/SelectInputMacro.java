package mellevex.layout.macro.input;

import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A drop-down of the values the field may take: here those listed in "options" ("a,b" or
 * "a=Label A,b=Label B"), in the subclasses those found by their rules. The shown value stays
 * selectable when it is not among them; elsewhere the value's label is shown (the type's display
 * of the value where the label is the value itself).
 */
public class SelectInputMacro extends FormInputMacro
{
	public SelectInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		super.checkProperties();
		checkOptions();
	}

	protected void checkOptions() throws IMException
	{
		getRequiredProperty("options");
	}

	/** The options as {value, label}. */
	protected List<String[]> getOptions(LayoutDataSource ds)
	{
		List<String[]> options = new ArrayList<String[]>();
		for (String s : getProperty("options").split(","))
		{
			int i = s.indexOf('=');
			options.add(i < 0 ? new String[] { s.trim(), s.trim() } : new String[] { s.substring(0, i).trim(), s.substring(i + 1).trim() });
		}
		return options;
	}

	/** Whether an empty option (no value) comes first. */
	protected boolean hasEmptyOption()
	{
		return "true".equals(getProperty("empty"));
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		StringBuilder sb = new StringBuilder("<select name=\"qe_" + Helper.htmlEncode(sname) + "\" id=\"" + Helper.htmlEncode(sname) + "\">\n");
		List<String[]> options = getOptions(ds);
		if (hasEmptyOption() || svalue.length() == 0)
			options.add(0, new String[] { "", "" });
		if (getLabel(options, svalue) == null)
			options.add(new String[] { svalue, svalue });
		for (String[] option : options)
			sb.append("  <option value=\"").append(Helper.htmlEncode(option[0])).append("\"").append(option[0].equals(svalue) ? " selected" : "")
				.append(">").append(option[1].length() == 0 ? "&nbsp;" : Helper.htmlEncode(option[1], true)).append("</option>\n");
		return sb.append("</select>\n").toString();
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		String svalue = ds.getValue(m_field, "");
		String slabel = getLabel(getOptions(ds), svalue);
		return slabel == null || slabel.equals(svalue) ? getDisplayHtml(ds) : Helper.htmlEncode(slabel);
	}

	protected static String getLabel(List<String[]> options, String svalue)
	{
		for (String[] option : options)
			if (option[0].equals(svalue))
				return option[1];
		return null;
	}
}
