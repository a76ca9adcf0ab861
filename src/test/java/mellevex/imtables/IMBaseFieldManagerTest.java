package mellevex.imtables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import mellevex.types.string.IMTypeLDSP;

public class IMBaseFieldManagerTest
{
	@Test
	public void fieldsOfTheManagersTables() throws Exception
	{
		assertEquals("LDAPID", IMBaseFieldManager.staticGetDbName("LDID"));
		assertEquals("USRAUTHTARGET", IMBaseFieldManager.staticGetDbName("USAT"));
		assertEquals("LDAP Server URI", IMBaseFieldManager.staticGetUiName("LDSU"));
		assertEquals("XXXX", IMBaseFieldManager.staticGetUiName("XXXX"));
		assertNull(IMBaseFieldManager.staticGetDbName("XXXX"));

		IMBaseFieldManager fm = new IMBaseFieldManager(new String[] {"Dcstudy", "SchedulerOrder"});
		assertEquals("Dcstudy", fm.getTable("0ZID"));
		assertEquals("ORDERNUM", fm.getDbName("0ZID"));
		assertEquals("ID", fm.getDbName("0ZID", "SchedulerOrder"));
		assertArrayEquals(new String[] {"Dcstudy", "SchedulerOrder"}, fm.getTables("0ZID"));
		assertEquals("PATIENTID", fm.getDbName("0PAI"));
		assertNull(fm.getTable("LDID"));
		assertEquals("0ZID", fm.getFieldID("SchedulerOrder", "id"));

		fm = new IMBaseFieldManager(new String[] {"LdapConfig"});
		assertArrayEquals(new String[] {"LDID", "LDSU", "LDSB", "LDUF", "LDBD", "LDSP"}, fm.getFieldIDs());
		assertEquals(IMTypeLDSP.class, fm.getType("LDSP").getClass());
		assertEquals(0, fm.getFieldIDs("Dcstudy").length);
	}
}
