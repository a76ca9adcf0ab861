package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * How many key images the study (field in "content", SYUI by default) has: the key object
 * selections made on it.
 */
public class KeyImagesCounterMacro extends GenericDBLabelMacro
{
	private static final String KOS_SOPCLASS = "1.2.840.10008.5.1.4.1.1.88.59";

	public KeyImagesCounterMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultField()
	{
		return "SYUI";
	}

	protected String format(String svalue, LayoutDataSource ds)
	{
		return "<span class=\"keyImages\">" + message("LABEL_KEYIMAGES", getObjects(svalue, "SOPCLUID=?", KOS_SOPCLASS).size()) + "</span>";
	}
}
