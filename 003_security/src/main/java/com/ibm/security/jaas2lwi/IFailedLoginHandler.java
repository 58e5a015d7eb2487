package com.ibm.security.jaas2lwi;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

/**
 * Watches the logins of Jaas2ComplexLoginModule: preLogin may stop a login before any index runs,
 * postLogin sees its outcome.
 */
public interface IFailedLoginHandler
{
	public void init(Map options);

	/**
	 * @return Errors.LOGIN_SUCCESS to let the login go on, else the error that stops it
	 */
	public int preLogin(String username);

	public void postLogin(Subject subject, CallbackHandler cbHandler, String username, int errorID);

	public void lockUser(String username);

	public void unlockUser(String username);

	public void resetFailedCount(String username);

	public String[] getLockedUsers();
}
