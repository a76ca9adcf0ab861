package mellevex.layout.macro.label;

import java.util.List;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * The thumbnails of the images of the study's report (the frames of its PbR objects, class
 * PBREPORT_SOPCLASS), each by its frame ID; a note when the report has none.
 */
public class ReportImagesMacro extends GenericDBLabelMacro
{
	public ReportImagesMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultField()
	{
		return "SYUI";
	}

	protected String format(String svalue, LayoutDataSource ds)
	{
		List<String[]> objects = getObjects(svalue, "SOPCLUID=?", IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
		StringBuilder sb = new StringBuilder();
		for (String[] object : objects)
		{
			int n = object[1] == null ? 1 : Math.max(1, Integer.parseInt(object[1]));
			for (int i = 1; i <= n; i++)
				sb.append("<img class=\"reportImage\" src=\"/cases/frame.jsp?cFrame=")
					.append(Helper.htmlEncode(Helper.URLEncode(svalue + "/" + object[0] + "_" + i + ".128x128t.cw1")))
					.append("\" alt=\"").append(Helper.htmlEncode(object[0])).append("\">");
		}
		return sb.length() == 0 ? Helper.htmlEncode(LocalizedMessage.getSimpleMessage("LABEL_NOREPORTIMAGES")) : sb.toString();
	}
}
