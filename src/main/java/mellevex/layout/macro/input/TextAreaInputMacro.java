package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/** A multi-line text area of "rows" (4) by "cols" (60); elsewhere the text with its line breaks. */
public class TextAreaInputMacro extends FormInputMacro
{
	public TextAreaInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		super.checkProperties();
		for (String sname : new String[] { "rows", "cols" })
			if (getProperty(sname) != null && !getProperty(sname).matches("\\d+"))
				throw new IMException("Property \"" + sname + "\" of " + getClass().getSimpleName() + " must be a number, not \"" + getProperty(sname) + "\"!");
	}

	/** A text area of the macro's size; named when sname is given. */
	protected String textArea(String sid, String sname, String svalue, String sattribs)
	{
		return "<textarea id=\"" + Helper.htmlEncode(sid) + "\"" + (sname == null ? "" : " name=\"" + Helper.htmlEncode(sname) + "\"")
			+ " rows=" + m_properties.getProperty("rows", "4") + " cols=" + m_properties.getProperty("cols", "60")
			+ sattribs + ">" + Helper.htmlEncode(svalue) + "</textarea>";
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		return textArea(sname, "qe_" + sname, svalue, "");
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		return lines(ds.getValue(m_field));
	}
}
