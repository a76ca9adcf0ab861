package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Everything a Table needs: its page, which controls it offers (field choice, filters, sorts,
 * export), the field manager, the params, the look, the result, the top cells and the extra
 * columns ("_FIRST", "_LAST" or after a field ID).
 */
public class TableDescriptor
{
	private String m_spage;
	private boolean m_bselectFields;
	private boolean m_bfilter;
	private boolean m_bsort;
	private boolean m_bexport;
	private IMBaseFieldManager m_fieldManager;
	private TableParams m_params = new TableParams();
	private TableProperties m_properties = new TableProperties();
	private Result m_result;
	private int m_isortDepth = 1;
	private List<TopCell> m_topCells = new ArrayList<TopCell>();
	private Map<String, List<Column>> m_extraColumns = new LinkedHashMap<String, List<Column>>();

	public TableDescriptor()
	{
	}

	public TableDescriptor(String spage, boolean bselectFields, boolean bfilter, boolean bsort, boolean bexport)
	{
		m_spage = spage;
		m_bselectFields = bselectFields;
		m_bfilter = bfilter;
		m_bsort = bsort;
		m_bexport = bexport;
	}

	public String getPage()
	{
		return m_spage;
	}

	public boolean canSelectFields()
	{
		return m_bselectFields;
	}

	public boolean canFilter()
	{
		return m_bfilter;
	}

	public boolean canSort()
	{
		return m_bsort;
	}

	public boolean canExport()
	{
		return m_bexport;
	}

	public void addExtraColumn(String sposition, Column column)
	{
		List<Column> l = m_extraColumns.get(sposition);
		if (l == null)
			m_extraColumns.put(sposition, l = new ArrayList<Column>());
		l.add(column);
	}

	/** The extra columns at a position, none if there are none. */
	public List<Column> getExtraColumns(String sposition)
	{
		List<Column> l = m_extraColumns.get(sposition);
		return l == null ? new ArrayList<Column>() : l;
	}

	public IMBaseFieldManager getFieldManager()
	{
		return m_fieldManager;
	}

	public void setFieldManager(IMBaseFieldManager fieldManager)
	{
		m_fieldManager = fieldManager;
	}

	/** The filters in use (field ID -> value). */
	public Properties getFilters()
	{
		return m_params.getFilters();
	}

	public TableParams getTableParams()
	{
		return m_params;
	}

	public void setTableParams(TableParams params)
	{
		m_params = params;
	}

	public TableProperties getTableProperties()
	{
		return m_properties;
	}

	public void setTableProperties(TableProperties properties)
	{
		m_properties = properties;
	}

	public Result getResult()
	{
		return m_result;
	}

	public void setResult(Result result)
	{
		m_result = result;
	}

	public int getSortDepth()
	{
		return m_isortDepth;
	}

	public void setSortDepth(int isortDepth)
	{
		m_isortDepth = isortDepth;
	}

	public List<TopCell> getTopCells()
	{
		return m_topCells;
	}

	public void setTopCells(List<TopCell> topCells)
	{
		m_topCells = topCells;
	}
}
