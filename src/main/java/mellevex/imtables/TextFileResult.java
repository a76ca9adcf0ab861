package mellevex.imtables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

/**
 * A result whose rows come from a text file: createTextFile writes TMP/txt.<m_resultID>.content,
 * one row per line, the values of m_fields URL-encoded and separated by spaces, and names in
 * m_metaData the fields and sorts of the file; objectInit then reads it.
 */
public abstract class TextFileResult extends Result
{
	/** The file's columns and its order: sorts "a_<field>" ascending, "d_<field>" descending. */
	static class MetaData
	{
		private String[] m_afields = new String[0];
		private String[] m_asorts = new String[0];

		public void setFields(String[] afields)
		{
			m_afields = afields;
		}

		public void setSorts(String[] asorts)
		{
			m_asorts = asorts;
		}
	}

	protected String[] m_fields;
	protected String m_resultID;
	protected MetaData m_metaData = new MetaData();
	private List<String[]> m_rows = new ArrayList<String[]>();
	private int m_irow = -1;

	public TextFileResult(TableDescriptor descriptor)
	{
		super(descriptor);
	}

	/** The fields the row ID is made of. */
	public abstract String[] getIDFields();

	/** Writes the content file; false when it can't be made (the result is then empty). */
	protected abstract boolean createTextFile();

	/**
	 * Fetches the table's fields plus the ID fields: makes the content file and reads its rows,
	 * ordered by the table's sorts, or else by the file's own.
	 */
	public void objectInit()
	{
		Set<String> fields = new LinkedHashSet<String>(Arrays.asList(m_descriptor.getTableParams().getFields()));
		fields.addAll(Arrays.asList(getIDFields()));
		m_fields = fields.toArray(new String[0]);
		m_resultID = Helper.getCounter() + "_" + System.currentTimeMillis();
		m_rows.clear();
		m_irow = -1;
		if (!createTextFile())
			return;
		String scontent = Helper.readTextFile(IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content");
		if (scontent == null)
			return;
		for (String sline : scontent.split("\n"))
		{
			if (sline.length() == 0)
				continue;
			String[] avalues = sline.split(" ", -1);
			for (int i = 0; i < avalues.length; i++)
				avalues[i] = Helper.URLDecode(avalues[i]);
			m_rows.add(avalues);
		}
		List<String> sorts = new ArrayList<String>();
		for (String s : m_descriptor.getTableParams().getSorts())
			sorts.add(s.startsWith("-") ? "d_" + s.substring(1) : "a_" + s);
		if (sorts.isEmpty())
			sorts.addAll(Arrays.asList(m_metaData.m_asorts));
		Comparator<String[]> cmp = null;
		for (String s : sorts)
		{
			final int icol = Arrays.asList(m_metaData.m_afields).indexOf(s.substring(2));
			if (icol == -1)
				continue;
			Comparator<String[]> c = Comparator.comparing((String[] a) -> icol < a.length ? a[icol] : "");
			if (s.startsWith("d_"))
				c = c.reversed();
			cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		if (cmp != null)
			m_rows.sort(cmp);
	}

	public boolean next()
	{
		return ++m_irow < m_rows.size();
	}

	public String getValue(String sfieldID)
	{
		int icol = Arrays.asList(m_metaData.m_afields).indexOf(sfieldID);
		if (m_irow < 0 || m_irow >= m_rows.size() || icol == -1 || icol >= m_rows.get(m_irow).length)
			return null;
		return m_rows.get(m_irow)[icol];
	}

	/** The ID fields' values of the current row, joined by commas. */
	public String getRowID()
	{
		StringBuilder sb = new StringBuilder();
		for (String s : getIDFields())
		{
			String svalue = getValue(s);
			sb.append(sb.length() > 0 ? "," : "").append(svalue == null ? "" : svalue);
		}
		return sb.toString();
	}
}
