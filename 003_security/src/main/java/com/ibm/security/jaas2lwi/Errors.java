/*
 * Defines the integer login result codes and converts them to and from JAAS LoginException types.
 * loginExceptionToError turns an exception into a code. The two errorToLoginException methods
 * build a new exception from a code, one of them with a message. Jaas2ComplexLoginModule gets
 * codes from its login indexes and its failed login handler, and throws the matching exception for
 * any code that is not LOGIN_SUCCESS.
 */
package com.ibm.security.jaas2lwi;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * 
 * Login error codes and their conversion to and from login exceptions
 * 
 */

public class Errors {

	// Returned error numbers
	public static final int LOGIN_SUCCESS						= 0;
	public static final int ERR_LOGIN_GENERAL 					= 1;
	public static final int ERR_LOGIN_PASSWORD_INVALID			= 2;
	public static final int ERR_LOGIN_PASSWORD_EXPIRED			= 3;
	public static final int ERR_LOGIN_USER_INVALID				= 4;
	public static final int ERR_LOGIN_USER_DISABLED				= 5;
	public static final int ERR_LOGIN_USER_LOCKED				= 6;
	public static final int ERR_LOGIN_USER_LOCKED_BY_OS			= 7;
	public static final int ERR_LOGIN_PASSWORD_OR_USER_INVALID	= 8;

	/**
	 * The types are tested in this order and the first match wins. So if one of this package's
	 * exception classes also extends FailedLoginException, it still gets its own code instead of
	 * 8. Any type not listed, such as a plain LoginException, gives ERR_LOGIN_GENERAL.
	 */
	public static int loginExceptionToError(LoginException x)
	{
		int res = ERR_LOGIN_GENERAL;
		if(x instanceof UserInvalidLoginException)
		{
			res = ERR_LOGIN_USER_INVALID;
		}
		else if (x instanceof PasswordInvalidLoginException)		
		{
			res = ERR_LOGIN_PASSWORD_INVALID;
		}
		else if (x instanceof UserLockedLoginException)
		{
			// A locked account gives 7 when the exception reports an OS lock and 6 otherwise.
			// errorToLoginException passes true only for 7.
			res = ((UserLockedLoginException)x).isLockedByOS()?ERR_LOGIN_USER_LOCKED_BY_OS:ERR_LOGIN_USER_LOCKED;
		}
		else if (x instanceof FailedLoginException)
		{
			res = ERR_LOGIN_PASSWORD_OR_USER_INVALID;
		}
		else if (x instanceof AccountExpiredException)
		{
			res = ERR_LOGIN_USER_DISABLED;
		}
		else if (x instanceof CredentialExpiredException)
		{
			res = ERR_LOGIN_PASSWORD_EXPIRED;
		}
		return res;
	}
	
	/**
	 * Builds a new exception with no message. LOGIN_SUCCESS, ERR_LOGIN_GENERAL and any unlisted
	 * code fall to the default and give a plain LoginException. That includes the -1 that
	 * Jaas2ComplexLoginModule starts from, and loginExceptionToError maps the result back to 1.
	 */
	public static LoginException errorToLoginException(int error)
	{
		LoginException x = null;
		switch (error)
		{
			case ERR_LOGIN_PASSWORD_INVALID :
				x = new PasswordInvalidLoginException();
				break;
			case ERR_LOGIN_PASSWORD_EXPIRED :
				x = new CredentialExpiredException();
				break;
			case ERR_LOGIN_USER_INVALID :
				x = new UserInvalidLoginException();
				break;
			case ERR_LOGIN_USER_DISABLED :
				x = new AccountExpiredException();
				break;
			case ERR_LOGIN_USER_LOCKED :
				x = new UserLockedLoginException(false);
				break;
			case ERR_LOGIN_USER_LOCKED_BY_OS :
				x = new UserLockedLoginException(true);
				break;
			case ERR_LOGIN_PASSWORD_OR_USER_INVALID :
				x = new FailedLoginException();
				break;
			default :
				x = new LoginException();
				break;
		
		}
		return x;
	}
	
	/**
	 * Same code-to-type mapping as the one-argument form, with msg given to each constructor.
	 */
	public static LoginException errorToLoginException(int error, String msg)
	{
		LoginException x = null;
		switch (error)
		{
			case ERR_LOGIN_PASSWORD_INVALID :
				x = new PasswordInvalidLoginException(msg);
				break;
			case ERR_LOGIN_PASSWORD_EXPIRED :
				x = new CredentialExpiredException(msg);
				break;
			case ERR_LOGIN_USER_INVALID :
				x = new UserInvalidLoginException(msg);
				break;
			case ERR_LOGIN_USER_DISABLED :
				x = new AccountExpiredException(msg);
				break;
			case ERR_LOGIN_USER_LOCKED :
				x = new UserLockedLoginException(msg, false);
				break;
			case ERR_LOGIN_USER_LOCKED_BY_OS :
				x = new UserLockedLoginException(msg,true);
				break;
			case ERR_LOGIN_PASSWORD_OR_USER_INVALID :
				x = new FailedLoginException(msg);
				break;
			default :
				x = new LoginException(msg);
				break;
		
		}
		return x;
	}

}
