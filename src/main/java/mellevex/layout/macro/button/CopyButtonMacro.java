package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that copies the stored record. */
public class CopyButtonMacro extends ButtonMacro
{
	public CopyButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Copy";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return EDITING.equalsStrict(mode) && hasStoredRecord(ds);
	}
}
