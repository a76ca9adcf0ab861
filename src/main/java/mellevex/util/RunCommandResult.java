package mellevex.util;

/** Exit code and standard output of a finished command. */
public class RunCommandResult
{
	private final int m_iexitCode;
	private final String m_soutput;

	public RunCommandResult(int iExitCode, String sOutput)
	{
		m_iexitCode = iExitCode;
		m_soutput = sOutput;
	}

	public int getExitCode()
	{
		return m_iexitCode;
	}

	public String getOutput()
	{
		return m_soutput;
	}

	public String toString()
	{
		return "exit code " + m_iexitCode + ": " + m_soutput;
	}
}
