/*
 * Exercises the PAM login entry. A successful login adds exactly one Jaas2PamPrincipal, which
 * logout removes. A wrong password or a missing service is refused, and each account state that
 * PAM reports becomes its own LoginException subclass.
 */
package com.ibm.security.jaas2lwi;

import static com.ibm.security.jaas2lwi.Logins.PASSWORD;
import static com.ibm.security.jaas2lwi.Logins.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jaas2pam.Jaas2PamPrincipal;

import java.util.Collections;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/**
 * Against the PAM service lwisecurity (pam_unix) and the accounts of prepare.sh.
 */
class PamLoginTest {

	@Test
	void logsInAndOutThroughPam() throws Exception {
		LoginContext context = login("Pam", "lwiuser1", PASSWORD);

		assertEquals(Collections.singleton(new Jaas2PamPrincipal("lwiuser1")), context.getSubject().getPrincipals());
		context.logout();
		// Logout must remove the principal that login added, leaving the subject empty.
		assertTrue(context.getSubject().getPrincipals().isEmpty());
	}

	@Test
	void refusesWrongPasswordAndMissingService() {
		LoginException wrong = assertThrows(FailedLoginException.class, () -> login("Pam", "lwiuser1", "wrong"));
		// The wrong password carries a fixed message, while the missing service is checked only as
		// a plain LoginException.
		LoginException noService = assertThrows(LoginException.class, () -> login("PamNoService", "lwiuser1", PASSWORD));

		assertEquals("The user name or password is not valid.", wrong.getMessage());
		assertTrue(noService.getMessage().contains("No PAM service is configured"), noService.getMessage());
	}

	@Test
	void turnsPamStatusIntoException() {
		LoginException unknown = assertThrows(UserInvalidLoginException.class, () -> login("Pam", "nosuchuser", PASSWORD));
		LoginException noName = assertThrows(UserInvalidLoginException.class, () -> login("Pam", "", PASSWORD));
		// An expired account, an expired password and a forced password change are three distinct
		// accounts, and the last two both map to CredentialExpiredException.
		assertThrows(AccountExpiredException.class, () -> login("Pam", "lwiexpired", PASSWORD));
		assertThrows(CredentialExpiredException.class, () -> login("Pam", "lwipwdexpired", PASSWORD));
		assertThrows(CredentialExpiredException.class, () -> login("Pam", "lwimustchange", PASSWORD));

		assertTrue(unknown.getMessage().length() > 0);
		// An empty name yields a fixed message, whereas an unknown name's message is only checked
		// to be non-empty.
		assertEquals("USERNAME=NULL", noName.getMessage());
	}
}
