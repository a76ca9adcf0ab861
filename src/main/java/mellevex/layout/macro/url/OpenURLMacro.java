package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A link opening a record for editing on its layout's page: the current record, or with "layout"
 * the record of that type the current record names by its ID field (e.g. an order's patient).
 */
public class OpenURLMacro extends URLMacro
{
	public OpenURLMacro(LayoutPart parent)
	{
		super(parent, null);
	}

	protected String getURL(LayoutDataSource ds)
	{
		String slayout = getLayoutType(ds);
		DBLayoutDataSource target = getLayoutDS(slayout);
		if (target == null)
			return null;
		String stable = getProperty("layout") == null ? getTable(ds) : null;
		String squery = query(ds, stable, target.getIDField(), "c");
		return squery == null ? null : DBLayoutFactory.getDefaultPage(slayout) + "?cOp=Edit" + squery;
	}

	/** The layout type the "layout" property names, else the data source's. */
	private String getLayoutType(LayoutDataSource ds)
	{
		if (getProperty("layout") != null)
			return getProperty("layout");
		return ds instanceof DBLayoutDataSource ? getShortLayoutType(((DBLayoutDataSource)ds).getLayoutType()) : null;
	}
}
