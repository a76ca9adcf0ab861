package mellevex.layout.macro.misc;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.FormInputMacro;

/**
 * Carries the field named by "content" through the form unseen, so that a record of an
 * aggregate (repeated) table that shows none of its inputs is still posted with its value. It
 * shows nothing and takes no focus.
 */
public class AggregateDecoyMacro extends FormInputMacro
{
	public AggregateDecoyMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getEditHtml(String sname, String svalue, LayoutDataSource ds)
	{
		return hidden("qe_" + sname, svalue);
	}

	protected String getReadHtml(LayoutDataSource ds)
	{
		return "";
	}

	public String getFocusID(DBLayoutDataSource ds)
	{
		return null;
	}

	public boolean isInvisible()
	{
		return true;
	}
}
