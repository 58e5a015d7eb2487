/*
 * Checks the native provider against the live system. Two tests start LwiNativeProvider's main in
 * a child JVM from a chosen working directory to see how it finds its native library. The rest
 * call its static methods directly for user and group lookups, password checks, account state
 * codes, PAM status strings and putenv. The results they expect follow the test accounts and group
 * memberships.
 */
package com.ibm.lwi.security.nativeproviders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs from the module's target/ (see the pom), against the accounts, groups and PAM service
 * lwisecurity that prepare.sh creates; every test account has the password Passw0rd1.
 */
class LwiNativeProviderTest {

	static final String PASSWORD = "Passw0rd1";

	/** Runs LwiNativeProvider's main in a child JVM from the directory dir. */
	static String runMain(File dir, String... args) throws Exception {
		// The child runs the same java binary with this JVM's class path, so it sees the classes
		// under test; system properties and the main class come after -cp in args.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets a caller search one string for both the log messages and
		// any stack trace, such as ExceptionInInitializerError.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe;
		// the exit code is ignored and callers judge only by the text.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	@Test
	void loadsLibraryThroughNameMappings(@TempDir Path dir) throws Exception {
		// The working directory sits two levels below dir, so the relative path ../../native from
		// it reaches nativeDir, just as ../../native from this JVM's own directory reaches the
		// built library copied below.
		Path workDir = Files.createDirectories(dir.resolve("a/b"));
		Path nativeDir = Files.createDirectories(dir.resolve("native"));
		// The real name is built from os.name and os.arch, e.g. liblwisecurity.Linux.amd64.so on a
		// 64-bit Linux JVM; the copy gets invented names that only the mapping properties passed
		// below can lead to.
		String real = "liblwisecurity." + System.getProperty("os.name") + "." + System.getProperty("os.arch") + ".so";
		Files.copy(Paths.get("../../native", real), nativeDir.resolve("liblwisecurity.MyLinux.myarch.so"));

		// the os.name mapping is a pattern, the os.arch mapping an exact value
		String output = runMain(workDir.toFile(), "-Dlwiostype.MyLinux=Lin.*", "-Dlwiarch.myarch=" + System.getProperty("os.arch"),
				LwiNativeProvider.class.getName(), "isUserAdministrator", "root");

		// The expected path keeps its ../.. segments because Path.resolve does not normalise; the
		// true result for root shows the library really loaded and ran.
		assertTrue(output.contains("ALR1201I: The native library " + workDir.resolve("../../native/liblwisecurity.MyLinux.myarch.so")), output);
		assertTrue(output.contains("Return value: true"), output);
	}

	@Test
	void failsWithNoLibsFoundWhereNoLibraryIs(@TempDir Path dir) throws Exception {
		// From a fresh temporary directory the relative lookup finds no library, and the failure
		// is expected during class initialisation, before getUsers can print anything.
		String output = runMain(dir.toFile(), LwiNativeProvider.class.getName(), "getUsers");

		assertTrue(output.contains("ALR1204E: No native library was found. Looked for: "), output);
		assertTrue(output.contains("ExceptionInInitializerError"), output);
		assertFalse(output.contains("Returned list"), output);
	}

	@Test
	void looksUpUsersAndGroups() {
		// containsAll, not equality, because the system holds other accounts and groups besides
		// the test ones.
		assertTrue(Arrays.asList(LwiNativeProvider.getUsers()).containsAll(Arrays.asList("root", "lwiuser1", "lwiuser2")));
		assertTrue(Arrays.asList(LwiNativeProvider.getGroups()).containsAll(Arrays.asList("root", "lwigroup1", "lwigroup2")));
		assertEquals("lwiuser1", LwiNativeProvider.getUserRegisteredName("lwiuser1"));
		assertNull(LwiNativeProvider.getUserRegisteredName("nosuchuser"));
		// The description is the whole comment field, commas included, while the full name stops
		// at the first comma.
		assertEquals("LWI User One,Room 1", LwiNativeProvider.getUserDescription("lwiuser1"));
		assertEquals("LWI User One", LwiNativeProvider.getUserFullName("lwiuser1"));
		assertTrue(LwiNativeProvider.isUserAdministrator("root"));
		assertFalse(LwiNativeProvider.isUserAdministrator("lwiuser1"));
		// what Unix does not have
		assertEquals(0, LwiNativeProvider.getGroupsByGroup("lwigroup2").length);
		assertNull(LwiNativeProvider.getGroupDescription("lwigroup1"));
		assertNull(LwiNativeProvider.getUserIcon("lwiuser1"));
		assertNull(LwiNativeProvider.getUserEmail("lwiuser1"));
	}

	@Test
	void groupMembershipIsPrimaryAndListed() {
		// lwiuser1: primary group lwigroup1, listed in lwigroup2; lwiuser2: primary group lwigroup2
		assertArrayEquals(new String[] { "lwigroup1", "lwigroup2" }, LwiNativeProvider.getGroupsByUser("lwiuser1"));
		assertArrayEquals(new String[] { "lwigroup2" }, LwiNativeProvider.getGroupsByUser("lwiuser2"));
		// The array order is checked: users with this primary group come first, then the listed
		// members, so lwiuser2 precedes lwiuser1.
		assertArrayEquals(new String[] { "lwiuser2", "lwiuser1" }, LwiNativeProvider.getUsersByGroup("lwigroup2"));
		assertArrayEquals(new String[] { "lwiuser1" }, LwiNativeProvider.getUsersByGroup("lwigroup1"));
		// Unknown names give null rather than an empty array, so a caller can tell them from a
		// user in no groups.
		assertNull(LwiNativeProvider.getGroupsByUser("nosuchuser"));
		assertNull(LwiNativeProvider.getUsersByGroup("nosuchgroup"));
	}

	@Test
	void checksPasswords() {
		assertTrue(LwiNativeProvider.checkUser("lwiuser1", PASSWORD));
		assertFalse(LwiNativeProvider.checkUser("lwiuser1", "wrong"));
		// An expired account fails even with the right password.
		assertFalse(LwiNativeProvider.checkUser("lwiexpired", PASSWORD));
	}

	@Test
	void isValidReportsAccountState() {
		// Each account state has its own code, while a wrong password and an unknown user share
		// code 1, so the two cannot be told apart from the result.
		assertEquals(0, LwiNativeProvider.isValid("lwiuser1", PASSWORD));
		assertEquals(1, LwiNativeProvider.isValid("lwiuser1", "wrong"));
		assertEquals(1, LwiNativeProvider.isValid("nosuchuser", PASSWORD));
		assertEquals(2, LwiNativeProvider.isValid("lwiexpired", PASSWORD));
		assertEquals(3, LwiNativeProvider.isValid("lwipwdexpired", PASSWORD));
		assertEquals(4, LwiNativeProvider.isValid("lwilocked", PASSWORD));
		assertEquals(5, LwiNativeProvider.isValid("lwimustchange", PASSWORD));
		// the state shows only to the right password
		assertEquals(1, LwiNativeProvider.isValid("lwilocked", "wrong"));
	}

	@Test
	void checksUserThroughPam() {
		// Only the prefix "0," is checked, so whatever follows the comma may vary.
		assertTrue(LwiNativeProvider.checkUserPAM("lwisecurity", "lwiuser1", PASSWORD).startsWith("0,"));
	}

	@Test
	void pamStatusNamesTheFailure() {
		String wrong = LwiNativeProvider.checkUserPAM("lwisecurity", "lwiuser1", "wrong");
		String unknown = LwiNativeProvider.checkUserPAM("lwisecurity", "nosuchuser", PASSWORD);
		String expired = LwiNativeProvider.checkUserPAM("lwisecurity", "lwiexpired", PASSWORD);

		// Each failure string starts with a status number and then the name of a login exception
		// class, comma-separated; only these prefixes are pinned.
		assertTrue(wrong.startsWith("7,javax.security.auth.login.FailedLoginException,"), wrong);
		assertTrue(unknown.startsWith("10,com.ibm.security.jaas2lwi.UserInvalidLoginException,"), unknown);
		assertTrue(expired.startsWith("13,javax.security.auth.login.AccountExpiredException,"), expired);
	}

	@Test
	void putenvReachesCommandsStartedAfterwards() throws Exception {
		// The ProcessBuilder's environment map is never touched, so the child inherits the JVM
		// process's live environment, which a native putenv changes.
		LwiNativeProvider.putenv("LWI_PUTENV_TEST=set by putenv");

		Process process = new ProcessBuilder("sh", "-c", "echo $LWI_PUTENV_TEST").start();

		// The trailing newline comes from echo.
		assertEquals("set by putenv\n", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
