package mellevex.layout.datasource.pointer;

import java.io.Serializable;
import java.util.Objects;

import mellevex.layout.LayoutPart;

/**
 * Points at a field (by field ID) of a source table. The table may be null when a layout part
 * names no table; the data source then takes the first of its tables holding the field.
 */
public class FieldPointer implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The source a pointer refers to: a table, equal by name. */
	public static class Source implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public final String m_stable;

		Source(String stable)
		{
			m_stable = stable;
		}

		public boolean equals(Object obj)
		{
			return obj instanceof Source && Objects.equals(m_stable, ((Source)obj).m_stable);
		}

		public int hashCode()
		{
			return Objects.hashCode(m_stable);
		}

		public String toString()
		{
			return m_stable;
		}
	}

	public final Source m_source;
	public final String m_sfieldID;

	public FieldPointer(String stable, String sfieldID)
	{
		m_source = new Source(stable);
		m_sfieldID = sfieldID;
	}

	/** The field of a layout part; its "table" property names the table, if any. */
	public FieldPointer(LayoutPart part, String sfieldID)
	{
		this(part.getProperty("table"), sfieldID);
	}

	public FieldPointer(FieldPointer fp)
	{
		m_source = fp.m_source;
		m_sfieldID = fp.m_sfieldID;
	}

	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != FieldPointer.class)
			return false;
		FieldPointer b = (FieldPointer)obj;
		return m_source.equals(b.m_source) && Objects.equals(m_sfieldID, b.m_sfieldID);
	}

	public int hashCode()
	{
		return m_source.hashCode() * 31 + Objects.hashCode(m_sfieldID);
	}

	public String toString()
	{
		return m_source + "." + m_sfieldID;
	}

	/** A char as a number in the largest radix ('&' gives "12"). */
	public static String maxRadEncode(char ch)
	{
		return Integer.toString(ch, Character.MAX_RADIX);
	}

	public static char maxRadDecodeSingle(String s)
	{
		return (char)Integer.parseInt(s, Character.MAX_RADIX);
	}
}
