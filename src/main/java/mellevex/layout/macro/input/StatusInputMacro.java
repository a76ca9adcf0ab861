/*
 * Builds the drop-down's choices from the field's enumerated type instead of an "options"
 * property. Setup rejects fields whose type is not an enumeration, and each enumerated value
 * becomes an option labelled with the type's display text.
 */
package mellevex.layout.macro.input;

import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;

/** A drop-down of the statuses the field's enumerated type knows, each shown by its name. */
public class StatusInputMacro extends SelectInputMacro
{
	public StatusInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected void checkOptions() throws IMException
	{
		if (!(getType() instanceof IMTypeEnum))
			throw new IMException("Field \"" + m_field.m_sfieldID + "\" of StatusInputMacro has no enumerated type!");
	}

	protected List<String[]> getOptions(LayoutDataSource ds)
	{
		List<String[]> options = new ArrayList<String[]>();
		try
		{
			IMType type = getType();
			// The cast relies on checkOptions having passed at setup. If getType fails, the list
			// stays empty, so only the current value and possibly an empty choice are offered.
			for (String s : ((IMTypeEnum)type).enumValues())
				options.add(new String[] { s, type.displayText(s) });
		}
		catch (IMException e)
		{
		}
		return options;
	}
}
