package mellevex.layout.macro;

import org.junit.Test;
import mellevex.TestEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.*;

public class ScratchH8Test
{
	@Test
	public void all() throws Exception
	{
		TestEnv.setUp();
		TestEnv.sql("INSERT INTO Dcstudy (STYIUID, PNAME, MAINSTATUS) VALUES ('sc1', 'A^B', 'F')");
		TestEnv.session("admin");
		String[] types = { "input", "label", "misc", "url" };
		for (String t : types)
			for (String st : Macro.getSubtypes(t))
			{
				Macro m = ButtonMacroTest.macro("type=\"" + t + "\" subtype=\"" + st + "\" content=\"PANM\" options=\"a,b\" right=\"A\" limit=\"PANM\" text=\"t\" src=\"s\" expression=\"{PANM}\" layout=\"task\"");
				for (OperatingMode mode : new OperatingMode[] { LayoutPart.VIEWING, LayoutPart.EDITING, LayoutPart.CREATE })
				{
					LayoutDataSource[] dss = { new DummyLayoutDataSource(), ButtonMacroTest.ds("pacsStudy", mode == LayoutPart.CREATE ? null : "sc1") };
					for (LayoutDataSource ds : dss)
					{
						String s = m.m_serror != null ? "ERR " + m.m_serror : m.getMacroHtml("", mode, ds, null);
						System.out.println("H8 " + t + "/" + st + " " + mode + " " + ds.getClass().getSimpleName() + ": " + s.replace("\n", " ").substring(0, Math.min(150, s.length())));
					}
				}
			}
	}
}
