/*
 * Folds a username to one letter case so that names differing only in case map to the same key.
 * init reads the choice once, from the options map or else a system property, and
 * getNormalizedName applies it on each call. Before init the flag is false, so names come out in
 * lower case.
 */
package com.ibm.security.jaas2lwi;

import java.util.Map;
import java.util.logging.Logger;

/**
 * 
 * This class will normalize the username by converting it to uppercase or lower case (default)
 * 
 */

public class CaseNormalizeUsername
	implements
		INormalizeUsername
{

	private static final String		CLASS_NAME					= CaseNormalizeUsername.class
																		.getName();

	private static Logger			logger						= Logger
																		.getLogger(CaseNormalizeUsername.class
																			.getPackage()
																			.getName());

	private static final String		UPPER_CASE_USER_PROPERTY	= "com.ibm.security.jaas2lwi.CaseNormalizeUsername.upperCaseUsername";

	private static final String		UPPER_CASE_USER				= "upperCaseUsername";

	private boolean			debug;

	/**
	 * Lowercase is the default; uppercase applies only when the option or property above parses as
	 * true.
	 */
	private boolean					useUpperCase;

	public void init (Map options)
	{
		logger.entering(CLASS_NAME,"init");
		debug = Util.strToBool((String) options.get("debug"));
		
		// If the option key is present, its value decides even when it parses as false. The system
		// property is read only when the key is absent.
		String strUseUpperCase = (String) options.get(UPPER_CASE_USER);
        if (strUseUpperCase == null) {
        	strUseUpperCase = System.getProperty(UPPER_CASE_USER_PROPERTY);
        }
		useUpperCase = Util.strToBool(strUseUpperCase);
		if(debug)
		{
			System.out.println("CaseNormalizeUsername: " + UPPER_CASE_USER + " = " + useUpperCase);
		}
		logger.exiting(CLASS_NAME,"init");
	}
	
	public String getNormalizedName (String username)
	{
		logger.entering(CLASS_NAME,"getNormalizedName",username);
		String res = username;		
		if (username != null) 
		{
			// Example: "Alice" gives "alice" by default and "ALICE" with upper case set. A null
			// name is passed back as null, which FailedLoginHandler treats as an invalid user.
			res = useUpperCase?username.toUpperCase():username.toLowerCase();
		}
		if (debug) 
		{
			System.out.println("CaseNormalizeUsername: getNormalizedName(" + username + ") = " + res);
		}
		logger.exiting(CLASS_NAME,"getNormalizedName",res);
		return res;
	}

}
