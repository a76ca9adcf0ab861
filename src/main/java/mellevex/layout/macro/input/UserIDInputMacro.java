/*
 * Shows a user ID read-only, except in create mode on an editable field, where the inherited input
 * markup is returned instead.
 */
package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

public class UserIDInputMacro extends GenericDBInputMacro
{
    public UserIDInputMacro(LayoutPart parent)
    {
        super(parent);
    }
    
    public String getHtml(String indent, OperatingMode mode, LayoutDataSource dataSource, String table)
    {
        // A missing value falls back to the empty string.
        String retVal = dataSource.getValue(m_field, "");
        
        if (CREATE.equalsStrict(mode) && dataSource.isEditable(m_field))
        {
            return super.getHtml(indent, mode, dataSource, table);
        }
        else
        {
            return retVal;
        }
    }
}
