package mellevex.jsputil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import mellevex.imsession.IMEnvBase;

/** The DICOM server's product type (setting PRODUCT_TYPE). */
public class DicomSrvToolbox
{
	/** Product type to the postfix that the names of its own plugin files carry before ".plx". */
	public static final Map<String, String> PRODUCT_TYPE_PREFIXES;
	static
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("PACS", "");
		m.put("LITE", "_Lite");
		m.put("VIEWER", "_Viewer");
		PRODUCT_TYPE_PREFIXES = Collections.unmodifiableMap(m);
	}

	/** The postfix of this site's product type; "" for an unknown or missing type. */
	public static String getProductTypePrefix()
	{
		String s = PRODUCT_TYPE_PREFIXES.get(IMEnvBase.getEnv("PRODUCT_TYPE"));
		return s == null ? "" : s;
	}
}
