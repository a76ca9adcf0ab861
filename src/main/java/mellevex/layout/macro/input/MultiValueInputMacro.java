package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A field holding several values joined by the "separator" (a backslash, as DICOM does): edited
 * one value a line, shown one value a line.
 */
public class MultiValueInputMacro extends TextAreaInputMacro
{
	public MultiValueInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	private String getSeparator()
	{
		return m_properties.getProperty("separator", "\\");
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		String sscript = byName("qe_" + sname) + ".value=this.value.split(/\\r?\\n/).filter(function(s){return s.length>0;}).join('"
			+ js(getSeparator()) + "');";
		return textArea(sname, null, svalue.replace(getSeparator(), "\n"), " oninput=\"" + Helper.htmlEncode(sscript) + "\"")
			+ hidden("qe_" + sname, svalue);
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		return lines(ds.getValue(m_field, "").replace(getSeparator(), "\n"));
	}
}
