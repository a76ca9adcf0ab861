package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/** A text input proposing, as the user types, the values the field already has in its table. */
public class TypeAheadInputMacro extends GenericSelectableInputMacro
{
	public TypeAheadInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		String sname_ = Helper.htmlEncode(sname);
		StringBuilder sb = new StringBuilder(textInput(sname, svalue, " list=\"" + sname_ + "_list\" autocomplete=off") + "<datalist id=\"" + sname_ + "_list\">");
		for (String[] option : getOptions(ds))
			sb.append("<option value=\"").append(Helper.htmlEncode(option[0])).append("\">");
		return sb.append("</datalist>").toString();
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		return getDisplayHtml(ds);
	}
}
