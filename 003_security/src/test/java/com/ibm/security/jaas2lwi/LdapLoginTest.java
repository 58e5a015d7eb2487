/*
 * Exercises the LDAP login entry against the in-memory directory. It covers a correct login, each
 * kind of refused credential with the message code it carries, and closing the search connection
 * when a lookup fails. It also covers escaping of filter characters in user names, a search filter
 * without a user placeholder, and a login over SSL in a separate JVM. Each test first resets the
 * LDAP system properties through Logins.directory(), which undoes the base and filter changes that
 * earlier tests make.
 */
package com.ibm.security.jaas2lwi;

import static com.ibm.security.jaas2lwi.Logins.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.LoginSample;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LdapLoginTest {

	@BeforeEach
	void plainConnection() throws Exception {
		Logins.directory();
	}

	@Test
	void logsInWithDirectoryPassword() throws Exception {
		login("Ldap", "ldapuser1", "ldappass1");
	}

	@Test
	void refusesBadCredentials() {
		LoginException wrong = assertThrows(FailedLoginException.class, () -> login("Ldap", "ldapuser1", "ldappass2"));
		LoginException unknown = assertThrows(UserInvalidLoginException.class, () -> login("Ldap", "nobody", "ldappass1"));
		LoginException noName = assertThrows(UserInvalidLoginException.class, () -> login("Ldap", "", "ldappass1"));
		// An empty password gets PasswordInvalidLoginException rather than FailedLoginException,
		// so it is told apart from a wrong password.
		LoginException noPassword = assertThrows(PasswordInvalidLoginException.class, () -> login("Ldap", "ldapuser1", ""));

		assertTrue(wrong.getMessage().startsWith("ALR0310E"), wrong.getMessage());
		assertTrue(unknown.getMessage().startsWith("ALR0320E"), unknown.getMessage());
		assertTrue(noName.getMessage().startsWith("ALR0302E"), noName.getMessage());
		assertTrue(noPassword.getMessage().startsWith("ALR0301E"), noPassword.getMessage());
	}

	@Test
	void closesSearchConnectionWhenUserIsNotFound() throws Exception {
		assertThrows(UserInvalidLoginException.class, () -> login("Ldap", "nobody", "ldappass1"));
		// A base the directory does not hold makes the search itself fail, rather than the bind.
		System.setProperty("com.ibm.lwi.LDAPBase", "dc=missing,dc=com");
		LoginException search = assertThrows(LoginException.class, () -> login("Ldap", "ldapuser1", "ldappass1"));

		assertTrue(search.getMessage().startsWith("ALR0309E"), search.getMessage());
		// the server logs the disconnect once the module has closed the connection
		for (int wait = 0; wait < 100 && Logins.openConnections.get() > 0; wait++) {
			Thread.sleep(50);
		}
		assertEquals(0, Logins.openConnections.get());
	}

	@Test
	void escapesFilterCharactersInUserName() {
		// unescaped, "*" would find ldapuser1 and bind with its password
		LoginException star = assertThrows(UserInvalidLoginException.class, () -> login("Ldap", "*", "ldappass1"));
		// Unescaped, this name would close the uid clause and add a match-all clause.
		assertThrows(UserInvalidLoginException.class, () -> login("Ldap", "ldapuser1)(uid=*", "ldappass1"));

		assertTrue(star.getMessage().startsWith("ALR0320E"), star.getMessage());
	}

	@Test
	void refusesFilterWithoutUserPlace() {
		// %v marks where the user name goes in the filter (Logins sets (uid=%v)); this filter has
		// no %v.
		System.setProperty("com.ibm.lwi.searchfilter", "(uid=ldapuser1)");

		LoginException x = assertThrows(LoginException.class, () -> login("Ldap", "ldapuser1", "ldappass1"));

		// The LoginException message carries the cause's class name followed by the cause's own
		// message code.
		assertTrue(x.getMessage().contains("InvalidNameException: ALR0312E"), x.getMessage());
	}

	/**
	 * In a JVM of its own, started as the README starts the example: the module sets the
	 * javax.net.ssl properties, which count only before the JVM's first SSL use.
	 */
	@Test
	void logsInOverSsl() throws Exception {
		// Builds the command line for a child JVM using this classpath and the relative JAAS
		// config, then copies in the LDAP properties that directory() set.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Djava.security.auth.login.config=../conf/jaas.config"));
		for (String property : new String[] { "LDAPHost", "LDAPAdminUser", "LDAPAdminPassword", "LDAPBase", "searchfilter" }) {
			command.add("-Dcom.ibm.lwi." + property + "=" + System.getProperty("com.ibm.lwi." + property));
		}
		// Points at the SSL listener's port, and uses the same keystore as the truststore because
		// the server certificate is self-signed.
		command.addAll(Arrays.asList("-Dcom.ibm.lwi.LDAPPort=" + Logins.directory().getListenPort("LDAPS"), "-Dcom.ibm.lwi.ldap.ssl.enable=true",
				// relative to user.dir, target/
				"-Dcom.ibm.lwi.ldap.ssl.keyStore=/ldap-test.p12", "-Dcom.ibm.lwi.ldap.ssl.keyStorePassword={base64}Y2hhbmdlaXQ=",
				"-Dcom.ibm.lwi.ldap.ssl.trustStore=/ldap-test.p12", "-Dcom.ibm.lwi.ldap.ssl.trustStorePassword={base64}Y2hhbmdlaXQ=",
				LoginSample.class.getName(), "Ldap", "ldapuser1", "ldappass1"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged into the same stream.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(0, process.waitFor(), output);
		// The check relies on the success line coming first in the merged output.
		assertTrue(output.startsWith("Login succeeded."), output);
	}
}
