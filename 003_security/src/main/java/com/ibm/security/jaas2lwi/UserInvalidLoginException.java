/*
 * A FailedLoginException subtype for an unknown user name, distinct from
 * PasswordInvalidLoginException for wrong passwords.
 */
package com.ibm.security.jaas2lwi;

import javax.security.auth.login.FailedLoginException;

/**
 * The user is not known.
 */
public class UserInvalidLoginException extends FailedLoginException {
	static final long serialVersionUID = 1L;
	public UserInvalidLoginException() {}
	public UserInvalidLoginException(String msg) {super(msg);}
}
