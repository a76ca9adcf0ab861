package mellevex.layout.macro.input;

import java.text.SimpleDateFormat;
import java.util.Date;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Notes that are added to, never rewritten: the notes so far are shown, and a new note typed below
 * them is appended on its own line, led by the user and the time.
 */
public class NoteInputMacro extends TextAreaInputMacro
{
	public NoteInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		IMSession session = getSession(ds);
		String slead = "[" + (session == null ? "" : session.getProfileUser()) + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + "] ";
		String sold = svalue.length() == 0 ? "" : svalue + "\n";
		String sscript = byName("qe_" + sname) + ".value=this.value.length==0?'" + js(svalue) + "':'"
			+ js(sold + slead) + "'+this.value;";
		return "<div class=\"notes\">" + lines(svalue) + "</div>"
			+ textArea(sname, null, "", " oninput=\"" + Helper.htmlEncode(sscript) + "\"")
			+ hidden("qe_" + sname, svalue);
	}
}
