package mellevex.layout.macro.complex;

import mellevex.layout.LayoutPart;

/** The buttons stepping along the list of records: save and back, skip, save and forward. */
public class TimeLineButtonsMacro extends ReportButtonsMacro
{
	public TimeLineButtonsMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultButtons()
	{
		return SAVEANDPREV + "," + SKIP + "," + SAVEANDNEXT;
	}
}
