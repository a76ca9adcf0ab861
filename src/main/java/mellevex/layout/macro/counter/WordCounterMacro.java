package mellevex.layout.macro.counter;

import mellevex.layout.LayoutPart;

/** The number of words (runs of non-blank characters) of the field named by "content". */
public class WordCounterMacro extends CharCounterMacro
{
	public WordCounterMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected int count(String svalue)
	{
		String s = svalue.trim();
		return s.length() == 0 ? 0 : s.split("\\s+").length;
	}

	protected String jsCount()
	{
		return "(v.trim()==\"\" ? 0 : v.trim().split(/\\s+/).length)";
	}
}
