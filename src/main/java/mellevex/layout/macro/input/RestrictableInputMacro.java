/*
 * Makes the field editable only for users whose session holds the right named by "right": the
 * session is the data source's, else the thread's. Without that right, or without a session, the
 * field shows only its display and offers no focus element.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;

/** The field's input for users holding the right named by "right"; others only see the field. */
public class RestrictableInputMacro extends GenericDBInputMacro
{
	public RestrictableInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	public void checkProperties() throws IMException
	{
		super.checkProperties();
		// Makes "right" required at setup; its value is not kept, since isAllowed reads it again
		// on each call.
		getRequiredProperty("right");
	}

	private boolean isAllowed(LayoutDataSource ds)
	{
		IMSession session = getSession(ds);
		return session != null && session.hasRight(getProperty("right"));
	}

	protected boolean isEdited(OperatingMode mode, LayoutDataSource ds)
	{
		return isAllowed(ds) && super.isEdited(mode, ds);
	}

	public String getFocusID(DBLayoutDataSource ds)
	{
		return isAllowed(ds) ? super.getFocusID(ds) : null;
	}
}
