/*
 * Identifies a record by its table and the values of its ID fields; equals and hashCode both use
 * these, so two pointers with the same table and the same IDs in the same order are equal.
 */
package mellevex.layout.datasource.pointer;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/** Points at a record: a table and the values of its ID fields. Equal by value. */
public class RecordPointer implements Serializable
{
	private static final long serialVersionUID = 1L;
	public final FieldPointer.Source m_source;
	public final List<String> m_rowIDs;

	public RecordPointer(String stable, List<String> rowIDs)
	{
		m_source = new FieldPointer.Source(stable);
		// Copies the IDs, so later changes to the caller's list leave the pointer unchanged; null
		// gives an empty list.
		m_rowIDs = rowIDs == null ? new Vector<String>() : new Vector<String>(rowIDs);
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof RecordPointer))
			return false;
		RecordPointer b = (RecordPointer)obj;
		return m_source.equals(b.m_source) && m_rowIDs.equals(b.m_rowIDs);
	}

	public int hashCode()
	{
		return m_source.hashCode() * 31 + m_rowIDs.hashCode();
	}

	public String toString()
	{
		return m_source + m_rowIDs.toString();
	}
}
