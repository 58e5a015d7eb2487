/*
 * A LoginException signalling a locked account, carrying a flag for whether the operating system
 * applied the lock.
 */
package com.ibm.security.jaas2lwi;

import javax.security.auth.login.LoginException;

public class UserLockedLoginException extends LoginException {
	static final long serialVersionUID = 677228261249594948L;
	private boolean lockedByOS;
	/**
	 * With no argument, the lock is treated as not coming from the operating system.
	 */
	public UserLockedLoginException() {this(false);}
	public UserLockedLoginException(boolean lockedByOS) {
        this.lockedByOS=lockedByOS;
	}
	public UserLockedLoginException(String msg,boolean lockedByOS) {
		super(msg);
        this.lockedByOS=lockedByOS;
	}
	
	public boolean isLockedByOS() {return lockedByOS;}
}
