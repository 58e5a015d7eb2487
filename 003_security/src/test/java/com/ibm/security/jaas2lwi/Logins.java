package com.ibm.security.jaas2lwi;

import com.ibm.security.LoginSample;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.nio.file.Paths;
import java.security.Security;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Joins the modules as the example does: JAAS reads conf/jaas.config (with the test entries of
 * jaas-test.config) and LoginSample answers the callbacks. The tests run from target/ and use the
 * accounts of prepare.sh and the users of conf/users.ldif.
 */
public class Logins {

	static final String PASSWORD = "Passw0rd1";

	static {
		Security.setProperty("login.config.url.1", new File("../conf/jaas.config").toURI().toString());
		Security.setProperty("login.config.url.2", Logins.class.getResource("/jaas-test.config").toString());
	}

	public static LoginContext login(String entry, String username, String password) throws LoginException {
		LoginContext context = new LoginContext(entry, new LoginSample(username, password));
		context.login();
		return context;
	}

	private static InMemoryDirectoryServer server;

	/** The connections to the directory server that are open now, counted from its access log. */
	static final AtomicInteger openConnections = new AtomicInteger();

	/**
	 * Starts UnboundID's in-memory directory server with the example users, a plain listener and an
	 * SSL one, once for the JVM, and points the LDAP module's properties at the plain one.
	 */
	public static InMemoryDirectoryServer directory() throws Exception {
		if (server == null) {
			server = startDirectory();
		}
		System.setProperty("com.ibm.lwi.LDAPHost", "localhost");
		System.setProperty("com.ibm.lwi.LDAPPort", String.valueOf(server.getListenPort("LDAP")));
		System.setProperty("com.ibm.lwi.LDAPAdminUser", "cn=Directory Manager");
		System.setProperty("com.ibm.lwi.LDAPAdminPassword", "{base64}c2VjcmV0");
		System.setProperty("com.ibm.lwi.LDAPBase", "dc=example,dc=com");
		System.setProperty("com.ibm.lwi.searchfilter", "(uid=%v)");
		return server;
	}

	private static InMemoryDirectoryServer startDirectory() throws Exception {
		File keyStore = new File("ldap-test.p12");
		if (!keyStore.exists()) {
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-alias", "ldap", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
					"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "PKCS12", null), null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", 0),
				InMemoryListenerConfig.createLDAPSConfig("LDAPS", 0, ssl.createSSLServerSocketFactory()));
		config.setAccessLogHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getMessage().contains("DISCONNECT conn=")) {
					openConnections.decrementAndGet();
				} else if (record.getMessage().contains("CONNECT conn=")) {
					openConnections.incrementAndGet();
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "../conf/users.ldif");
		server.startListening();
		return server;
	}
}
