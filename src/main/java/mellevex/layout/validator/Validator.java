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
	 * Runs the layout type's validator on the data source's record. On errors it returns false:
	 * they are added to the list given, or else written to the page with a button running
	 * sBackScript (by default going back to the form).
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
		validator.init(is, dbLDS);
		validator.preValidate();
		validator.validate();
		if (validator.m_errors.isEmpty())
		{
			s_passed.put(dbLDS, validator);
			return true;
		}
		if (errors != null)
		{
			errors.addAll(validator.m_errors);
			return false;
		}
		StringBuilder sb = new StringBuilder("<CENTER><H3>" + LocalizedMessage.getSimpleMessage("VALIDATOR_ERRORS") + "</H3>\n<TABLE><TR><TD><UL class=\"validationErrors\">\n");
		for (String sError : validator.m_errors)
			sb.append("<LI>" + Helper.htmlEncode(sError) + "</LI>\n");
		sb.append("</UL></TD></TR></TABLE>\n<P><a href=\"javascript:" + Helper.htmlEncode(sBackScript == null ? "history.back()" : sBackScript) + "\">");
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
