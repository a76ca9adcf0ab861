package mellevex.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** A device's settings from its row in the target table. */
public class DeviceConfig
{
	public enum DcBool
	{
		TRUE, FALSE, UNDEFINED
	}

	private DcBool m_cdWriter = DcBool.UNDEFINED;

	public DeviceConfig(String sdevice)
	{
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select CDWRITER from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?"))
		{
			ps.setString(1, sdevice);
			ResultSet rs = ps.executeQuery();
			String s = rs.next() ? rs.getString("CDWRITER") : null;
			if ("Y".equalsIgnoreCase(s))
				m_cdWriter = DcBool.TRUE;
			else if ("N".equalsIgnoreCase(s))
				m_cdWriter = DcBool.FALSE;
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("DeviceConfig", "device " + sdevice + ": " + Helper.throwable2String(e));
		}
	}

	/** whether the device writes CDs (CDWRITER 'Y' or 'N'); UNDEFINED without a row or value */
	public DcBool getCDWriterFlag()
	{
		return m_cdWriter;
	}
}
