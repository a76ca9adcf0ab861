/*
 * Edits a value split by a separator as one text input per part, kept in step with a hidden qe_
 * input that the form posts; read mode shows the parts joined by blanks. getEditHtml builds the
 * inputs and a script that, on each input event, rejoins them into the hidden input.
 */
package mellevex.layout.macro.misc;

import java.util.regex.Pattern;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.FormInputMacro;
import mellevex.util.Helper;

/**
 * A value made of parts joined by the "separator" ("^", as in a person name
 * Last^First^Middle) edited one input a part, titled by the comma-separated "parts"; shown as the
 * parts separated by blanks.
 */
public class ShredEditMacro extends FormInputMacro
{
	public ShredEditMacro(LayoutPart parent)
	{
		super(parent);
	}

	private String getSeparator()
	{
		return m_properties.getProperty("separator", "^");
	}

	private String[] shred(String svalue)
	{
		// The -1 limit keeps trailing empty parts and Pattern.quote makes "^" literal, so
		// "Doe^John^" gives three parts, the last empty.
		return svalue.split(Pattern.quote(getSeparator()), -1);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		String[] titles = getProperty("parts") == null ? new String[0] : getProperty("parts").split(",");
		String[] parts = shred(svalue);
		// n is the larger of the titles and parts counts; with parts "Last,First,Middle" and value
		// "Doe^John", three inputs, the third empty.
		int n = Math.max(titles.length, parts.length);
		// Input ids run sname, sname_1, sname_2; the script drops trailing empty parts but keeps
		// one, so Doe, John and empty post "Doe^John".
		String sjoin = "var a=[];for(var i=0;i<" + n + ";i++)a.push(document.getElementById(i==0?'" + sname + "':'" + sname
			+ "_'+i).value);while(a.length>1&&a[a.length-1]=='')a.pop();" + byName("qe_" + sname) + ".value=a.join('"
			+ js(getSeparator()) + "');";
		StringBuilder sb = new StringBuilder("<span class=\"shredEdit\">");
		for (int i = 0; i < n; i++)
			sb.append(i < titles.length ? Helper.htmlEncode(titles[i].trim()) + "&nbsp;" : "").append("<input type=text id=\"")
				.append(Helper.htmlEncode(i == 0 ? sname : sname + "_" + i)).append("\" value=\"").append(Helper.htmlEncode(i < parts.length ? parts[i] : ""))
				.append("\" oninput=\"").append(Helper.htmlEncode(sjoin)).append("\"> ");
		// The hidden input starts with the stored value, so an untouched form posts it unchanged.
		return sb.append("</span>").append(hidden("qe_" + sname, svalue)).toString();
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		// A missing value reads as ""; trim drops the blank left by an empty last part, so
		// "Doe^John^" shows "Doe John".
		return Helper.htmlEncode(String.join(" ", shred(ds.getValue(m_field, ""))).trim());
	}
}
