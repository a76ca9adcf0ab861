package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field definitions: field ID to table, DB column, UI name and type code, read from the data file
 * fielddefs.txt on the class path. An instance covers the fields of the tables it is made for.
 */
public class IMBaseFieldManager
{
	private static final String FIELDDEFS = "/fielddefs.txt";

	/** One line of the data file for one table. */
	private static class FieldDef
	{
		String m_sfieldID;
		String m_stable;
		String m_sdbName;
		String m_stype;
		String m_suiName;
	}

	/** all definitions in file order */
	private static List<FieldDef> s_defs;

	/** field ID to its definition in the first of the manager's tables holding it */
	private final Map<String, FieldDef> m_fields = new LinkedHashMap<String, FieldDef>();

	/**
	 * @param tables the table names (as the settings resolve them) the manager covers; their order
	 * decides which table a field kept in several of them belongs to
	 */
	public IMBaseFieldManager(String[] tables)
	{
		for (String sTable : tables == null ? new String[0] : tables)
			for (FieldDef def : getDefs())
				if (def.m_stable.equals(sTable) && !m_fields.containsKey(def.m_sfieldID))
					m_fields.put(def.m_sfieldID, def);
	}

	private static synchronized List<FieldDef> getDefs()
	{
		if (s_defs != null)
			return s_defs;
		List<FieldDef> defs = new ArrayList<FieldDef>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
			IMBaseFieldManager.class.getResourceAsStream(FIELDDEFS), StandardCharsets.UTF_8)))
		{
			String sLine;
			while ((sLine = in.readLine()) != null)
			{
				sLine = sLine.trim();
				if (sLine.length() == 0 || sLine.startsWith("#"))
					continue;
				String[] as = sLine.split("\\|", 5);
				if (as.length < 5)
					throw new IllegalStateException(FIELDDEFS + ": bad line " + sLine);
				for (String sTable : as[1].split(","))
				{
					FieldDef def = new FieldDef();
					def.m_sfieldID = as[0].trim();
					String sSetting = IMEnvBase.getEnv(sTable.trim());
					def.m_stable = sSetting != null ? sSetting : sTable.trim();
					def.m_sdbName = as[2].trim();
					def.m_stype = as[3].trim();
					def.m_suiName = as[4].trim();
					defs.add(def);
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(FIELDDEFS + " can't be read: " + e);
		}
		s_defs = defs;
		return defs;
	}

	/** @return the first definition of the field, that of its own table; null if unknown */
	private static FieldDef staticGetDef(String sfieldID)
	{
		for (FieldDef def : getDefs())
			if (def.m_sfieldID.equals(sfieldID))
				return def;
		return null;
	}

	/** @return the DB column of the field in its own table; null for an unknown field */
	public static String staticGetDbName(String sfieldID)
	{
		FieldDef def = staticGetDef(sfieldID);
		return def == null ? null : def.m_sdbName;
	}

	/** @return the UI name of the field; the field ID itself for an unknown field */
	public static String staticGetUiName(String sfieldID)
	{
		FieldDef def = staticGetDef(sfieldID);
		return def == null ? sfieldID : def.m_suiName;
	}

	/** @return the field's own table; null for an unknown field */
	public static String staticGetTable(String sfieldID)
	{
		FieldDef def = staticGetDef(sfieldID);
		return def == null ? null : def.m_stable;
	}

	/** @return the type code of the field; null for an unknown field */
	public static String staticGetTypeCode(String sfieldID)
	{
		FieldDef def = staticGetDef(sfieldID);
		return def == null ? null : def.m_stype;
	}

	/** @return the DB column of the field in the given table; null if the table doesn't hold it */
	public static String staticGetDbName(String sfieldID, String stable)
	{
		for (FieldDef def : getDefs())
			if (def.m_sfieldID.equals(sfieldID) && def.m_stable.equals(stable))
				return def.m_sdbName;
		return null;
	}

	/** @return the field IDs the table holds, in file order */
	public static String[] staticGetFieldIDs(String stable)
	{
		List<String> ls = new ArrayList<String>();
		for (FieldDef def : getDefs())
			if (def.m_stable.equals(stable) && !ls.contains(def.m_sfieldID))
				ls.add(def.m_sfieldID);
		return ls.toArray(new String[ls.size()]);
	}

	/** @return the field IDs of all tables of this manager */
	public String[] getFieldIDs()
	{
		return m_fields.keySet().toArray(new String[m_fields.size()]);
	}

	public String getUiName(String sfieldID)
	{
		FieldDef def = m_fields.get(sfieldID);
		return def == null ? staticGetUiName(sfieldID) : def.m_suiName;
	}

	public String getTypeCode(String sfieldID)
	{
		FieldDef def = m_fields.get(sfieldID);
		return def == null ? staticGetTypeCode(sfieldID) : def.m_stype;
	}
}
