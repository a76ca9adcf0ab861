package mellevex.layout.macro.url;

import java.util.List;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * A link to the list page of the layout type "layout" showing the records that refer to the
 * current record: filtered on the fields that layout joins the current record's table by.
 */
public class ListURLMacro extends URLMacro
{
	public ListURLMacro(LayoutPart parent)
	{
		super(parent, null);
	}

	public void checkProperties() throws IMException
	{
		getRequiredProperty("layout");
		super.checkProperties();
	}

	protected String getURL(LayoutDataSource ds)
	{
		String slayout = getProperty("layout");
		DBLayoutDataSource target = getLayoutDS(slayout);
		String stable = getTable(ds);
		if (target == null)
			return null;
		List<FieldPointer> fields = stable == null ? target.getIDField() : target.getIDField(stable);
		String squery = query(ds, stable, fields, "qf_");
		return squery == null ? null : DBLayoutFactory.getDefaultPage(slayout) + "?" + squery.substring(1);
	}
}
