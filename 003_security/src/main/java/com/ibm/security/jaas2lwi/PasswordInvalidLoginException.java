package com.ibm.security.jaas2lwi;

import javax.security.auth.login.FailedLoginException;

/**
 * The password is empty or not the user's.
 */
public class PasswordInvalidLoginException extends FailedLoginException {
	static final long serialVersionUID = 2L;
	public PasswordInvalidLoginException() {}
	public PasswordInvalidLoginException(String msg) {super(msg);}
}
