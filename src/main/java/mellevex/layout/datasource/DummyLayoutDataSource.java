package mellevex.layout.datasource;

import java.util.Properties;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * Values for previewing a layout without a record: a field shows the macro's "preview" property,
 * else its UI name in brackets; every field is editable.
 */
public class DummyLayoutDataSource extends LayoutDataSource
{
	private Properties m_macroProps = new Properties();

	/** the properties of the macro being rendered */
	public void setMacroProps(Properties props)
	{
		m_macroProps = props == null ? new Properties() : props;
	}

	public String getValue(FieldPointer fp)
	{
		String s = m_macroProps.getProperty("preview");
		if (s != null)
			return s;
		String sname = IMBaseFieldManager.staticGetUiName(fp.m_sfieldID);
		return "[" + (sname == null ? fp.m_sfieldID : sname) + "]";
	}

	public String getFormInputName(FieldPointer fp)
	{
		String stable = fp.m_source.m_stable == null ? "preview" : fp.m_source.m_stable;
		return new FieldInstancePointer(new FieldPointer(stable, fp.m_sfieldID), "").composeFormInputName();
	}

	public boolean isEditable(FieldPointer fp)
	{
		return true;
	}
}
