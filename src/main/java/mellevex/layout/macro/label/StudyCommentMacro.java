package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.FormInputMacro;

/** The study's comments (field in "content", SYCM by default) with their line breaks. */
public class StudyCommentMacro extends GenericDBLabelMacro
{
	public StudyCommentMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultField()
	{
		return "SYCM";
	}

	protected String format(String svalue, LayoutDataSource ds)
	{
		return "<div class=\"studyComment\">" + FormInputMacro.lines(svalue) + "</div>";
	}
}
