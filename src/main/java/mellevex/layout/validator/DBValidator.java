package mellevex.layout.validator;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * A validator of the record a layout form edits, read from its data source: preValidate names
 * the mandatory fields, validate checks the rest. Errors refuse the save; warnings are logged
 * after it (Validator.makeLogs). Both are plain texts.
 */
public abstract class DBValidator
{
	protected List<String> m_errors = new ArrayList<String>();
	protected List<String> m_warnings = new ArrayList<String>();
	private DBLayoutDataSource m_dbLDS;

	public DBValidator()
	{
	}

	void init(DBLayoutDataSource dbLDS)
	{
		m_dbLDS = dbLDS;
	}

	protected void preValidate()
	{
	}

	public void validate()
	{
	}

	/** The value of a field of the root record; "" when empty. */
	public String getValue(String sfieldID)
	{
		String s = m_dbLDS.getEntry().getRootRecord().getValue(sfieldID);
		return s == null ? "" : s;
	}

	/** Adds an error if the field is empty. */
	public void setMandatoryError(String sfieldID)
	{
		if (getValue(sfieldID).trim().length() == 0)
			m_errors.add(LocalizedMessage.getCompoundMessage("VALIDATOR_MANDATORY", new Format[] { null }, new Object[] { IMBaseFieldManager.staticGetUiName(sfieldID) }, false));
	}

	/**
	 * Adds an error if another row of the root table has the field's value; the record itself (its
	 * stored ID, unless it is new) does not count. sKind names the records, a message key.
	 */
	public void mustBeUnique(String sfieldID, String sKind)
	{
		String sValue = getValue(sfieldID);
		if (sValue.length() == 0)
			return;
		DBLDSRecord root = m_dbLDS.getEntry().getRootRecord();
		String sOwnID = root.isNew() || root.m_rowID.isEmpty() || root.m_rowID.get(0) == null ? "" : root.m_rowID.get(0);
		String sIDColumn = IMBaseFieldManager.staticGetDbName(root.m_IDfields.get(0).m_sfieldID);
		String sColumn = IMBaseFieldManager.staticGetDbName(sfieldID);
		try
		{
			PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT COUNT(*) FROM " + m_dbLDS.getTable() + " WHERE " + sColumn + "=?" + (sOwnID.length() == 0 ? "" : " AND " + sIDColumn + "<>?"));
			st.setString(1, sValue);
			if (sOwnID.length() > 0)
				st.setString(2, sOwnID);
			ResultSet rs = st.executeQuery();
			rs.next();
			if (rs.getInt(1) > 0)
				m_errors.add(LocalizedMessage.getCompoundMessage("VALIDATOR_NOT_UNIQUE", new Format[] { null, null, null }, new Object[] { IMBaseFieldManager.staticGetUiName(sfieldID), sValue, LocalizedMessage.getSimpleMessage(sKind) }, false));
			st.close();
		}
		catch (SQLException e)
		{
			Helper.defaultCatch(e);
			m_errors.add(e.getMessage());
		}
	}
}
