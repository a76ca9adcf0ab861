package mellevex.tables;

/** The look of a table: widths, spacing and colours of the top cells, the header and the rows. */
public class TableProperties
{
	private String m_swidth = "100%";
	private int m_icellPadding = 2;
	private int m_icellSpacing = 1;
	public String m_sheaderColor = "#C0C8D8";
	private String[] m_arowColors = { "#FFFFFF", "#EEF0F6" };
	public String m_stopColor = "#E4E8F0";

	public TableProperties()
	{
	}

	/** The background of a data row by its index, alternating the row colours. */
	public String getRowColor(int iRow)
	{
		return m_arowColors[iRow % m_arowColors.length];
	}

	/** The attributes of a table tag in this look. */
	public String getTableAttributes()
	{
		return "width=\"" + m_swidth + "\" cellpadding=\"" + m_icellPadding + "\" cellspacing=\"" + m_icellSpacing + "\" border=\"0\"";
	}
}
