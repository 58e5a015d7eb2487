/*
 * Checks JAAS entries that stack an LDAP login before a PAM login. It covers which module accepts
 * a given user, and how failed attempts are counted under one case-folded name and reported to
 * RecordingListener. It also covers how a lock set by that listener blocks later logins until it
 * is lifted, and how a native name normalizer refuses names the operating system does not know.
 * The directory server is started once for all tests. The counting test clears
 * RecordingListener.calls first, because that list is static.
 */
package com.ibm.security.jaas2lwi;

import static com.ibm.security.jaas2lwi.Logins.PASSWORD;
import static com.ibm.security.jaas2lwi.Logins.login;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jaas2pam.Jaas2PamPrincipal;

import java.util.Collections;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The complex entries try Ldap, then Pam.
 */
class ComplexLoginTest {

	@BeforeAll
	static void start() throws Exception {
		// The complex entries reach the LDAP module first, so its connection properties must be
		// set before any login runs.
		Logins.directory();
	}

	@Test
	void triesEntriesInTurn() throws Exception {
		// found by Ldap, which adds no principal
		assertTrue(login("Complex", "ldapuser1", "ldappass1").getSubject().getPrincipals().isEmpty());
		// refused by Ldap, accepted by Pam
		assertEquals(Collections.singleton(new Jaas2PamPrincipal("lwiuser1")), login("Complex", "lwiuser1", PASSWORD).getSubject().getPrincipals());
		assertThrows(FailedLoginException.class, () -> login("Complex", "lwiuser1", "wrong"));
	}

	@Test
	void countsFailuresAndLocks() throws Exception {
		// The list is shared by every login in the JVM, so the indexes used below count from this
		// point.
		RecordingListener.calls.clear();
		// names differing in case count for the same user
		assertThrows(UserInvalidLoginException.class, () -> login("CountingComplex", "LWIUSER2", "wrong"));
		assertThrows(FailedLoginException.class, () -> login("CountingComplex", "lwiuser2", "wrong"));
		// Index 1 holds the second failure; a count of 2 shows that the uppercase first attempt
		// was counted under the same lowercase name.
		FailedLoginData second = RecordingListener.calls.get(1);
		assertEquals("lwiuser2", second.getUsername());
		assertEquals(2, second.getFailedCount());
		assertEquals(Errors.ERR_LOGIN_PASSWORD_OR_USER_INVALID, second.getErrorID());

		// a success resets the count
		login("CountingComplex", "lwiuser2", PASSWORD);
		for (int failure = 1; failure <= 3; failure++) {
			// The mixed-case name still counts against lwiuser2, so after the reset the count runs
			// 1, 2, 3.
			assertThrows(FailedLoginException.class, () -> login("CountingComplex", "LwiUser2", "wrong"));
			assertEquals(failure, RecordingListener.calls.get(RecordingListener.calls.size() - 1).getFailedCount());
		}

		// the listener locked the user at the third failure: no index runs, no listener is called
		IFailedLoginHandler handler = second.getFailedLoginHandler();
		assertArrayEquals(new String[] { "lwiuser2" }, handler.getLockedUsers());
		LoginException locked = assertThrows(UserLockedLoginException.class, () -> login("CountingComplex", "lwiuser2", PASSWORD));
		assertTrue(locked.getMessage().startsWith("ALR0135I"), locked.getMessage());
		// Two failures before the reset plus three after it make five records, so the successful
		// login and the locked attempt added none.
		assertEquals(5, RecordingListener.calls.size());

		// Unlocking by the uppercase name still clears lwiuser2, and an empty lock list reads as
		// null rather than as an empty array.
		handler.unlockUser("LWIUSER2");
		assertNull(handler.getLockedUsers());
		login("CountingComplex", "lwiuser2", PASSWORD);

		// a failure after resetFailedCount counts from one again
		assertThrows(FailedLoginException.class, () -> login("CountingComplex", "lwiuser2", "wrong"));
		handler.resetFailedCount("lwiuser2");
		assertThrows(FailedLoginException.class, () -> login("CountingComplex", "lwiuser2", "wrong"));
		assertEquals(1, RecordingListener.calls.get(RecordingListener.calls.size() - 1).getFailedCount());
	}

	@Test
	void nativeNormalizerStopsUnknownOsUsers() throws Exception {
		// ldapuser1 has valid directory credentials yet is refused, so the native normalizer
		// decides this before the LDAP result matters.
		LoginException unknown = assertThrows(UserInvalidLoginException.class, () -> login("NativeComplex", "ldapuser1", "ldappass1"));

		assertTrue(unknown.getMessage().startsWith("ALR0135I"), unknown.getMessage());
		login("NativeComplex", "lwiuser1", PASSWORD);
	}
}
