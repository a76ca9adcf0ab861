package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** The users and their study folders. */
public class FolderToolbox
{
	/** The IDs of all users of ACCESSTBL, sorted. */
	public static List<String> getAllUsers() throws SQLException
	{
		List<String> l = new ArrayList<String>();
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT ID FROM " + IMEnvBase.getEnv("ACCESSTBL") + " ORDER BY ID"))
		{
			ResultSet rs = st.executeQuery();
			while (rs.next())
				l.add(rs.getString(1));
		}
		return l;
	}

	/** The directory of the owner's folder (USERS_DATA/owner/folders/name). */
	public static String getFolder(String sOwner, String sName)
	{
		return IMEnvBase.getEnv("USERS_DATA") + "/" + sOwner + "/folders/" + sName;
	}
}
