package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * The field named by "content": its type's input in an editing mode where the data source lets it
 * be edited, its type's display otherwise.
 */
public class GenericDBInputMacro extends InputMacro
{
	protected FieldPointer m_field;

	public GenericDBInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		m_field = getContentField();
	}

	public FieldPointer getFieldPointer()
	{
		return m_field;
	}

	public String getHtml(String prefix, OperatingMode mode, LayoutDataSource dataSource, String table)
	{
		if (EDITING.equals(mode) && isEditable(m_field, dataSource))
			return getInputHtml(m_field, dataSource);
		return getDisplayHtml(m_field, dataSource);
	}
}
