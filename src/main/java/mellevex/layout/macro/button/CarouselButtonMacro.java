package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;

/** A button that steps to the next record of the carousel. */
public class CarouselButtonMacro extends ButtonMacro
{
	public CarouselButtonMacro(LayoutPart parent)
	{
		super(parent, "Carousel", null, false);
	}
}
