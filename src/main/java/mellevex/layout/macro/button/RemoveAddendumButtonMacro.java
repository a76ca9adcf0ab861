package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that removes the addendum of the stored record, after a confirmation. */
public class RemoveAddendumButtonMacro extends ButtonMacro
{
	public RemoveAddendumButtonMacro(LayoutPart parent)
	{
		super(parent, "DeleteAddendum", EDITING, true);
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + confirmed("CONFIRM_DELETEADDENDUM", submit(ds, getOperation()));
	}
}
