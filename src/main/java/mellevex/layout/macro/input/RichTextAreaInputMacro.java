package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Formatted text kept as HTML: edited in place (the edited HTML is posted), shown as HTML
 * elsewhere.
 */
public class RichTextAreaInputMacro extends TextAreaInputMacro
{
	public RichTextAreaInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		return "<div class=\"richtext\" contenteditable=\"true\" id=\"" + Helper.htmlEncode(sname) + "\" style=\"border:1px solid gray;min-height:4em\""
			+ " oninput=\"" + Helper.htmlEncode(byName("qe_" + sname) + ".value=this.innerHTML;") + "\">" + svalue + "</div>"
			+ hidden("qe_" + sname, svalue);
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		return "<div class=\"richtext\">" + ds.getValue(m_field, "") + "</div>";
	}
}
