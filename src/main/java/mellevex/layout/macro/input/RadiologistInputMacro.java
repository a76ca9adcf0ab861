package mellevex.layout.macro.input;

import java.util.List;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A drop-down of the users holding the radiologist right (R; the "right" property may name
 * another), with an empty choice for none.
 */
public class RadiologistInputMacro extends SelectInputMacro
{
	public RadiologistInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected void checkOptions()
	{
	}

	protected String getDefaultRight()
	{
		return "R";
	}

	protected boolean hasEmptyOption()
	{
		return true;
	}

	protected List<String[]> getOptions(LayoutDataSource ds)
	{
		String sright = m_properties.getProperty("right", getDefaultRight());
		return query("SELECT ID, ID FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE RIGHTS LIKE ? ORDER BY ID",
			"%" + sright.replace("%", "\\%").replace("_", "\\_") + "%");
	}
}
