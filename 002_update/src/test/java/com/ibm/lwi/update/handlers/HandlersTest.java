/*
 * Runs the update handlers' main methods on files in a temporary directory, then checks contents
 * and POSIX permissions. NonstopProperties is checked for which lines it rewrites, the backup it
 * keeps, and recovery when its write fails. NonstopCommand is checked for replacing contents while
 * keeping the mode, and FixpackUtils for adding the owner's execute bit.
 */
package com.ibm.lwi.update.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.lwi.update.FixpackUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandlersTest {

	@Test
	void nonstopPropertiesReplacesOnlyExactOldValues(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("nonstop.properties");
		// A key is rewritten only where its value is exactly the old one: port=9812, myport=9813
		// and shutdowndelay=5 change, while port=9813, shutdowndelay=50 and the lines with a
		// leading or trailing space stay.
		String original = "shutdowndelay=5\nmyport=9813\nport=9812\n port=9812\nport=9812 \nport=9813\nshutdowndelay=50\n";
		Files.write(file, original.getBytes(StandardCharsets.UTF_8));

		NonstopProperties.main(new String[] { file.toString() });

		assertEquals("shutdowndelay=20\nmyport=9515\nport=9514\n port=9812\nport=9812 \nport=9813\nshutdowndelay=50\n",
				new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		// The backup holds the file exactly as it was before migration.
		assertEquals(original, new String(Files.readAllBytes(dir.resolve("nonstop.properties.bak")), StandardCharsets.UTF_8));
	}

	@Test
	void nonstopPropertiesRestoresOriginalWhenWriteFails(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("nonstop.properties");
		// Two hundred extra lines make the file about 2.4 KB, over the 1 KiB limit set below, so
		// writing it back must fail.
		StringBuilder original = new StringBuilder("port=9812\n");
		for (int line = 0; line < 200; line++) {
			original.append("key").append(line).append("=value\n");
		}
		Files.write(file, original.toString().getBytes(StandardCharsets.UTF_8));

		// a file size limit of 1 KiB fails the write of the migrated file, as a full disk does
		Process process = new ProcessBuilder("bash", "-c", "ulimit -f 1 && exec \"$0\" -cp \"$1\" " + NonstopProperties.class.getName() + " \"$2\"",
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), System.getProperty("java.class.path"), file.toString())
				.redirectErrorStream(true).start();
		// The output is read before waitFor so the child cannot stall, and it is shown if the exit
		// code is wrong.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// Exit 0 with the original contents and no .bak means the handler recovers from the failed
		// write without failing the run.
		assertEquals(0, process.waitFor(), output);
		assertEquals(original.toString(), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		assertFalse(Files.exists(dir.resolve("nonstop.properties.bak")));
	}

	@Test
	void nonstopCommandReplacesContentsKeepingMode(@TempDir Path dir) throws Exception {
		Path installed = dir.resolve("nonstop.sh");
		Path update = dir.resolve("update.sh");
		// The old contents are longer than the new, so an exact new\n proves the file was
		// truncated, not just overwritten from the start.
		Files.write(installed, "old contents that are longer\n".getBytes(StandardCharsets.UTF_8));
		// A mode unlike a new file's default shows whether the handler kept the installed file's
		// mode.
		Files.setPosixFilePermissions(installed, PosixFilePermissions.fromString("rwxr-x---"));
		Files.write(update, "new\n".getBytes(StandardCharsets.UTF_8));

		NonstopCommand.main(new String[] { installed.toString(), update.toString() });

		assertEquals("new\n", new String(Files.readAllBytes(installed), StandardCharsets.UTF_8));
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(installed)));
		// The previous contents are kept beside the file as nonstop.sh.old.
		assertEquals("old contents that are longer\n", new String(Files.readAllBytes(dir.resolve("nonstop.sh.old")), StandardCharsets.UTF_8));
	}

	@Test
	void fixpackUtilsMakesFileExecutable(@TempDir Path dir) throws Exception {
		Path file = Files.createFile(dir.resolve("run.sh"));
		// Starting from rw-r--r--, only the owner's execute bit should be added, giving rwxr--r--.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));

		FixpackUtils.main(new String[] { file.toString() });

		assertTrue(Files.isExecutable(file));
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
	}
}
