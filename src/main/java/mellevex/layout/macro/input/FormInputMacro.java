package mellevex.layout.macro.input;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

/**
 * Base of the inputs that write their own form elements for the field named by "content": where
 * it can be edited they post the new value as "qe_" + the form input name (the element the focus
 * goes to has that name as id) and the shown value as "qo_" + the name; elsewhere they show it.
 */
public abstract class FormInputMacro extends GenericDBInputMacro
{
	public FormInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getInputHtml(LayoutDataSource ds)
	{
		String sname = ds.getFormInputName(m_field);
		String svalue = ds.getValue(m_field, "");
		return getEditHtml(sname, svalue, ds) + hidden("qo_" + sname, svalue);
	}

	/** The elements editing the field, which post the new value as "qe_" + sname. */
	protected abstract String getEditHtml(String sname, String svalue, LayoutDataSource ds);

	/** A text input posting the new value as "qe_" + sname, with the attributes sattribs. */
	protected static String textInput(String sname, String svalue, String sattribs)
	{
		return "<input type=text name=\"qe_" + Helper.htmlEncode(sname) + "\" id=\"" + Helper.htmlEncode(sname) + "\" value=\"" + Helper.htmlEncode(svalue) + "\""
			+ sattribs + ">";
	}

	protected static String hidden(String sname, String svalue)
	{
		return "<input type=hidden name=\"" + Helper.htmlEncode(sname) + "\" value=\"" + Helper.htmlEncode(svalue) + "\">";
	}

	/** Text as HTML with its line breaks kept. */
	public static String lines(String s)
	{
		return Helper.htmlEncode(s).replace("\r\n", "\n").replace("\n", "<br>\n");
	}

	/** The script expression of the element with the given name. */
	protected static String byName(String sname)
	{
		return "document.getElementsByName('" + sname + "')[0]";
	}

	/** s as the text of a single-quoted JavaScript string. */
	public static String js(String s)
	{
		return JSHelper.jsEncode(s).replace("'", "\\'");
	}

	/** The rows of a query, each as its columns' strings; empty (logged) when it fails. */
	public static List<String[]> query(String ssql, String... args)
	{
		List<String[]> rows = new ArrayList<String[]>();
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(ssql))
		{
			for (int i = 0; i < args.length; i++)
				st.setString(i + 1, args[i]);
			ResultSet rs = st.executeQuery();
			int icols = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				String[] row = new String[icols];
				for (int i = 0; i < icols; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("FormInputMacro.query", ssql + ": " + Helper.throwable2String(e));
		}
		return rows;
	}
}
