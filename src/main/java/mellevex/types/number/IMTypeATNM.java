package mellevex.types.number;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

/**
 * Attachment number of an object: objects attached to a study (scanned documents as secondary
 * captures, PDFs) count from 1; other objects have none (null or 0).<br>
 * The clauses are SQL conditions over the object table's columns.
 */
public class IMTypeATNM extends IMType
{
	private static final String SC_SOPCLASS = "1.2.840.10008.5.1.4.1.1.7";
	private static final String PDF_SOPCLASS = "1.2.840.10008.5.1.4.1.1.104.1";

	/** @return the condition that an object is an attachment */
	public static String isAttachmentClause()
	{
		return "(COALESCE(" + IMBaseFieldManager.staticGetDbName("ATNM") + ",0)>0)";
	}

	/** @return the condition that an object is a secondary capture attachment */
	public static String isSCAttachmentClause()
	{
		return isAttachmentOfClass(SC_SOPCLASS);
	}

	/** @return the condition that an object is a PDF attachment */
	public static String isPDFAttachmentClause()
	{
		return isAttachmentOfClass(PDF_SOPCLASS);
	}

	private static String isAttachmentOfClass(String sSopClass)
	{
		return "(" + isAttachmentClause() + " AND " + IMBaseFieldManager.staticGetDbName("SOCL") + "='" + sSopClass + "')";
	}
}
