package com.ibm.security.jaas2lwi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

/**
 * A failed listener as a user would configure one: it records the FailedLoginData it is given
 * and locks the user at the third failure in a row.
 */
public class RecordingListener implements LoginModule {

	static final List<FailedLoginData> calls = new ArrayList<>();

	private Subject subject;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		this.subject = subject;
	}

	public boolean login() {
		for (FailedLoginData data : subject.getPublicCredentials(FailedLoginData.class)) {
			calls.add(data);
			if (data.getFailedCount() >= 3) {
				data.getFailedLoginHandler().lockUser(data.getUsername());
			}
		}
		return true;
	}

	public boolean commit() {
		return true;
	}

	public boolean abort() {
		return true;
	}

	public boolean logout() {
		return true;
	}
}
