/*
 * Supplies the operation log's action names as the values of an enumeration field, in
 * case-insensitive sorted order.
 */
package mellevex.types.enumeration;

import mellevex.util.Helper;

/**
 * Actions of the operation log entries (OperLogEntry, the log viewer's action filter).
 */
public class IMTypeACTN extends IMTypeEnum
{
	/**
	 * Sorted once when the class loads; entries that differ only in case, such as Create and
	 * create or Edit and edit, stay as separate values.
	 */
	private static final String[] ACTIONS = Helper.sortCaseInSensitive(new String[] {
		"acknowledge", "acknowledgewebviewer", "acquire", "componentrestart", "copy", "Create", "Delete", "delete",
		"detach", "deviceadd", "devicedelete", "deviceedit", "devicehl7", "deviceprintercfg", "deviceqrsettings", "deviceservices",
		"Edit", "edit", "editreport", "endcdsession", "export", "fax", "fwd", "import", "importusers", "mainst", "merge",
		"mergeautocorrectionchanged", "mergecorrectionchanged", "mergepatient", "mergesources", "moveshortcut",
		"open", "order", "patientfolder", "prefetch", "print", "put_to_archive", "put_to_noarchive", "qrarmove",
		"qrwlmove", "quickview", "report", "reportfwd", "retreive", "servercorrection", "serverdicom", "serverdisk",
		"serverfiltered", "serverhl7", "serverinstiution", "serverlocalip", "servernormality", "serverpriors", "serverproduct",
		"serverregular", "serversecurity", "servertimer", "shortcut", "signon", "start", "status", "stop",
		"timestamp", "unfinal", "userCREATE", "userDELETE", "userMODIFY", "viewreport", "webviewer"});

	public String[] enumValues()
	{
		// Returns a copy, so a caller that changes the array can't alter or reorder the shared
		// sorted list.
		return ACTIONS.clone();
	}
}
