/*
 * Renders a yes/no field as a checkbox or as plain text. checkProperties must run first, because
 * it builds the field pointer from the required content property, and getHtml, getFocusID,
 * getFieldName and getValue all read that pointer. In editing mode on an editable field, getHtml
 * emits two hidden inputs holding the current value, with names prefixed qe_ and qo_. It then
 * emits a checkbox with id qe_<name>_CB, whose change handler calls adjustCBState with the qe_
 * name and the refresh flag, and registers the qe_ input as checkboxYN. Otherwise it returns the
 * value as the text yes or no.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * a checkbox used to display/enter a yes/no field. In edit mode the current value
 * is kept in hidden inputs that are updated when the checkbox changes.
 */
public class CheckBoxInputMacro extends InputMacro
{
    /**
     * Null until checkProperties sets it from the content property.
     */
    private FieldPointer m_field;

    public CheckBoxInputMacro(LayoutPart parent)
    {
        super(parent);
    }

    public void checkProperties()
        throws IMException
    {
        String macroID = getID();
        // With ID flag1 the error ends "CheckBoxInputMacro flag1!"; with no ID it ends
        // "CheckBoxInputMacro!".
        String idstr = (macroID == null) ? "" : " " + macroID;
        
        String fieldname = getProperty("content");
        if (fieldname == null)
        {
            throw new IMException("Required property \"content\" missing in CheckBoxInputMacro" +
                idstr + "!");
        }
        
        m_field = new FieldPointer(this, fieldname);
    }
    
    public String getHtml(String prefix, OperatingMode mode, LayoutDataSource dataSource, String table)
    {
        // Only the exact string yes counts as checked; null, empty, YES or anything else becomes
        // no, so the output is always yes or no.
        boolean checked = "yes".equals(dataSource.getValue(m_field));
        String bval = checked ? "yes" : "no";
        String inputName = "qe_" + dataSource.getFormInputName(m_field);
        String originalInputName = "qo_" + dataSource.getFormInputName(m_field);
        
        // Unless both conditions hold, the normalized text is returned, even in editing mode.
        if (EDITING.equals(mode) && dataSource.isEditable(m_field))
        {
            StringBuffer buffer = new StringBuffer(
            		"<input type=hidden name=\"" + inputName + "\" id=\"" + inputName + "\" " +
                            "value=\"" + bval + "\">");
            // Both hidden inputs start with the same value; the checkbox handler is given only the
            // qe_ name.
            buffer.append("<input type=hidden name=\"" + originalInputName + "\" id=\"" + originalInputName + "\" " +
                            "value=\"" + bval + "\">");
            // The checkbox has an empty name, so its own state is not submitted under a field
            // name; only the hidden inputs carry the value.
            buffer.append((new StringBuilder())
                    .append("<input ")
                    .append(checked ? "checked=\"checked\" " : "")
                    .append("type=checkbox id=\"").append(inputName).append("_CB\" name=\"\"")
                    .append("onChange=\"adjustCBState(this, '").append(inputName).append("', ")
                    .append("true".equals(getProperty("refresh"))).append(")\"")
                    .append(">")
                    .append("<SCRIPT language=\"JavaScript\">")
                    .append("registerInput('").append(inputName).append("', 'checkboxYN');")
                    .append("</SCRIPT>\n")
                    .toString());
            return buffer.toString();
        }
        else
        {
            return bval;
        }
    }
    
    /**
     * Matches the _CB id written by getHtml; null when the field is not editable.
     */
    public String getFocusID(DBLayoutDataSource dataSource)
    {
        if (dataSource.isEditable(m_field))
        {
            String inputName = "qe_" + dataSource.getFormInputName(m_field);
            return inputName + "_CB";
        }
        
        return null;
    }

    public void init()
        throws IMException 
    {
        // nothing to do
    }

    protected String getFieldName()
    {
        // Depends on m_field having been set by checkProperties.
        return IMBaseFieldManager.staticGetUiName(m_field.m_sfieldID);
    }

    protected String getValue(LayoutDataSource dataSource)
    {
        return dataSource.getValue(m_field);
    }
    
    public FieldPointer getFieldPointer()
    {
        return m_field;
    }
}
