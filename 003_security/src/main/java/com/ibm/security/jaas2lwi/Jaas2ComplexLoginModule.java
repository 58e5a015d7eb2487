/*
 * A JAAS login module that runs its configured login indexes through Util.loginIndex in turn until
 * one returns success, with an optional failed login handler around them. initialize loads the
 * shared index list once and creates and initializes the handler from the options. login asks the
 * handler's preLogin whether the user may try, then runs the indexes. It reports the final code to
 * postLogin and turns a failure code into a LoginException through Errors. commit, abort and
 * logout do no work.
 */
package com.ibm.security.jaas2lwi;

import com.ibm.security.SecurityUtils;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * 
 * JAAS2 Login Module which will attempt to intercept the login failure operation. 
 * Special handling can be added via a configured failed login handler class 
 * 
 */

public class Jaas2ComplexLoginModule implements LoginModule 
{
	private static final String	CLASS_NAME					= Jaas2ComplexLoginModule.class.getName();

	private static Logger logger 							= Logger.getLogger(Jaas2ComplexLoginModule.class.getPackage().getName());

	
	private static final String LOGIN_PREFIX				= "index";
	
	private static final String LOGIN_HANDLER 				= "failedLoginHandler";

	private static final String	ERR_NO_LOGIN_INDEXES			    = "ALR0131E_Jaas2ComplexLoginModule_no_login_indexes_exception";

	private static final String	ERR_CLASS_NOT_FOUND					= "ALR0132E_Jaas2ComplexLoginModule_failedLoginHandler_class_not_found_exception";

	private static final String	ERR_CREATE_CLASS_INSTANCE			= "ALR0133E_Jaas2ComplexLoginModule_failedLoginHandler_instance_create_exception";

	private static final String	ERR_CLASS_CAST						= "ALR0134E_Jaas2ComplexLoginModule_failedLoginHandler_class_cast_exception";
	
	private static final String	INFO_LOGIN_STOPPED					= "ALR0135I_Jaas2ComplexLoginModule_failedLoginHandler_stopped_login_process";
	
	
	/**
	 * Static, so it is filled once by the first instance. Index options passed to later instances
	 * are ignored.
	 */
	private static String[]			loginIndexes;
	
	/**
	 * Null when the failedLoginHandler option is absent; login then skips both preLogin and
	 * postLogin.
	 */
	private IFailedLoginHandler failedLoginHandler;
	
	private CallbackHandler callbackHandler;
	
	private Subject subject;
	
	private boolean debug;
	
	public void initialize(Subject subject , CallbackHandler callbackHandler , Map sharedState , Map options)
	{
	    logger.entering(CLASS_NAME, "initialize");
	    
	    this.callbackHandler = callbackHandler;
	    this.subject = subject;
	    
	    debug = Util.strToBool((String) options.get("debug"));
	    
		// Util.debug is static, so the module initialized last sets it for every caller of Util.
		Util.debug = debug;
		
		// If no indexes are found, the field stays null and IllegalArgumentException is thrown.
		// The next initialize call then tries again.
		if (loginIndexes == null) 
		{
			loginIndexes = Util.initIndexes(options,LOGIN_PREFIX);
			if(loginIndexes == null)
			{
				String err = SecurityUtils.getMessage(ERR_NO_LOGIN_INDEXES);
				if(debug)
				{
					System.out.println("Jaas2ComplexLoginModule: loginIndexes: throwing exception: " + err);
				}
				logger.log(Level.SEVERE, err);
				throw new IllegalArgumentException(err);
			}
		}
		if (debug) 
		{
			System.out.println("Jaas2ComplexLoginModule: loginIndexes.size = " + loginIndexes.length);
		}
		String loginHandlerClass = (String)options.get(LOGIN_HANDLER);   
		if (debug) 
		{
			System.out.println("Jaas2ComplexLoginModule: loginHandlerClass = " + loginHandlerClass);
		}
		if(loginHandlerClass != null)
		{ 
			try 
			{
				// A ClassNotFoundException or any other creation failure becomes an
				// IllegalArgumentException, each with its own message key. A ClassCastException,
				// from a class that is not an IFailedLoginHandler, is rethrown as it is.
				failedLoginHandler = (IFailedLoginHandler) Util.getClassInstance(loginHandlerClass);
			}
			catch (ClassNotFoundException e)
			{
				String err = SecurityUtils.getMessage(ERR_CLASS_NOT_FOUND,loginHandlerClass);
				if(debug)
				{
					System.out.println("Jaas2ComplexLoginModule: loginHandler: throwing exception: " + err);
				}
				logger.log(Level.SEVERE, err);
				throw new IllegalArgumentException(err);
			}
			catch (ClassCastException e)
			{
				String err = SecurityUtils.getMessage(ERR_CLASS_CAST,loginHandlerClass);
				if(debug)
				{
					System.out.println("Jaas2ComplexLoginModule: loginHandler: throwing exception: " + err);
				}
				logger.log(Level.SEVERE, err);
				throw e;
			}
			catch (Exception e) 
			{
				String err = SecurityUtils.getMessage(ERR_CREATE_CLASS_INSTANCE,loginHandlerClass);
				if(debug)
				{
					System.out.println("Jaas2ComplexLoginModule: loginHandler: throwing exception: " + err);
				}
				logger.log(Level.SEVERE, err);
				throw new IllegalArgumentException(err);
			}
			if (failedLoginHandler != null) {
				// The handler gets the whole options map, so its keys, such as failedListener
				// indexes and the normalizer class, live in this module's configuration.
				failedLoginHandler.init(options);
			}
			if (debug) {
				System.out.println("Jaas2ComplexLoginModule: loginHandler = " + failedLoginHandler);
			}
		}
		logger.exiting(CLASS_NAME, "initialize");
	}

