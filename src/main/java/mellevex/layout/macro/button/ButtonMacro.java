package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.macro.input.FormInputMacro;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

/**
 * Base of the buttons: a link around a localized dynamic button, shown in the modes the button
 * works in and a non-breaking space otherwise. By default a button submits the page's form with
 * its operation as cOp. Its label is the message BUTTON_ + its subtype in capitals; the "label"
 * property may name another message.
 */
public abstract class ButtonMacro extends Macro
{
	private final String m_sop;
	private final OperatingMode m_mode;
	private final boolean m_bstored;

	public ButtonMacro(LayoutPart parent)
	{
		this(parent, null, EDITING, false);
	}

	/**
	 * A button submitting the operation sop (null: none), shown in mode and its sub-modes (in
	 * every mode when null); with bstored only while a stored record is shown, not created.
	 */
	protected ButtonMacro(LayoutPart parent, String sop, OperatingMode mode, boolean bstored)
	{
		super(parent);
		m_sop = sop;
		m_mode = mode;
		m_bstored = bstored;
	}

	public void checkProperties() throws IMException
	{
	}

	/** The cOp value the button submits. */
	protected String getOperation()
	{
		return m_sop;
	}

	/** The message key of the button's label. */
	protected String getLabelKey()
	{
		return "BUTTON_" + getProperty(SUBTYPE).toUpperCase();
	}

	protected boolean isShown(OperatingMode mode, LayoutDataSource ds)
	{
		return (m_mode == null || m_mode.equals(mode)) && (!m_bstored || !CREATE.equalsStrict(mode) && hasStoredRecord(ds));
	}

	/** The link target: a javascript: call or a URL. */
	protected String getHref(LayoutDataSource ds)
	{
		return "javascript:" + submit(ds, getOperation());
	}

	public String getHtml(String indent, OperatingMode mode, LayoutDataSource dataSource, String table)
	{
		if (!isShown(mode, dataSource))
			return "&nbsp;";
		String skey = m_properties.getProperty("label", getLabelKey());
		String sstatus = getOperation() != null ? getOperation() : LocalizedMessage.getSimpleMessage(skey);
		return indent + "<A HREF=\"" + Helper.htmlEncode(getHref(dataSource)) + "\" "
			+ "onMouseOver=\"window.status='" + Helper.htmlEncode(FormInputMacro.js(sstatus)) + "'; return true\">"
			+ JSHelper.getJsLocalizedButton(skey, skey, true) + "</a>\n";
	}

	/** The script submitting the page's form with the operation, as SaveButtonMacro does. */
	protected static String submit(LayoutDataSource ds, String sop)
	{
		if (ds instanceof SingleStudyDataSource)
			return "submitEdit(self.document.editForm,'" + FormInputMacro.js(sop) + "');";
		return "doSubmit(self.document.saveForm,'" + FormInputMacro.js(sop) + "');";
	}

	/** The script running sscript when the user confirms the localized message. */
	protected static String confirmed(String smessageKey, String sscript)
	{
		return "if (confirm('" + FormInputMacro.js(LocalizedMessage.getSimpleMessage(smessageKey)) + "')) " + sscript;
	}

	/** The page to go back to: the request's cBack, else the browser's previous page. */
	protected static String getBackHref()
	{
		IMSession session = IMSession.getSession();
		String sback = session == null || session.imRequest == null ? null : session.imRequest.getVal("cBack");
		return sback == null || sback.length() == 0 || sback.trim().toLowerCase().startsWith("javascript:")
			? "javascript:history.back();" : sback;
	}

	/** Whether the data source shows a record stored in the DB (its main table's IDs are set and not new). */
	private static boolean hasStoredRecord(LayoutDataSource ds)
	{
		if (!(ds instanceof DBLayoutDataSource))
			return false;
		DBLayoutDataSource dbds = (DBLayoutDataSource)ds;
		for (FieldPointer fp : dbds.getIDField())
		{
			String s = dbds.getValue(fp);
			if (s == null || s.length() == 0)
				return false;
		}
		DBLDSRecord rec = dbds.getCurrentRecord(dbds.getTable());
		return rec != null && !rec.isNew();
	}
}
