package mellevex.layout.macro.misc;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.FormInputMacro;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * Where the field named by "content" is edited, a checkbox asking that its text be applied to
 * the user's shortcut "shortcut" (default: the field ID) when saved: it posts cApplyToShortcut_
 * + the form input name with the shortcut's name. Elsewhere nothing can be applied.
 */
public class ApplyToShortcutMacro extends FormInputMacro
{
	public ApplyToShortcutMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		String sshortcut = m_properties.getProperty("shortcut", m_field.m_sfieldID);
		return "<label><input type=checkbox name=\"cApplyToShortcut_" + Helper.htmlEncode(sname) + "\" value=\"" + Helper.htmlEncode(sshortcut)
			+ "\">&nbsp;" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage("LABEL_APPLYTOSHORTCUT")) + "</label>";
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		return "&nbsp;";
	}

	public String getFocusID(DBLayoutDataSource ds)
	{
		return null;
	}
}