	public boolean login() throws LoginException 
	{
	    logger.entering(CLASS_NAME, "login");
	    
		// This one name is used for both preLogin and postLogin.
		String username = Util.getUsername(callbackHandler);
		
		if(debug)
		{
			System.out.println("Jaas2ComplexLoginModule: before preLogin");
		}
		
		int lastError = -1;
		// The assignment inside the condition runs only when a handler exists. Any nonzero code
		// stops the login before any index runs. Example: a locked user gives 6, which becomes a
		// UserLockedLoginException carrying the stopped-login message.
		if(failedLoginHandler != null && (lastError = failedLoginHandler.preLogin(username)) != Errors.LOGIN_SUCCESS) 
 		{				 				
 			String msg = SecurityUtils.getMessage(INFO_LOGIN_STOPPED,username);
 			LoginException x = Errors.errorToLoginException(lastError,msg);
			if (debug) 
				{
				System.out.println("Jaas2ComplexLoginModule: preLogin: proceed = false - throwing "+x);
			} 
 			logger.throwing(CLASS_NAME, "login", x);
			throw x;
		}
 		if(debug)
 		{
 			System.out.println("Jaas2ComplexLoginModule: after preLogin");
 		}
 		
		// Reset to -1 because the 0 that a successful preLogin leaves behind would end the loop
		// before the first index ran.
		lastError = -1;
		int nLim = loginIndexes.length;
		// try each configured login index until one succeeds
		for (int nInd=0;nInd < nLim && lastError != Errors.LOGIN_SUCCESS;nInd++) 
		{
			if(debug)
			{
				System.out.println("Jaas2ComplexLoginModule: Calling JAAS Index#" + (nInd+1) + ": " + loginIndexes[nInd]);
			}
			// Only the last index's code is kept. With indexes A and B, a failure 2 from A and
			// then a success 0 from B ends with 0; failures 2 and then 4 leave 4.
			lastError = Util.loginIndex(loginIndexes[nInd],subject,callbackHandler);
			if(debug)
			{
				System.out.println("Jaas2ComplexLoginModule: Calling JAAS Index#" + (nInd+1) + ": " + loginIndexes[nInd]+ " = "+lastError);
			}
		}
		
		if(failedLoginHandler != null)
		{
			// The handler hears the outcome before any exception is thrown, so its counts are
			// updated on failure and reset on success.
			failedLoginHandler.postLogin(subject,callbackHandler,username,lastError);
		}
		if(lastError != Errors.LOGIN_SUCCESS)
		{
			// -1 is left only if no index ran; like any unlisted code, it becomes a plain
			// LoginException.
			throw Errors.errorToLoginException(lastError);
		}
		logger.exiting(CLASS_NAME, "login");
		return true;
	}

	public boolean abort() throws LoginException 
	{
		// abort, commit and logout do nothing and report success. The subject is changed only
		// during login, through the indexes and the handler.
		return true;
	}

	public boolean commit() throws LoginException 
	{
		return true;
	}

	public boolean logout() throws LoginException 
	{
		return true;
	}
}
