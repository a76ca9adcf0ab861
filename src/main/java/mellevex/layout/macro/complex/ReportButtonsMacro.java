package mellevex.layout.macro.complex;

import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;

/**
 * A row of the report's buttons: the button subtypes listed (comma-separated) in "buttons", by
 * default those a report page offers. Each button shows only in its own modes.
 */
public class ReportButtonsMacro extends Macro
{
	private List<Macro> m_buttons = new ArrayList<Macro>();

	public ReportButtonsMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultButtons()
	{
		return SAVE + "," + APPROVE + "," + DICTATION + "," + REDICTATION + "," + UNFINAL + "," + PRINT + "," + BACK;
	}

	/** Builds the buttons; an unknown subtype or a button's error fails the check. */
	public void checkProperties() throws IMException
	{
		String sbuttons = m_properties.getProperty("buttons", getDefaultButtons());
		List<Macro> buttons = new ArrayList<Macro>();
		for (String ssubtype : sbuttons.split(","))
		{
			if (ssubtype.trim().length() == 0)
				continue;
			Macro.getMacro("<macro " + TYPE + "=\"" + BUTTON + "\" " + SUBTYPE + "=\"" + ssubtype.trim() + "\"/>", buttons, this);
			Macro button = buttons.get(buttons.size() - 1);
			if (button.m_serror != null)
				throw new IMException(button.m_serror + " (in " + getClass().getSimpleName() + ")");
		}
		m_buttons = buttons;
	}

	/** The buttons shown in the mode, separated by spaces. */
	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		StringBuilder sb = new StringBuilder("<span class=\"" + getProperty(SUBTYPE) + "\">");
		for (Macro button : m_buttons)
		{
			String s = button.getMacroHtml(prefix, mode, ds, callerContent);
			if (!"&nbsp;".equals(s))
				sb.append(s).append("&nbsp;");
		}
		return sb.append("</span>").toString();
	}
}
