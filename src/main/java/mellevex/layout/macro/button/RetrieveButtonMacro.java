package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that retrieves the record's images from the archive. */
public class RetrieveButtonMacro extends ButtonMacro
{
	public RetrieveButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Retrieve";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return !EDITING.equals(mode);
	}
}
