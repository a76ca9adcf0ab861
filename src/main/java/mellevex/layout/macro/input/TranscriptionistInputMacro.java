package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;

/** A drop-down of the users holding the transcriptionist right (T), with an empty choice for none. */
public class TranscriptionistInputMacro extends RadiologistInputMacro
{
	public TranscriptionistInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getDefaultRight()
	{
		return "T";
	}
}
