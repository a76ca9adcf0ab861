/*
 * Renders the "expression" property: literal text is escaped, and each {FIELDID} is replaced by
 * that field's value as GenericDBLabelMacro.display shows it. Matches are scanned left to right,
 * and the text between them is copied.
 */
package mellevex.layout.macro.label;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

/**
 * The text of the "expression" with each {FIELDID} in it replaced by that field's displayed
 * value, e.g. "{PANM} ({PAID})".
 */
public class ExpressionLabelMacro extends GenericDBLabelMacro
{
	/**
	 * Only word characters between braces count, so "{A B}" or "{}" stay literal text.
	 */
	private static final Pattern FIELDREF = Pattern.compile("\\{(\\w+)\\}");

	public ExpressionLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		getRequiredProperty("expression");
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource ds, String callerContent)
	{
		String sexpr = getProperty("expression");
		Matcher m = FIELDREF.matcher(sexpr);
		StringBuilder sb = new StringBuilder();
		// iend marks where the text after the last match starts; for "{PANM} ({PAID})" it goes 0,
		// 6, 14, leaving ")" to append after the loop.
		int iend = 0;
		while (m.find())
		{
			sb.append(Helper.htmlEncode(sexpr.substring(iend, m.start())));
			// The raw value is passed on, and the field's type or display's fallback escapes it.
			sb.append(display(m.group(1), ds.getValue(new FieldPointer(this, m.group(1)))));
			iend = m.end();
		}
		return sb.append(Helper.htmlEncode(sexpr.substring(iend))).toString();
	}
}
