/*
 * Validates an LDAP configuration: LDID and LDSU are mandatory, LDID must be unique within
 * ldapConfPage, and reserved IDs get a localized error.
 */
package mellevex.layout.validator;

import mellevex.util.LocalizedMessage;

import java.util.HashSet;
import java.util.Set;

public class DefaultldapConfigValidator extends DBValidator
{
    private static Set<String> RESERVED_IDS = new HashSet<String>();
    static
    {
        RESERVED_IDS.add("EP");
        RESERVED_IDS.add("GROUP");
        RESERVED_IDS.add("SYSTEM");
    }
    
    protected void preValidate()
    {
    	setMandatoryError("LDID");
        setMandatoryError("LDSU");
    }
    
    public void validate()
    {
    	mustBeUnique("LDID", "ldapConfPage");
        // The lookup is case-sensitive, so "system" is not rejected.
        if (RESERVED_IDS.contains(getValue("LDID")))
    	{
        	m_errors.add(getValue("LDID") + " " + LocalizedMessage.getSimpleMessage("LDAPCONFIGVALIDATOR_ID_RESERVED"));
    	}
    }
}
