package mellevex.layout.macro.input;

import java.util.List;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * A drop-down of the procedures an order may get: those the order's device (field 0DID) performs
 * by the device-procedure table; all procedures while no device is chosen.
 */
public class OrderProcedureInputMacro extends ForeignIDInputMacro
{
	public OrderProcedureInputMacro(LayoutPart parent)
	{
		super(parent);
	}

	protected String getCondition(LayoutDataSource ds, List<String> args)
	{
		String sdevice = ds.getValue(new FieldPointer(this, "0DID"), "");
		String sdevproc = DBLayoutFactory.devprocTable;
		String sprocedure = IMBaseFieldManager.staticGetDbName(m_field.m_sfieldID, sdevproc);
		String sdevcol = IMBaseFieldManager.staticGetDbName("0DID", sdevproc);
		if (sdevice.length() == 0 || sprocedure == null || sdevcol == null)
			return "";
		args.add(sdevice);
		return " AND " + column(m_field.m_sfieldID) + " IN (SELECT " + sprocedure + " FROM " + sdevproc + " WHERE " + sdevcol + "=?)";
	}
}
