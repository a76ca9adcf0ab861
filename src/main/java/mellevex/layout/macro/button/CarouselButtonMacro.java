package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** A button that steps to the next record of the carousel. */
public class CarouselButtonMacro extends ButtonMacro
{
	public CarouselButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getOperation()
	{
		return "Carousel";
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return true;
	}
}
