/*
 * Renders the save link for a layout. In editing or create mode, except when the root layout is
 * schPatient.CheckIn, getHtml emits an anchor whose javascript href submits the page's form with
 * the action 'Save'; in every other case it returns a non-breaking space. init and checkProperties
 * do nothing.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.util.JSHelper;

public class SaveButtonMacro extends ButtonMacro
{
    public SaveButtonMacro(LayoutPart parent)
    {
        super(parent);
    }
    
    public void init()
        throws IMException 
    {
        // nothing to do
    }

    public String getHtml(String indent, OperatingMode mode, LayoutDataSource dataSource, String table)
    {
        // The type tested is the root layout's full type, not this part's own.
        if ((mode.equalsStrict(EDITING) || mode.equalsStrict(CREATE)) &&
            !"schPatient.CheckIn".equals(getRoot().getFullLayoutType()))
        {
            StringBuffer buffer = new StringBuffer(1024);
            String scriptFunc = "doSubmit(self.document.saveForm,'Save');";
            
            // SingleStudyDataSource pages submit editForm through submitEdit. Every other data
            // source submits saveForm through doSubmit.
            if (dataSource instanceof SingleStudyDataSource)
                scriptFunc = "submitEdit(self.document.editForm,'Save');";
    
            // The script is placed inside the href and the status-bar text is set on mouse-over.
            buffer.append(indent + "<A HREF=\"javascript:" + scriptFunc + "\" ");
            buffer.append("onMouseOver=\"window.status='Save'; return true\">");
            buffer.append(JSHelper.getJsLocalizedButton("BUTTON_SAVE", "BUTTON_SAVE", false));
            buffer.append("</a>\n");
            return buffer.toString();
        }
        else
        {
            // Returned as placeholder markup rather than an empty string.
            return "&nbsp;";
        }
		
    }

    public void checkProperties()
        throws IMException
    {
    }
}
