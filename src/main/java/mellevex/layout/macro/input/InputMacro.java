package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * Base of the macros showing one field of the record, named by the "content" property: an input
 * where the field can be edited, its display otherwise. The input posts "qe_" + the data source's
 * form input name.
 */
public abstract class InputMacro extends Macro
{
	public InputMacro(LayoutPart parent)
	{
		super(parent);
	}
}
