package mellevex.layout.datasource;

import mellevex.layout.datasource.pointer.FieldPointer;

/** What a layout reads its field values from when it is rendered. */
public abstract class LayoutDataSource
{
	/** the field's value in the current record; null when it has none */
	public abstract String getValue(FieldPointer fp);

	public String getValue(FieldPointer fp, String sdefault)
	{
		String s = getValue(fp);
		return s == null ? sdefault : s;
	}

	/** the name of the form input that carries the field of the current record */
	public abstract String getFormInputName(FieldPointer fp);

	public abstract boolean isEditable(FieldPointer fp);
}
