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

	private final String m_sdevice;
	private String m_scdWriter;

	public DeviceConfig(String sdevice)
	{
		m_sdevice = sdevice;
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select CDWRITER from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
			ps.setString(1, sdevice);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				m_scdWriter = rs.getString("CDWRITER");
			rs.close();
			ps.close();
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("DeviceConfig", "device " + m_sdevice + ": " + Helper.throwable2String(e));
		}
	}

	/** whether the device writes CDs (CDWRITER 'Y' or 'N'); UNDEFINED without a row or value */
	public DcBool getCDWriterFlag()
	{
		if ("Y".equalsIgnoreCase(m_scdWriter))
			return DcBool.TRUE;
		if ("N".equalsIgnoreCase(m_scdWriter))
			return DcBool.FALSE;
		return DcBool.UNDEFINED;
	}
}
