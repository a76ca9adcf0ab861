package mellevex.layout.macro.button;

import java.util.List;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;

/**
 * Adds a record to or removes one from a joined table of the entry being edited ("oper" add or
 * remove, "table" the joined table). The button submits cOp "RecordAdd:table:parent table:parent
 * row IDs" or "RecordRemove:table:row IDs" (row IDs encoded as FieldInstancePointer does);
 * LayoutImpl.doRefresh applies it to the entry through doRecordOperation and renders again.
 */
public class RecordButtonMacro extends ButtonMacro
{
	private static final String ADD = "add";
	private static final String REMOVE = "remove";
	private static final String OPADD = "RecordAdd";
	private static final String OPREMOVE = "RecordRemove";

	public RecordButtonMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		String soper = getRequiredProperty("oper");
		getRequiredProperty("table");
		if (!ADD.equals(soper) && !REMOVE.equals(soper))
			throw new IMException("Property \"oper\" of RecordButtonMacro must be \"" + ADD + "\" or \"" + REMOVE + "\", not \"" + soper + "\"!");
	}

	protected String getLabelKey()
	{
		return ADD.equals(getProperty("oper")) ? "BUTTON_RECORD_ADD" : "BUTTON_RECORD_REMOVE";
	}

	protected String getOperation()
	{
		return ADD.equals(getProperty("oper")) ? OPADD : OPREMOVE;
	}

	/** Shown in the editing modes where the record to act on (the parent for add) is there. */
	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return EDITING.equals(mode) && getRecordOperation(ds) != null;
	}

	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + submit(ds, getRecordOperation(ds));
	}

	private String getRecordOperation(LayoutDataSource ds)
	{
		if (!(ds instanceof DBLayoutDataSource))
			return null;
		DBLayoutDataSource dbds = (DBLayoutDataSource)ds;
		String stable = getProperty("table");
		if (REMOVE.equals(getProperty("oper")))
		{
			DBLDSRecord rec = dbds.getCurrentRecord(stable);
			return rec == null || rec.m_parent == null ? null : OPREMOVE + ":" + stable + ":" + FieldInstancePointer.encode(rec.m_rowID);
		}
		for (DBLayoutDataSource node : dbds.getSubtree())
			if (node.getJoinedTableNames().contains(stable))
			{
				DBLDSRecord parent = dbds.getCurrentRecord(node.getTable());
				return parent == null ? null : OPADD + ":" + stable + ":" + node.getTable() + ":" + FieldInstancePointer.encode(parent.m_rowID);
			}
		return null;
	}

	/**
	 * Applies the record operation in the request's cOp to the data source's entry: RecordAdd adds a
	 * record below its parent (a temporary row ID until saving gives it its DB key) and makes it the
	 * current one, RecordRemove removes the record. Other operations are left alone.
	 */
	public static void doRecordOperation(DBLayoutDataSource ds, IMSession session)
	{
		String sop = session.imRequest.getVal("cOp");
		if (sop == null || !sop.startsWith("Record"))
			return;
		String[] as = sop.split(":", -1);
		DBLDSEntry entry = ds.getEntry();
		if (OPADD.equals(as[0]) && as.length == 4)
		{
			DBLDSRecord parent = entry.getRecord(as[2], decode(as[3]));
			if (parent == null)
				throw new IllegalArgumentException("No record " + as[3] + " of " + as[2] + " to add a record of " + as[1] + " to");
			DBLDSRecord rec = entry.addRecord(as[1], parent);
			ds.setRepeatPointer(as[1], parent.m_children.get(as[1]).indexOf(rec));
		}
		else if (OPREMOVE.equals(as[0]) && as.length == 3)
		{
			if (entry.getRecord(as[1], decode(as[2])) == null)
				throw new IllegalArgumentException("No record " + as[2] + " of " + as[1] + " to remove");
			entry.removeRecord(as[1], decode(as[2]));
			ds.setRepeatPointer(as[1], 0);
		}
		else
			throw new IllegalArgumentException("Unknown record operation: " + sop);
	}

	/** The row IDs; an empty text is the one empty ID of a record not given an ID yet. */
	private static List<String> decode(String s)
	{
		List<String> l = FieldInstancePointer.decode(s);
		if (l.isEmpty())
			l.add("");
		return l;
	}
}
