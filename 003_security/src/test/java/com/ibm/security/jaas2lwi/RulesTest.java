/*
 * Checks rules that need no server: that error codes and LoginException types map to each other,
 * how the case normalizer chooses upper or lower case, and which password encodings are decoded.
 */
package com.ibm.security.jaas2lwi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.lwi.security.crypto.PasswordUtil;
import com.ibm.lwi.security.crypto.exceptions.InvalidPasswordDecodingException;
import com.ibm.lwi.security.crypto.exceptions.UnsupportedCryptoAlgorithmException;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class RulesTest {

	@Test
	void everyErrorCodeMapsToItsExceptionAndBack() {
		// Relies on the codes from ERR_LOGIN_PASSWORD_INVALID to
		// ERR_LOGIN_PASSWORD_OR_USER_INVALID being consecutive, and checks that both overloads
		// keep the code; the two-argument one also keeps the message.
		for (int error = Errors.ERR_LOGIN_PASSWORD_INVALID; error <= Errors.ERR_LOGIN_PASSWORD_OR_USER_INVALID; error++) {
			assertEquals(error, Errors.loginExceptionToError(Errors.errorToLoginException(error)));
			LoginException x = Errors.errorToLoginException(error, "message");
			assertEquals(error, Errors.loginExceptionToError(x));
			assertEquals("message", x.getMessage());
		}
		// ERR_LOGIN_GENERAL lies outside that range, so it is checked on its own.
		assertEquals(Errors.ERR_LOGIN_GENERAL, Errors.loginExceptionToError(Errors.errorToLoginException(Errors.ERR_LOGIN_GENERAL)));
	}

	@Test
	void caseNormalizerOptionWinsOverProperty() {
		String property = "com.ibm.security.jaas2lwi.CaseNormalizeUsername.upperCaseUsername";
		Map<String, String> options = new HashMap<>();
		CaseNormalizeUsername normalizer = new CaseNormalizeUsername();
		try {
			normalizer.init(options);
			// With neither the option nor the property set, the name is lowercased.
			assertEquals("mixed", normalizer.getNormalizedName("MiXed"));

			System.setProperty(property, "true");
			normalizer.init(options);
			assertEquals("MIXED", normalizer.getNormalizedName("MiXed"));

			options.put("upperCaseUsername", "false");
			// Each init reads the options and the property again, so an option of false overrides
			// a property of true.
			normalizer.init(options);
			assertEquals("mixed", normalizer.getNormalizedName("MiXed"));
		} finally {
			// The property is global to the JVM, so it is cleared even when an assertion fails.
			System.clearProperty(property);
		}
	}

	@Test
	void decodesBase64PasswordsOnly() throws Exception {
		assertEquals("secret", PasswordUtil.decode("{base64}c2VjcmV0"));
		// A prefix other than base64 is unsupported, while a missing prefix or invalid base64 text
		// counts as a bad encoding.
		assertThrows(UnsupportedCryptoAlgorithmException.class, () -> PasswordUtil.decode("{aes}c2VjcmV0"));
		assertThrows(InvalidPasswordDecodingException.class, () -> PasswordUtil.decode("secret"));
		assertThrows(InvalidPasswordDecodingException.class, () -> PasswordUtil.decode("{base64}not base64!"));
	}
}
