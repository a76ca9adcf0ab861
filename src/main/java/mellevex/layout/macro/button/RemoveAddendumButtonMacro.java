package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that removes the addendum of the stored record, after a confirmation. */
public class RemoveAddendumButtonMacro extends ButtonMacro
{
	public RemoveAddendumButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "DeleteAddendum";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return EDITING.equalsStrict(mode) && hasStoredRecord(ds);
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + confirmed("CONFIRM_DELETEADDENDUM", submit(ds, getOperation()));
	}
}
