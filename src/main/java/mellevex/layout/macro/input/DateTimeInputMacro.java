package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * A date and time typed as YYYY-MM-DD HH:MM, with a link filling in the present moment; its
 * type's display elsewhere.
 */
public class DateTimeInputMacro extends FormInputMacro
{
	public DateTimeInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		String snow = "var d=new Date(),p=function(n){return (n<10?'0':'')+n;};" + byName("qe_" + sname)
			+ ".value=d.getFullYear()+'-'+p(d.getMonth()+1)+'-'+p(d.getDate())+' '+p(d.getHours())+':'+p(d.getMinutes());";
		return textInput(sname, svalue, " size=16 maxlength=19 placeholder=\"YYYY-MM-DD HH:MM\"")
			+ "&nbsp;<a href=\"" + Helper.htmlEncode("javascript:void(function(){" + snow + "}());") + "\">" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("LABEL_NOW")) + "</a>";
	}
}
