package mellevex.layout.validator;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.scheduler.SchedulerInterface;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Validates a layout's record before it is saved, by the class Default&lt;layoutType&gt;Validator
 * of this package (a layout type without one is always valid).
 */
public class Validator
{
	/** The validators of saves under way, by data source, until makeLogs logs their warnings. */
	private static final Map<DBLayoutDataSource, DBValidator> s_passed = Collections.synchronizedMap(new WeakHashMap<DBLayoutDataSource, DBValidator>());

	/**
	 * Runs the layout type's validator on the data source's record. On errors it returns false and
	 * writes them to the page with a button going back to the form. The last two arguments are
	 * always null here.
	 */
	public static boolean doValidation(IMSession is, String slayoutType, DBLayoutDataSource dbLDS, String sBackScript, List<String> errors) throws IOException
	{
		DBValidator validator;
		try
		{
			validator = (DBValidator) Class.forName(Validator.class.getPackage().getName() + ".Default" + slayoutType + "Validator").getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException e)
		{
			return true;
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException("Validator of " + slayoutType + " can't be made: " + e);
		}
		validator.init(dbLDS);
		validator.preValidate();
		validator.validate();
		if (validator.m_errors.isEmpty())
		{
			s_passed.put(dbLDS, validator);
			return true;
		}
		StringBuilder sb = new StringBuilder("<CENTER><H3>" + LocalizedMessage.getSimpleMessage("VALIDATOR_ERRORS") + "</H3>\n<TABLE><TR><TD><UL class=\"validationErrors\">\n");
		for (String sError : validator.m_errors)
			sb.append("<LI>" + Helper.htmlEncode(sError) + "</LI>\n");
		sb.append("</UL></TD></TR></TABLE>\n<P><a href=\"javascript:history.back()\">");
		sb.append(JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false) + "</a></P></CENTER>\n</BODY></HTML>");
		is.out.println(sb);
		return false;
	}

	/** Logs the warnings the validation of the data source's record found, one log row each. */
	public static void makeLogs(IMSession is, DBLayoutDataSource dbLDS, String slayoutType)
	{
		DBValidator validator = s_passed.remove(dbLDS);
		if (validator == null)
			return;
		for (String sWarning : validator.m_warnings)
		{
			Properties logFields = new Properties();
			logFields.setProperty("0LAC", "Validation");
			logFields.setProperty("0LTY", slayoutType);
			logFields.setProperty("0LIN", sWarning);
			SchedulerInterface.logIntoTable(is, logFields);
		}
	}
}
