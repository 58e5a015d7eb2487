package com.ibm.security.jaas2lwi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Helpers shared by the complex login module and the failed login handler.
 */
public class Util
{
	/**
	 * Prints each index login and its outcome to standard output.
	 */
	public static boolean debug = false;

	/**
	 * True for "true" in any case; false for anything else and for null.
	 */
	public static boolean strToBool(String value)
	{
		return Boolean.parseBoolean(value);
	}

	/**
	 * Returns the values of the options prefix1, prefix2, ... up to the first one missing, or null
	 * when there is none.
	 */
	public static String[] initIndexes(Map options, String prefix)
	{
		List<String> indexes = new ArrayList<String>();
		for (int index = 1; options.get(prefix + index) != null; index++)
		{
			indexes.add((String) options.get(prefix + index));
		}
		return indexes.isEmpty() ? null : indexes.toArray(new String[indexes.size()]);
	}

	public static Object getClassInstance(String className) throws Exception
	{
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Asks the callback handler for the user name.
	 */
	public static String getUsername(CallbackHandler callbackHandler) throws LoginException
	{
		NameCallback callback = new NameCallback("User name: ");
		try
		{
			callbackHandler.handle(new Callback[]{callback});
		}
		catch (Exception e)
		{
			LoginException x = new LoginException(e.toString());
			x.initCause(e);
			throw x;
		}
		return callback.getName();
	}

	/**
	 * Logs in through the JAAS configuration entry named by index, with the given subject and
	 * callback handler.
	 * 
	 * @return Errors.LOGIN_SUCCESS, or the error code of the exception the login threw
	 */
	public static int loginIndex(String index, Subject subject, CallbackHandler callbackHandler)
	{
		int res = Errors.LOGIN_SUCCESS;
		try
		{
			new LoginContext(index, subject, callbackHandler).login();
		}
		catch (LoginException e)
		{
			res = Errors.loginExceptionToError(e);
			if (debug)
			{
				System.out.println("Util: loginIndex(" + index + "): " + e);
			}
		}
		return res;
	}
}
