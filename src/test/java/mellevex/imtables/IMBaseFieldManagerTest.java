/*
 * Checks IMBaseFieldManager's static mapping from four-letter field IDs to database columns and UI
 * names, per table for a field kept in several tables, and the field IDs listed for LdapConfig.
 */
package mellevex.imtables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IMBaseFieldManagerTest
{
	@Test
	public void fieldsOfTheManagersTables() throws Exception
	{
		assertEquals("LDAPID", IMBaseFieldManager.staticGetDbName("LDID"));
		assertEquals("USRAUTHTARGET", IMBaseFieldManager.staticGetDbName("USAT"));
		assertEquals("LDAP Server URI", IMBaseFieldManager.staticGetUiName("LDSU"));
		// An unknown ID is shown by its own text but has no column.
		assertEquals("XXXX", IMBaseFieldManager.staticGetUiName("XXXX"));
		assertNull(IMBaseFieldManager.staticGetDbName("XXXX"));
		// a field kept in several tables has a column in each
		assertEquals("ORDERNUM", IMBaseFieldManager.staticGetDbName("0ZID", "Dcstudy"));
		assertEquals("ID", IMBaseFieldManager.staticGetDbName("0ZID", "SchedulerOrder"));
		assertNull(IMBaseFieldManager.staticGetDbName("LDID", "Dcstudy"));

		assertArrayEquals(new String[] {"LDID", "LDSU", "LDSB", "LDUF", "LDBD", "LDSP"}, new IMBaseFieldManager(new String[] {"LdapConfig"}).getFieldIDs());
	}
}
