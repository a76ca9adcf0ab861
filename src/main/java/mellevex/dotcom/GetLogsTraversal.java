package mellevex.dotcom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * Collects the operation log of every device of the site by running the log command on each; this
 * machine is the only device. Each device's part is "DEVICE=<id>", then "STARTTIME=YYYYMMDD_HHMMSS"
 * (its clock when it answered), then its log lines.
 */
public class GetLogsTraversal
{
	private final List<String> m_command;

	public GetLogsTraversal(List<String> command)
	{
		m_command = command;
	}

	/** The collected output; an IllegalStateException when the command fails on a device. */
	public String doAndCall(IMSession session)
	{
		String sself = DotcomConfig.selfId();
		if (sself == null)
			throw new IllegalStateException("GetLogsTraversal: this device has no ID (DOTCOM_ID)");
		String sstart = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		RunCommandResult rcr = Helper.runCommandEx(m_command.toArray(new String[0]));
		if (rcr.getExitCode() != 0)
			throw new IllegalStateException("GetLogsTraversal: " + Helper.array2String(m_command.toArray()) + " on " + sself + " returned " + rcr);
		String sout = rcr.getOutput();
		return "DEVICE=" + sself + "\nSTARTTIME=" + sstart + "\n" + sout + (sout.length() == 0 || sout.endsWith("\n") ? "" : "\n");
	}
}
