package com.ibm.security.jaas2pam;

/**
 * Holds the outcome of the last PAM login: null while one runs, then the LoginException of a
 * failure or an Exception with the message "PASSED".
 */
public class Jaas2PamUtils
{
	private static Exception _exception;

	public static synchronized void setException(Exception exception)
	{
		_exception = exception;
	}
}
