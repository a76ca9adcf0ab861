package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.number.IMTypeATNM;

/** How many attachments the study (field in "content", SYUI by default) has. */
public class AttachmentsLabelMacro extends GenericDBLabelMacro
{
	public AttachmentsLabelMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultField()
	{
		return "SYUI";
	}

	protected String format(String svalue, LayoutDataSource ds)
	{
		return "<span class=\"attachments\">" + message("LABEL_ATTACHMENTS", getObjects(svalue, IMTypeATNM.isAttachmentClause()).size()) + "</span>";
	}
}
