package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.util.Helper;

/**
 * A foreign ID typed in, or picked in a popup of the list page of the field's table (the "page"
 * property, else the table's layout page), which is told the input to fill as cPopupInput; the
 * chosen record's label follows the input.
 */
public class PopupIDSelectorInputMacro extends ForeignIDInputMacro
{
	public PopupIDSelectorInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	private String getPage()
	{
		if (getProperty("page") != null)
			return getProperty("page");
		LayoutDescriptor ld = LayoutDescriptor.getLD4Table(getForeignTable());
		return ld == null ? null : ld.m_lpages.get(0);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		String slabel = getLabel(getOptions(ds), svalue);
		StringBuilder sb = new StringBuilder(textInput(sname, svalue, ""));
		String spage = getPage();
		if (spage != null)
			sb.append("<a href=\"").append(Helper.htmlEncode("javascript:void(window.open('" + spage + "?cPopupInput=qe_" + sname
				+ "','popupid','width=800,height=600,scrollbars=yes'));")).append("\">...</a>");
		if (slabel != null && !slabel.equals(svalue))
			sb.append("&nbsp;").append(Helper.htmlEncode(slabel));
		return sb.toString();
	}
}
