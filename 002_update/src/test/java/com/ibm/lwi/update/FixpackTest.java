/*
 * Builds installations and fixpack jars on disk and drives the fixpack and rollback tools in child
 * JVMs, judging them by exit code, printed text and resulting files. The two ordered tests share
 * one installation through static fields: appliesFixpack updates it and leaves a rollback jar,
 * which rollsBack then runs. The other tests each build their own installation and fixpack in a
 * fresh directory. They check the options, the version checks and the refusals, which must leave
 * the installation untouched.
 */
package com.ibm.lwi.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the fixpack tool as its users do: a fixpack jar assembled from the module's classes and
 * bundle, started with java -jar in a child JVM against an installation made here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FixpackTest {

	/**
	 * Each line is action:distributions:path after one comment line. Against an STD installation,
	 * three files are updated, lib/maxonly.txt is skipped as MAX-only, lib/gone.txt is deleted and
	 * conf/nonstop.properties goes to its migration handler.
	 */
	static final String CHANGES = "# changes of 8.1.1.1\n"
			+ "UPDATE:MIN,STD,MAX:version.properties\n"
			+ "UPDATE:STD,MAX:lib/a.txt\n"
			+ "UPDATE:STD:bin/new.sh\n"
			+ "UPDATE:MAX:lib/maxonly.txt\n"
			+ "DELETE:STD:lib/gone.txt\n"
			+ "UPDATE:STD:conf/nonstop.properties\n";

	@TempDir
	static Path shared;

	/**
	 * Set by appliesFixpack and read by rollsBack, so rollsBack fails when run alone.
	 */
	static Path install;

	/** An installation at version 8.1.1.0 of the STD distribution. */
	static Path installation(Path parent, String vrmf) throws IOException {
		// The directory is always named install and the version comes from vrmf; bin/new.sh and
		// lib/maxonly.txt are absent, so applying must add the first and not the second.
		Path dir = parent.resolve("install");
		write(dir.resolve("version.properties"), "com.ibm.lwi.buildversion=" + vrmf + "\ncom.ibm.lwi.distribution=STD\n");
		write(dir.resolve("lib/a.txt"), "old a\n");
		write(dir.resolve("lib/gone.txt"), "gone\n");
		// These old values are the ones the migration handler is expected to rewrite, while other
		// values stay.
		write(dir.resolve("conf/nonstop.properties"), "port=9812\nmyport=9813\n");
		// Created up front; appliesFixpack reads the update log from here.
		Files.createDirectories(dir.resolve("logs"));
		return dir;
	}

	/** A fixpack jar for 8.1.1.1 (distribution MAX) with the given changes, leaving out one file. */
	static Path fixpack(Path parent, String changes, String leftOut) throws IOException {
		// The fixpack says MAX, yet an STD installation is expected to still say STD afterwards.
		String version = "com.ibm.lwi.buildversion=8.1.1.1\ncom.ibm.lwi.distribution=MAX\n";
		Map<String, String> files = new LinkedHashMap<>();
		files.put("version.properties", version);
		files.put("lib/a.txt", "new a\n");
		files.put("bin/new.sh", "#!/bin/sh\necho new\n");
		files.put("lib/maxonly.txt", "max\n");
		files.put("conf/nonstop.properties", "port=1\n");
		// remove(null) changes nothing, so null keeps every file; the missing-file test removes
		// lib/a.txt here while the changes still list it.
		files.remove(leftOut);
		Path fixpackFiles = parent.resolve("fixpackfiles.jar");
		// The payload is written as its own jar first and then embedded whole as the entry
		// fixpackfiles.jar.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(fixpackFiles.toFile()))) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				add(jar, file.getKey(), file.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The main class makes the outer jar runnable with java -jar; the tool's classes are
		// copied from target/classes, so the module must be compiled and this must run from the
		// module directory.
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ApplyFix.class.getName());
		Path fixpack = parent.resolve("fixpack.jar");
		Path classes = Paths.get("target/classes");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(fixpack.toFile()), manifest);
				Stream<Path> walk = Files.walk(classes)) {
			// Casting the method reference to Iterable lets a Stream drive a for-each loop; on
			// Unix relativize yields /-separated names such as com/ibm/lwi/update/ApplyFix.class,
			// as jar entries need.
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				add(jar, classes.relativize(file).toString(), Files.readAllBytes(file));
			}
			add(jar, "fixpackchanges.txt", changes.getBytes(StandardCharsets.UTF_8));
			add(jar, "version.properties", version.getBytes(StandardCharsets.UTF_8));
			// Each migratefiles.txt line pairs an installed path with the handler class that
			// migrates that file instead of overwriting it.
			add(jar, "migratefiles.txt", "conf/nonstop.properties:com.ibm.lwi.update.handlers.NonstopProperties\n".getBytes(StandardCharsets.UTF_8));
			add(jar, "fixpackfiles.jar", Files.readAllBytes(fixpackFiles));
		}
		return fixpack;
	}

	static void add(JarOutputStream jar, String name, byte[] data) throws IOException {
		jar.putNextEntry(new JarEntry(name));
		jar.write(data);
		jar.closeEntry();
	}

	static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/** Runs java with the arguments; returns the exit code and then the output. */
	static Object[] java(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(Arrays.asList(args));
		// With stderr merged, a failing run's stack trace shows up in the assertion message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is read before waitFor so the child cannot stall; the exit code is boxed, and
		// assertEquals compares it with an int by value.
		return new Object[] { process.waitFor(), output };
	}

	@Test
	@Order(1)
	void appliesFixpack() throws Exception {
		// Runs first by @Order; the updated installation and its rollback jar are what rollsBack
		// starts from.
		install = installation(shared, "8.1.1.0");
		Path fixpack = fixpack(shared, CHANGES, null);

		// lwi.install.dir names the installation here, while other tests pass -updateDir after the
		// jar.
		Object[] run = java("-Dlwi.install.dir=" + install, "-jar", fixpack.toString());

		assertEquals(0, run[0], (String) run[1]);
		assertTrue(((String) run[1]).contains("The update 8.1.1.1 was applied."), (String) run[1]);
		assertEquals("new a\n", read(install.resolve("lib/a.txt")));
		assertTrue(Files.isExecutable(install.resolve("bin/new.sh")));
		assertFalse(Files.exists(install.resolve("lib/gone.txt")));
		// distribution filter: the MAX-only file stays out of an STD installation
		assertFalse(Files.exists(install.resolve("lib/maxonly.txt")));
		String version = read(install.resolve("version.properties"));
		assertTrue(version.contains("com.ibm.lwi.buildversion=8.1.1.1"), version);
		assertTrue(version.contains("com.ibm.lwi.distribution=STD"), version);
		// migrated by NonstopProperties, not replaced
		assertEquals("port=9514\nmyport=9515\n", read(install.resolve("conf/nonstop.properties")));
		// The rollback jar is named after the new version and kept under conf/admin.
		assertTrue(Files.exists(install.resolve("conf/admin/_rollback_lwi_8.1.1.1.jar")));
		assertTrue(read(install.resolve("logs/lwiupdate.log")).contains("Deleting " + install.resolve("lib/gone.txt")));
	}

	@Test
	@Order(2)
	void rollsBack() throws Exception {
		// The rollback jar is itself runnable with java -jar and is given the same installation.
		Object[] run = java("-Dlwi.install.dir=" + install, "-jar", install.resolve("conf/admin/_rollback_lwi_8.1.1.1.jar").toString());

		assertEquals(0, run[0], (String) run[1]);
		// Rollback restores the updated and the deleted files and removes the one the fixpack
		// added.
		assertEquals("old a\n", read(install.resolve("lib/a.txt")));
		assertEquals("gone\n", read(install.resolve("lib/gone.txt")));
		assertFalse(Files.exists(install.resolve("bin/new.sh")));
		assertTrue(read(install.resolve("version.properties")).contains("com.ibm.lwi.buildversion=8.1.1.0"));
	}

	@Test
	void backupOnlyTakesOptionsAndLeavesInstallation(@TempDir Path dir) throws Exception {
		Path installed = installation(dir, "8.1.1.0");
		Path backup = dir.resolve("backup.jar");

		// With -backupOnly the tool writes only the backup to -backupFile and exits 0, so
		// lib/a.txt keeps its old contents.
		Object[] run = java("-jar", fixpack(dir, CHANGES, null).toString(), "-updateDir", installed.toString(), "-backupOnly",
				"-backupFile", backup.toString());

		assertEquals(0, run[0], (String) run[1]);
		assertTrue(((String) run[1]).contains("the update was not applied"), (String) run[1]);
		assertTrue(Files.size(backup) > 0);
		assertEquals("old a\n", read(installed.resolve("lib/a.txt")));
	}

	@Test
	void unknownOptionPrintsUsage(@TempDir Path dir) throws Exception {
		Path fixpack = fixpack(dir, CHANGES, null);
		Object[] apply = java("-jar", fixpack.toString(), "-bogus");
		// The rollback class is packed in the fixpack jar, so it runs from that class path;
		// -updateDir has no value after it, which must be reported.
		Object[] rollback = java("-cp", fixpack.toString(), RollbackFix.class.getName(), "-updateDir");

		assertEquals(1, apply[0]);
		assertTrue(((String) apply[1]).contains("Unknown option: -bogus"), (String) apply[1]);
		assertTrue(((String) apply[1]).contains("-backupOnly"), (String) apply[1]);
		assertEquals(1, rollback[0]);
		assertTrue(((String) rollback[1]).contains("The option -updateDir needs a value."), (String) rollback[1]);
		assertTrue(((String) rollback[1]).contains("java -jar <rollback jar>"), (String) rollback[1]);
	}

	@Test
	void refusesVersionsThatDoNotFollowInstalledOne(@TempDir Path dir) throws Exception {
		Path fixpack = fixpack(dir, CHANGES, null);
		// Neither version is one this fixpack follows: one is later and one is the fixpack's own;
		// both must end with exit 1 and no change.
		for (String installed : new String[] { "8.2.0.0", "8.1.1.1" }) {
			// Each version gets its own subdirectory because installation always names the
			// directory install.
			Path installation = installation(dir.resolve(installed), installed);

			Object[] run = java("-Dlwi.install.dir=" + installation, "-jar", fixpack.toString());

			assertEquals(1, run[0], installed);
			assertTrue(((String) run[1]).contains("The update 8.1.1.1 does not apply to the installed version " + installed),
					(String) run[1]);
			assertEquals("old a\n", read(installation.resolve("lib/a.txt")));
		}
	}

	@Test
	void refusesMalformedChangesLine(@TempDir Path dir) throws Exception {
		Path installation = installation(dir, "8.1.1.0");

		// The appended line is the eighth of the changes text, counting the comment line, and
		// REPLACE is not a known action.
		Object[] run = java("-Dlwi.install.dir=" + installation, "-jar", fixpack(dir, CHANGES + "REPLACE:STD:lib/a.txt\n", null).toString());

		assertEquals(1, run[0]);
		assertTrue(((String) run[1]).contains("Line 8 of fixpackchanges.txt is not understood"), (String) run[1]);
		// With no conf/admin directory, the refusal came before any rollback jar was written.
		assertFalse(Files.exists(installation.resolve("conf/admin")));
	}

	@Test
	void stopsBeforeChangingWhenFileMissingFromFixpackFiles(@TempDir Path dir) throws Exception {
		Path installation = installation(dir, "8.1.1.0");

		// lib/a.txt is still listed in the changes but is left out of the payload jar.
		Object[] run = java("-Dlwi.install.dir=" + installation, "-jar", fixpack(dir, CHANGES, "lib/a.txt").toString());

		assertEquals(1, run[0]);
		assertTrue(((String) run[1]).contains("The file lib/a.txt is missing from fixpackfiles.jar."), (String) run[1]);
		// Neither the file nor the version changed, so the payload is checked before anything is
		// touched.
		assertEquals("old a\n", read(installation.resolve("lib/a.txt")));
		assertTrue(read(installation.resolve("version.properties")).contains("8.1.1.0"));
	}
}
