package mellevex.layout.macro.input;

import java.util.List;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * A number the system gives: a new record gets the next one after the highest its table holds,
 * shown and posted with the record; afterwards the value is only shown.
 */
public class GeneratedDBInputMacro extends FormInputMacro
{
	public GeneratedDBInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected boolean isEdited(OperatingMode mode, LayoutDataSource ds)
	{
		return CREATE.equalsStrict(mode) && super.isEdited(mode, ds);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		String snew = svalue.length() > 0 ? svalue : next(ds);
		return "<span id=\"" + Helper.htmlEncode(sname) + "\">" + Helper.htmlEncode(snew) + "</span>" + hidden("qe_" + sname, snew);
	}

	/** One more than the highest number of the field in its table (1 for none). */
	private String next(LayoutDataSource ds)
	{
		String stable = ds instanceof DBLayoutDataSource ? ((DBLayoutDataSource)ds).resolveTable(m_field)
			: IMBaseFieldManager.staticGetTable(m_field.m_sfieldID);
		String scol = DBLayoutDataSource.getDbName(m_field.m_sfieldID, stable);
		List<String[]> rows = query("SELECT MAX(CAST(" + scol + " AS UNSIGNED)) FROM " + stable);
		String smax = rows.isEmpty() ? null : rows.get(0)[0];
		return Long.toString(smax == null ? 1 : Long.parseLong(smax) + 1);
	}

	public String getFocusID(DBLayoutDataSource ds)
	{
		return null;
	}
}
