package com.ibm.lwi.update;

import com.ibm.lwi.update.handlers.GenericMigrate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 
 * This ApplyFix class is responsible for updating an installation with a fix
 * pack or patch. The utility determines whether or not the fix should be
 * applied based on the current level of the installation.
 */
public class ApplyFix {
	/**
	 * Fixed identification string; nothing in this class reads it.
	 */
	public static final String _sccs_id = "@(#)78        1.13  src/lwi/utils/update/com/ibm/lwi/update/ApplyFix.java, lwi, 53lwi811, 1123A_53lwi811 6/3/11 08:10:01";

	public static final String LWI_INSTALL_DIR_PROP = "lwi.install.dir";

	/**
	 * Prefix of a fixpackchanges.txt line naming a path to remove, for example
	 * "DELETE:MIN,STD:lib/old.jar".
	 */
	public static final String DELETE = "DELETE:";

	/**
	 * Prefix of a fixpackchanges.txt line naming a path to add or replace, in the same
	 * "tag:distributions:path" form as DELETE.
	 */
	public static final String UPDATE = "UPDATE:";

	/**
	 * Relative to the update directory, with a trailing separator so that a file name can be
	 * appended directly.
	 */
	public static String DEFAULT_BACKUP_LOCATION = "conf" + File.separator + "admin" + File.separator;
	public static String MIN_DISTRO = "MIN";
	public static String STD_DISTRO = "STD";
	public static String MAX_DISTRO = "MAX";
	/**
	 * Evaluates to "MIN,STD,MAX", the same comma form as the distribution list in a changes line.
	 */
	public static String ALL_DISTROS = MIN_DISTRO + "," + STD_DISTRO + "," + MAX_DISTRO;
	public static final String FIXPACKCHANGES_TXT = "fixpackchanges.txt";

	public static final String MIGRATEFILES_TXT = "migratefiles.txt";

	public static final String FIXPACKFILES_JAR = "fixpackfiles.jar";

	public static final String VERSION_PROPERTIES = "version.properties";

	public static String BUILDVERSION = "com.ibm.lwi.buildversion";
	public static String DISTRIBUTION = "com.ibm.lwi.distribution";

	/**
	 * Paths relative to the update directory with the distribution prefix removed, each held once,
	 * in file order.
	 */
	private static Vector _deletedFiles = new Vector();

	/**
	 * Same form as _deletedFiles; an entry ending in "/" is a directory.
	 */
	private static Vector _changedFiles = new Vector();

	/**
	 * A vector of directories which applyfix could not delete.
	 */
	protected static Vector _undeleteableDirectories = new Vector();

	/**
	 * A hashtable of files to migrate and their migration handlers
	 */
	protected static Hashtable<String, String> _migrationFileToHandler = new Hashtable<String, String>();

	/**
	 * The LWI install directory
	 */
	protected static File _updateDirectory = null;

	/**
	 * Set only by -backupFile; when null, createBackup builds a default name under
	 * DEFAULT_BACKUP_LOCATION.
	 */
	private static File _backupFile = null;

	private static boolean _backupOnly = false;

	protected static File _tmpDir = null;
	/**
	 * version, release, modification level, and fix level variables for telling
	 * when an update will occur.
	 */
	private static int _fixVersion = -1;

	private static int _fixRelease = -1;

	private static int _fixModification = -1;

	private static int _fixFix = -1;

	protected static String _fixVRMF = "";

	/**
	 * The version.properties file is a special case. It is saved in the
	 * backup and is updated separately, keeping the installed distribution.
	 */
	protected static byte[] _versionFileFromArchive = null;

	/**
	 * Loaded by validateInstalledVRMF from the installation being updated, not from the fixpack.
	 */
	private static Properties _installedVersionProperties = null;

	/**
	 * Must be set before loadChanges runs, because every changes line is filtered against it.
	 */
	protected static String _installedDistribution = null;

	/**
	 * remember which version is currently installed
	 */
	protected static String _installedVRMF = "";

	/**
	 * has the installation been updated due to applyfix or rollback
	 */
	private static boolean _installationChanged = false;

	/**
	 * rollback and updatefix both share this class, _doingUpdate is true if
	 * doing an update, false if doing a rollback.
	 */
	protected static boolean _doingUpdate = false;

	/**
	 * See _doingUpdate
	 */
	protected static boolean _doingRollback = false;

	/**
	 * Save the fact that we updated the version.properties file
	 */
	private static boolean _versionFileUpdated = false;

	/**
	 * Verify that the name is a valid file or directory name.
	 * 
	 * Save this name to a vector of all files that are changed
	 */
	public static void saveChangedFileNameToTable(String tag, String line, int lineNum, Vector fileNameList) {
		// A line passes only if text follows the tag, for example "UPDATE:MIN,STD:lib/x.jar"
		// leaves "MIN,STD:lib/x.jar". A malformed line ends the run with status 1.
		String fileName = null;
		if (line.length() <= tag.length() || (fileName = line.substring(tag.length()).trim()) == null || fileName.length() == 0
				|| fileName == null) {
			FixpackUtils.errprintln(FixpackUtils.getMessage("UNKNOWN_CHANGES_LINE", new Integer(lineNum), FIXPACKCHANGES_TXT));
			FixpackUtils.errprintln("\n\t-->" + line + "<--");
			System.exit(1);
		}
		// Need to determine if this file applies to this distribution.
		// Look for core distribution information
		int index = fileName.indexOf(":");
		// The part before the first colon is the distribution list and the rest is the path, so
		// the path itself may contain colons.
		if (index < 0) {
			FixpackUtils.exit("No distribution entry in " + line);
		}
		String distros = fileName.substring(0, index);
		// Substring test on the list: with "MIN,STD", an installation whose distribution is "STD"
		// keeps the line and one with "MAX" skips it.
		if (distros.indexOf(_installedDistribution) < 0) {
			FixpackUtils.log("Non-distribution file: " + line);
			return;
		}
		// get the correct filename -- remove the distribution information
		fileName = fileName.substring(index + 1);

		// A path listed twice is kept once, at its first position.
		if (!fileNameList.contains(fileName)) {
			fileNameList.addElement(fileName);
		}
	}

	/**
	 * This method processes each line read from the fixpackchanges.txt file. If
	 * the line is in valid format, then it is saved as a file that needs to be
	 * changed.
	 */
	public static void processChangeLine(String line, int lineNum) {

		// Only a '#' in the first column marks a comment. An indented '#' line is trimmed
		// afterwards and then rejected as an unknown line.
		if (line.startsWith("#")) {
			return;
		}
		line = line.trim();
		if (line.length() == 0) {
			return;
		} else if (line.startsWith(DELETE)) {
			saveChangedFileNameToTable(DELETE, line, lineNum, _deletedFiles);

		} else if (line.startsWith(UPDATE)) {
			saveChangedFileNameToTable(UPDATE, line, lineNum, _changedFiles);
		} else {
			FixpackUtils.errprintln(FixpackUtils.getMessage("UNKNOWN_CHANGES_LINE", new Integer(lineNum), FIXPACKCHANGES_TXT));
			FixpackUtils.errprintln("\n\t-->" + line + "<--");
			System.exit(1);
		}
	}

	/**
	 * This method reads in the file fixpackchanges.txt in order to determine
	 * what it needs to do.
	 */
	public static void loadChanges() {

		FixpackUtils.log(FixpackUtils.getMessage("PARSING_FILE", FIXPACKCHANGES_TXT));

		InputStream fixpackChangesStream = null;

		// The changes list is read from the classpath through the system class loader. A missing
		// list is fatal.
		fixpackChangesStream = ClassLoader.getSystemClassLoader().getResourceAsStream(FIXPACKCHANGES_TXT);

		if (fixpackChangesStream == null) {
			FixpackUtils.exit(FixpackUtils.getMessage("MISSING_ARCHIVE_FILE", FIXPACKCHANGES_TXT));
		}
		int lineNum = 0;
		try {
			BufferedReader fixpackReader = new BufferedReader(new InputStreamReader(fixpackChangesStream));
			String line;

			while ((line = fixpackReader.readLine()) != null) {
				lineNum++;
				FixpackUtils.log(FixpackUtils.getMessage("PARSING_LINE", new Integer(lineNum), line));
				processChangeLine(line, lineNum);
			}
			fixpackReader.close();
		} catch (Exception e) {
			System.err.println(e.toString());
			FixpackUtils.exit(FixpackUtils.getMessage("ERROR_PROCESSING_CHANGES", FIXPACKCHANGES_TXT, new Integer(lineNum)));
		}
	}

	/**
	 * This method reads in the file migratefiles.txt in order to determine
	 * which things it should read. It creates a table of file to class name,
	 * which later is used to do the migration
	 */
	public static void loadMigrationHandlers() {

		FixpackUtils.log(FixpackUtils.getMessage("PARSING_FILE", MIGRATEFILES_TXT));

		InputStream migrationStream = null;

		// A missing migratefiles.txt is not an error; it only means no file is migrated.
		migrationStream = ClassLoader.getSystemClassLoader().getResourceAsStream(MIGRATEFILES_TXT);

		if (migrationStream == null) {
			return;
		}
		int lineNum = 0;
		try {
			BufferedReader migrationReader = new BufferedReader(new InputStreamReader(migrationStream));
			String line;
			while ((line = migrationReader.readLine()) != null) {
				lineNum++;
				FixpackUtils.log(FixpackUtils.getMessage("PARSING_LINE", new Integer(lineNum), line));
				line = line.trim();
				if (line.length() != 0 && !line.startsWith("#")) {
					// Each line is "path:handlerClass". Tokens after the second are ignored, and a
					// later line for the same path replaces the earlier handler.
					StringTokenizer tokenizer = new StringTokenizer(line, ":");
					String migrationFile = tokenizer.nextToken();
					if (!tokenizer.hasMoreTokens()) {
						FixpackUtils.exit(FixpackUtils.getMessage("ERROR_PROCESSING_CHANGES", MIGRATEFILES_TXT, new Integer(lineNum)));
					}

					String handler = tokenizer.nextToken();
					_migrationFileToHandler.put(migrationFile, handler);
				}
			}
			migrationReader.close();
		} catch (Exception e) {
			System.err.println(e.toString());
			FixpackUtils.exit(FixpackUtils.getMessage("ERROR_PROCESSING_CHANGES", MIGRATEFILES_TXT, new Integer(lineNum)));
		}
	}

	/**
	 * The usage message will be output and then exit
	 */
	public static void printUsage(String msg, String usageTag) {
		if (msg != null) {
			System.err.println(msg);
		}
		System.err.println(FixpackUtils.getMessage(usageTag));
		System.exit(1);
	}

	/**
	 * Record and test each argument
	 */
	public static void processUpdateArgs(String[] args) {
		for (int index = 0; index < args.length; index++) {
			if ("-updateDir".equals(args[index])) {
				if (index + 1 >= args.length) {
					printUsage(FixpackUtils.getMessage("MISSING_PARAM", "-updateDir"), "APPLY_FIX_USAGE");
				}
				index++;
				File f = new File(args[index]);
				if (!f.exists() || !f.isDirectory() || !f.canWrite() || !f.canRead()) {
					printUsage(FixpackUtils.getMessage("INCORRECT_DIR", args[index]), "APPLY_FIX_USAGE");
				}
				_updateDirectory = f;
			} else if ("-backupOnly".equals(args[index])) {
				_backupOnly = true;
			} else if ("-backupFile".equals(args[index])) {
				if (index + 1 >= args.length) {
					printUsage(FixpackUtils.getMessage("MISSING_PARAM", "-backupFile"), "APPLY_FIX_USAGE");
				}
				index++;
				File f = new File(args[index]);
				// The backup file must not exist yet, so an earlier backup is never overwritten.
				if (f.exists()) {
					printUsage(FixpackUtils.getMessage("BACKUP_FILE_EXISTS", args[index]), "APPLY_FIX_USAGE");
				}
				_backupFile = f;
			} else if ("-tmpDir".equals(args[index])) {
				if (index + 1 >= args.length) {
					printUsage(FixpackUtils.getMessage("MISSING_PARAM", "-tmpDir"), "APPLY_FIX_USAGE");
				}
				index++;
				File f = new File(args[index]);
				if (!f.exists() || !f.isDirectory() || !f.canWrite() || !f.canRead()) {
					printUsage(FixpackUtils.getMessage("INCORRECT_DIR", args[index]), "APPLY_FIX_USAGE");
				}
				_tmpDir = f;
			} else { // something bad
				printUsage(FixpackUtils.getMessage("UNKNOWN_OPTION", args[index]), "APPLY_FIX_USAGE");
			}
		}
		// test that mandatory arguments were found
		if (_updateDirectory == null) {
			printUsage(FixpackUtils.getMessage("MISSING_UPDATEDIR"), "APPLY_FIX_USAGE");
		}
		// Falls back to java.io.tmpdir; the directory must exist and be readable and writable.
		if (_tmpDir == null) {
			String tmpdirProp = System.getProperty("java.io.tmpdir");
			if (tmpdirProp != null) {
				_tmpDir = new File(tmpdirProp);
			}
			if (_tmpDir == null || !_tmpDir.exists() || !_tmpDir.isDirectory() || !_tmpDir.canWrite() || !_tmpDir.canRead()) {
				printUsage(FixpackUtils.getMessage("NEED_TMPDIR"), "APPLY_FIX_USAGE");
			}
		}
	}

	/**
	 * Replacement for processUpdateArgs when doing actual fixes, test that the
	 * lwi.install.dir is set, and tmp dir, and so forth.
	 */
	public static void setUpdateEnv() {
		String lwi_install_dir = System.getProperty(ApplyFix.LWI_INSTALL_DIR_PROP);
		if (lwi_install_dir == null || lwi_install_dir.length() == 0) {
			exit(FixpackUtils.getMessage("MISSING_SYSTEM_PROPERTY", ApplyFix.LWI_INSTALL_DIR_PROP));
		}
		File f = new File(lwi_install_dir);
		if (!f.exists() || !f.isDirectory() || !f.canWrite() || !f.canRead()) {
			exit(FixpackUtils.getMessage("INCORRECT_DIR", lwi_install_dir));
		}
		_updateDirectory = f;

		if (_tmpDir == null) {
			String tmpdirProp = System.getProperty("java.io.tmpdir");
			if (tmpdirProp != null) {
				_tmpDir = new File(tmpdirProp);
			}
			if (_tmpDir == null || !_tmpDir.exists() || !_tmpDir.isDirectory() || !_tmpDir.canWrite() || !_tmpDir.canRead()) {
				exit(FixpackUtils.getMessage("MISSING_SYSTEM_PROPERTY", "java.io.tmpdir"));
			}
		}

	}

	/**
	 * parse data from the version.properties file
	 */
	public static void loadVersionFile() {
		InputStream versionPropertiesStream = FixpackUtils.getVersionPropertiesStream();
		if (versionPropertiesStream == null) {
			FixpackUtils.exit(FixpackUtils.getMessage("MISSING_VERSION_PROPERTIES", VERSION_PROPERTIES));
		}
		// Parse the version properties file.
		Properties versionProperties = new Properties();
		try {
			//get a byte array of the version file from the stream
			_versionFileFromArchive = new byte[versionPropertiesStream.available()];
			versionPropertiesStream.read(_versionFileFromArchive);
			versionPropertiesStream.close();
			//reset the stream
			
			versionPropertiesStream = new ByteArrayInputStream(_versionFileFromArchive);
			//load the version properties
			versionProperties.load(versionPropertiesStream);
		} catch (Exception e) {
			FixpackUtils.exit(FixpackUtils.getMessage("COULD_NOT_LOAD_ARCHIVE_FILE", VERSION_PROPERTIES, e.toString()));
		}

		// Set up version, release, modification level, fix using the VRMF data
		// from the file
		String versionVRMF = versionProperties.getProperty(BUILDVERSION);

		if (versionVRMF != null) {
			versionVRMF = versionVRMF.trim();
		}

		if (versionVRMF == null || versionVRMF.length() == 0) {
			FixpackUtils.exit(FixpackUtils.getMessage("MISSING_UPDATE_PROPERTY", BUILDVERSION, VERSION_PROPERTIES));
		}

		StringTokenizer tokenizer = new StringTokenizer(versionVRMF, ".");

		try {
			_fixVersion = Integer.parseInt(tokenizer.nextToken());
			_fixRelease = Integer.parseInt(tokenizer.nextToken());
			_fixModification = Integer.parseInt(tokenizer.nextToken());
			_fixFix = Integer.parseInt(tokenizer.nextToken());
		} catch (Exception e) {
			// an incomplete VRMF is reported below
		}

		if ((_fixFix == -1) || (tokenizer.hasMoreTokens())) {
			FixpackUtils.exit(FixpackUtils.getMessage("INVALID_UPDATE_VRMF", VERSION_PROPERTIES, versionVRMF));
		}
		_fixVRMF = versionVRMF;
	}

	/**
	 * Verify that there is valid version file contained in the installation of
	 * which this is an update. Then ensure that the proper fix has been
	 * released for this found installation.
	 */
	public static void validateInstalledVRMF() {
		// Validate the version.properties file
		File installedVersionProperties = new File(_updateDirectory, VERSION_PROPERTIES);

		if (!installedVersionProperties.exists() || !installedVersionProperties.isFile()) {
			FixpackUtils.exit(FixpackUtils.getMessage("NO_INSTALLED_VERSION_PROPERTIES", installedVersionProperties.getAbsolutePath(),
					_updateDirectory));
		}

		_installedVRMF = "";

		try {
			FileInputStream installedVersionStream = new FileInputStream(installedVersionProperties);
			_installedVersionProperties = new Properties();
			_installedVersionProperties.load(installedVersionStream);
			installedVersionStream.close();
			_installedVRMF = _installedVersionProperties.getProperty(BUILDVERSION);
			FixpackUtils.log(installedVersionProperties + ":" + BUILDVERSION + "=" + _installedVRMF);
			if (_installedVRMF != null) {
				_installedVRMF = _installedVRMF.trim();
			}

			_installedDistribution = _installedVersionProperties.getProperty(DISTRIBUTION);
			FixpackUtils.log(DISTRIBUTION + "=" + _installedDistribution);
			if (_installedDistribution != null) {
				_installedDistribution = _installedDistribution.trim();
			}

			if (_installedDistribution == null) {
				FixpackUtils.exit(FixpackUtils.getMessage("NO_DISTRIBUTION", installedVersionProperties.getAbsolutePath()));
			}

		} catch (Exception e) {
			FixpackUtils.exit(FixpackUtils.getMessage("COULD_NOT_LOAD_FILE", installedVersionProperties.getAbsolutePath(), e.toString()));
		}

		if (_installedVRMF == null || _installedVRMF.length() == 0) {
			FixpackUtils.exit(FixpackUtils.getMessage("MISSING_INSTALLED_PROPERTY", BUILDVERSION, installedVersionProperties
					.getAbsolutePath()));
		}

		int installedVersion = -1;
		int installedRelease = -1;
		int installedModification = -1;
		int installedFix = -1;

		StringTokenizer tokenizer = new StringTokenizer(_installedVRMF, ".");

		try {
			installedVersion = Integer.parseInt(tokenizer.nextToken());
			installedRelease = Integer.parseInt(tokenizer.nextToken());
			installedModification = Integer.parseInt(tokenizer.nextToken());
			installedFix = Integer.parseInt(tokenizer.nextToken());
		} catch (Exception e) {
			// an incomplete VRMF is reported below
		}

		if ((installedFix == -1) || (tokenizer.hasMoreTokens())) {
			FixpackUtils.exit(FixpackUtils.getMessage("INVALID_INSTALLED_VRMF", installedVersionProperties.getAbsolutePath(),
					_installedVRMF));

		}

		// Version and release must match exactly. Only modification and fix may differ.
		if ((installedVersion != _fixVersion) || (installedRelease != _fixRelease)) {
			FixpackUtils.exit(FixpackUtils.getMessage("VERSION_MISMATCH", _fixVRMF, _installedVRMF));
		}

		if (installedModification > _fixModification || (installedModification == _fixModification && installedFix >= _fixFix)) {
			FixpackUtils.exit(FixpackUtils.getMessage("VERSION_MISMATCH", _fixVRMF, _installedVRMF));
		}

		FixpackUtils.outprintln(FixpackUtils.getMessage("VERSION_INFO", _updateDirectory, _installedVRMF, _fixVRMF));
	}

	public static void validateInstallDirectoryForUpdate() {
		validateInstalledVRMF();
	}

	/**
	 * Backup the parts of the currently installed version that are about to be
	 * changed by the fix pack.
	 */
	public static void createBackup() {
		if (_fixVRMF.equals(_installedVRMF)) {
			FixpackUtils.log("Not creating backup since fix and installed versions are equal.");
			return;
		}
		if (_backupFile == null) {
			File backupDir = new File(_updateDirectory, DEFAULT_BACKUP_LOCATION);
			backupDir.mkdirs();
			_backupFile = new File(_updateDirectory, DEFAULT_BACKUP_LOCATION + "_rollback_lwi_" + _fixVRMF
					+ ".jar");

		}

		// Needs the change lists and the fixpack's version.properties bytes, so loadChanges and
		// loadVersionFile must run first.
		UpdateBackup.createBackup(_backupFile, _updateDirectory, _deletedFiles, _changedFiles,_versionFileFromArchive);
	}

	/**
	 * Ensure that all of the data is there to do the update properly, and verify
	 * that extra space for the update is available in the file system.
	 */
	public static void preverifyUpdate(JarFile fixpackfilesJarFile) {
		int totalSize = 0, index;

		// Index -1 adds version.properties to the check, because applyFix always writes it even
		// when the changes list does not name it.
		for (index = -1; index < _changedFiles.size(); index++) {
			String name = null;
			if (index < 0) {
				name = VERSION_PROPERTIES;
			} else {
				name = (String) _changedFiles.elementAt(index);
			}
			// Directory entries have no data to size and are skipped.
			if (!name.endsWith("/")) {
				FixpackUtils.log("Checking size: " + name);
				ZipEntry entry = fixpackfilesJarFile.getEntry(name);
				if (entry == null) {
					FixpackUtils.exit(FixpackUtils.getMessage("MISSING_UPDATED_FILE", name, FIXPACKFILES_JAR));
				}
				totalSize += entry.getSize();

				File testFile = new File(_updateDirectory, name);
				FixpackUtils.log(FixpackUtils.getMessage("VERIFYING_FILE_PERMISSIONS", testFile.getAbsolutePath()));
				if (testFile.exists() && (!testFile.canWrite() || !testFile.canRead())) {
					FixpackUtils.exit(FixpackUtils.getMessage("FILE_ACCESS_DENIED", testFile.getAbsolutePath()));
				}
			}
		}

		for (index = 0; index < _deletedFiles.size(); index++) {
			String name = (String) _deletedFiles.elementAt(index);
			File testFile = new File(_updateDirectory, name);
			FixpackUtils.log(FixpackUtils.getMessage("VERIFYING_FILE_PERMISSIONS", testFile.getAbsolutePath()));
			if (testFile.exists() && (!testFile.canWrite() || !testFile.canRead())) {
				FixpackUtils.exit(FixpackUtils.getMessage("FILE_ACCESS_DENIED", testFile.getAbsolutePath()));
			}

		}

		/*
		 * Check for free space by writing a scratch file at least as large as
		 * the files to be updated.
		 */
		int numBlocks = totalSize / 4096 + 1;
		byte[] buffer = new byte[4096];

		File scratchFile = new File(_updateDirectory, "updatesizetest");
		FixpackUtils.log(FixpackUtils.getMessage("SIZE_CHECK_FILE", scratchFile.getAbsolutePath()));

		FileOutputStream testOut = null;
		try {
			testOut = new FileOutputStream(scratchFile);
			while (numBlocks >= 0) {
				testOut.write(buffer);
				numBlocks--;
			}
			testOut.close();
			// The scratch file is removed whether or not the write succeeded.
			scratchFile.delete();
		} catch (Exception e) {
			try {
				if (testOut != null) {
					testOut.close();
				}
			} catch (Exception e2) {
			}
			scratchFile.delete();
			FixpackUtils.exit(FixpackUtils.getMessage("NOT_ENOUGH_SPACE", _updateDirectory, new Integer(totalSize)));
		}
	}

	/**
	 * Creates a directory in the update directory. Crashes (calls exit) if
	 * creation was not possible.
	 * 
	 * @param name --
	 *            String that is the name of the directory. This String can exist
	 *            in the filesystem as a file or a directory --- if it exists as
	 *            anything other than a directory, the update exits.
	 */
	public static void createDirectory(String name) {
		// Set before any check, so even a call that only finds an existing directory counts as a
		// change.
		_installationChanged = true;
		File newDir = new File(_updateDirectory, name);
		if (newDir.exists()) {
			if (newDir.isDirectory()) {
				return;
			}
			FixpackUtils.exit(FixpackUtils.getMessage("DIRECTORY_IS_FILE", newDir.getAbsolutePath()));
		}
		FixpackUtils.log(FixpackUtils.getMessage("CREATING_DIRECTORY", newDir.getAbsolutePath()));
		// Even though we have checked before that another directory doesn't
		// exist, if the
		// file system is read-only this call will still fail.
		if (!newDir.mkdirs()) {
			FixpackUtils.exit(FixpackUtils.getMessage("COULD_NOT_CREATE_DIRECTORY", newDir.getAbsolutePath()));
		}
	}

	/**
	 * Add any new directories that are in the Zip file. Call
	 * FixPackUtils.exit(...) if directories are found as files or if a
	 * directory is not created properly.
	 * 
	 * @param zipEntries --
	 *            is the set of files and directories to examine for adding to
	 *            the file system.
	 */
	public static void createNewDirectories(ZipEntry[] zipEntries) {
		_installationChanged = true;
		FixpackUtils.log(FixpackUtils.getMessage("CREATING_DIRECTORIES"));
		for (int index = 0; index < zipEntries.length; index++) {
			ZipEntry entry = zipEntries[index];
			File newDir = null;
			// Relative to the archive root; createDirectory resolves it against the update
			// directory.
			newDir = new File(entry.getName());
			FixpackUtils.log(FixpackUtils.getMessage("CHECKING", entry.getName()));
			if (!_changedFiles.contains(entry.getName())) {
				FixpackUtils.log("Non-distribution file: " + entry.getName());
			} else {
				if (!entry.isDirectory()) {
					newDir = newDir.getParentFile();
				}
				// A file at the archive root has no parent and needs no directory.
				if (newDir != null) {
					createDirectory(newDir.getPath());
				}
			}
		}
	}

	/**
	 * Create new files in the update directory, but avoid existing files.
	 * Entries for files that already exist are returned so that they can be
	 * updated afterwards.
	 * 
	 * @param updateJarFile --
	 *            the zip file that is loaded and contains all of the new fixed
	 *            files.
	 */
	public static Vector createNewFiles(ZipFile updateJarFile) {
		_installationChanged = true;
		Vector existingFiles = new Vector();
		FixpackUtils.log(FixpackUtils.getMessage("CREATING_NEW_FILES"));
		for (int index = 0; index < _changedFiles.size(); index++) {
			ZipEntry entry = updateJarFile.getEntry((String) _changedFiles.elementAt(index));
			// Names absent from the archive are skipped here; preverifyUpdate has already exited
			// for any missing file.
			if (entry != null && !entry.isDirectory()) {
				File testFile = new File(_updateDirectory, entry.getName());
				// Existing files are only collected, so every new file is in place before any
				// installed file is overwritten.
				if (testFile.exists()) {
					existingFiles.addElement(entry);
				} else {
					updateFile(entry, updateJarFile);
				}
			}
		}
		return existingFiles;
	}

	/**
	 * Update the file version.properties. set the properties to the new
	 * version, but preserve the distribution property
	 * 
	 * @param updatedVersionStream --
	 *            the stream of the file to install
	 * @param installedVersionFile --
	 *            the installed version.properties file
	 */
	public static void updateVersionProperties(InputStream updatedVersionStream, File installedVersionFile) throws Exception {
		// Guards against a second rewrite when version.properties also appears in the changes list
		// after applyFix has written it first.
		if (_versionFileUpdated) {
			return;
		}
		// load the new version properties
		Properties newVersionProps = new Properties();
		newVersionProps.load(updatedVersionStream);
		// load the old version information
		Properties oldVersionProps = new Properties();
		FileInputStream fis=new FileInputStream(installedVersionFile);
		oldVersionProps.load(fis);
		fis.close();
		// get the old distribution
		String oldDistribution = oldVersionProps.getProperty(DISTRIBUTION);
		FixpackUtils.log(installedVersionFile.getAbsolutePath() + ":" + DISTRIBUTION + "=" + oldDistribution);
		// preserve the old distribution information in the new properties
		if (oldDistribution != null) {
			// Without this line the installation would take on the fixpack's distribution value.
			newVersionProps.setProperty(DISTRIBUTION, oldDistribution);
		}
		// write out the file - overwriting all of the old data
		FileOutputStream fos=new FileOutputStream(installedVersionFile);
		// store rewrites the whole file, so comments and ordering in the old file are not kept.
		newVersionProps.store(fos, "updated " + oldDistribution);
		fos.flush();
		fos.close();
		_versionFileUpdated = true;
	}
	private static File getBackupFileName(File destinationFile) {
		String absolutePath = destinationFile.getAbsolutePath();
		File renamedFile = new File(absolutePath + ".bak");
		// Tries "name.bak" and then "name_1.bak" and so on up to "name_99.bak", deleting each one
		// that exists, and uses the first name that is free. The name reached at 99 is returned
		// without a check.
		for (int index=1;index<100;index++) {
			if (renamedFile.exists()) {
				renamedFile.delete();
			}
			if (!renamedFile.exists()) {
				break;
			}
			renamedFile = new File(absolutePath + "_" + index + ".bak");
		}
		return renamedFile;
		
	}
	/**
	 * Write the updated file into the installation, migrating it when a
	 * handler is registered for it. Exits if the file cannot be updated.
	 * 
	 * @param updateJarFile --
	 *            the jar file with updated data.
	 * @param jarEntry --
	 *            the data to replace
	 */
	public static void updateFile(ZipEntry jarEntry, ZipFile updateJarFile) {
		_installationChanged = true;
		String jarEntryName = jarEntry.getName();
		File destinationFile = new File(_updateDirectory, jarEntryName);
		FixpackUtils.log(FixpackUtils.getMessage("UPDATING_FILE", destinationFile.getAbsolutePath()));
		try {
			if (destinationFile.isDirectory()) {
				FixpackUtils.exit(FixpackUtils.getMessage("DIRECTORY_IS_FILE", destinationFile.getAbsolutePath()));
			}
			InputStream updatedFileInput = updateJarFile.getInputStream(jarEntry);

			// Special case for version.properties: keep the installed distribution.
			if (_doingUpdate && jarEntryName.equals(VERSION_PROPERTIES)) {

				updateVersionProperties(updatedFileInput, destinationFile);
				return;
			} else if (_doingUpdate && (_migrationFileToHandler.get(jarEntryName) != null)) {
				String migrationHandlerName = _migrationFileToHandler.get(jarEntryName);
				FixpackUtils.log("Migrating " + jarEntryName + " using " + migrationHandlerName);
				// The handler class must implement GenericMigrate and have a public no-argument
				// constructor.
				Class migrationHandlerClass = ApplyFix.class.getClassLoader().loadClass(migrationHandlerName);
				GenericMigrate migrationHandler = (GenericMigrate) migrationHandlerClass.newInstance();
				// Both calls get the same stream, so anything fileMigrationNeeded reads is not
				// seen by migrateFile.
				if (migrationHandler.fileMigrationNeeded(destinationFile, updatedFileInput)) {
					if (!migrationHandler.migrateFile(destinationFile, updatedFileInput)) {
						FixpackUtils.exit("Could not migrate file: " + destinationFile.getAbsolutePath());
					}
				} else {
					// Migration is not required for this file. Just ignore it.
				}
				
				return;
			}
			File renamedFile = null;
			// An existing .exe file is moved aside before the new one is
			// written, and the moved copy is deleted afterwards.
			if (destinationFile.getName().endsWith(".exe")) {
				renamedFile = getBackupFileName(destinationFile);
				FixpackUtils.log(destinationFile + "->" + renamedFile);
				destinationFile.renameTo(renamedFile);
			}
			
			boolean needToMakeExecutable = false;
			// Only a script created by this call is made executable. An existing script is
			// rewritten in place below and keeps its current mode.
			if (destinationFile.getName().endsWith(".sh")) {
				if (!destinationFile.exists()) {					
					needToMakeExecutable = true;
				}
			}
			
			RandomAccessFile destinationOutput =  new RandomAccessFile(destinationFile,"rw");
			// Opening with "rw" does not truncate, so without this a shorter new file would keep
			// the old file's trailing bytes.
			destinationOutput.setLength(0);
			int size, totalSize = 0;
			byte[] buffer = new byte[4096];
			while ((size = updatedFileInput.read(buffer)) > 0) {
				totalSize += size;
				destinationOutput.write(buffer, 0, size);
			}
			destinationOutput.close();
			updatedFileInput.close();
			if (renamedFile != null) {
				renamedFile.delete();
			}
			if (needToMakeExecutable) {
				FixpackUtils.makeFileExecutable(destinationFile);
			}

			FixpackUtils.log(FixpackUtils.getMessage("BYTES_WRITTEN", new Integer(totalSize), destinationFile));
		} catch (Exception e) {
			FixpackUtils.log(e);
			FixpackUtils.exit(FixpackUtils.getMessage("COULD_NOT_UPDATE_FILE", destinationFile.getAbsolutePath(), e.toString()));
		}
	}

	/**
	 * A method to delete files that were removed in the new version we are
	 * installing. These files would be stray in the file system if not deleted
	 * from the installation.
	 */
	public static void deleteRemovedFiles() {
		_installationChanged = true;
		if (_deletedFiles.size() == 0) {
			return;
		}

		FixpackUtils.log(FixpackUtils.getMessage("DELETING_FILES"));

		Vector directoriesToDelete = new Vector();

		int index;

		for (index = 0; index < _deletedFiles.size(); index++) {
			String name = (String) _deletedFiles.elementAt(index);
			File fileToDelete = new File(_updateDirectory, name);
			if (fileToDelete.exists()) {
				if (fileToDelete.isDirectory()) {
					// Directories are only collected here, after all files in them have been
					// removed.
					directoriesToDelete.addElement(fileToDelete);
				} else {
					FixpackUtils.log(FixpackUtils.getMessage("DELETING", fileToDelete.getAbsolutePath()));

					fileToDelete.delete();

					if (fileToDelete.exists()) {
						// A file that cannot be deleted is fatal; a directory that cannot be
						// deleted is not.
						FixpackUtils.exit(FixpackUtils.getMessage("COULD_NOT_DELETE", fileToDelete.getAbsolutePath()));
					}
				}
			}
		}
		File[] dtd = new File[directoriesToDelete.size()];
		dtd = (File[]) directoriesToDelete.toArray(dtd);
		// Sorted ascending and walked in reverse, so "a/b" is tried before "a" and a parent is
		// removed after its children.
		Arrays.sort(dtd);

		for (index = dtd.length - 1; index >= 0; index--) {
			File directoryToDelete = dtd[index];
			if (directoryToDelete.exists()) {
				FixpackUtils.log(FixpackUtils.getMessage("DELETING", directoryToDelete.getAbsolutePath()));
				directoryToDelete.delete();

				// Do NOT exit on this failure -- just construct error message
				// to
				// be displayed at end.
				if (directoryToDelete.exists()) {
					_undeleteableDirectories.addElement(directoryToDelete);
					String msg = FixpackUtils.getMessage("COULD_NOT_DELETE", directoryToDelete.getAbsolutePath());
					FixpackUtils.errprintln(msg);
				}
			}
		}
	}

	/**
	 * Apply the fix -- open up the fixpack.
	 */
	public static void applyFix(File fixpackfilesFile) {
		JarFile updateJarFile = null;
		try {
			updateJarFile = new JarFile(fixpackfilesFile);
		} catch (Exception e) {
			FixpackUtils.exit(FixpackUtils.getMessage("COULD_NOT_OPEN_EXTRACTED_FILE", fixpackfilesFile.getAbsolutePath(), e
					.toString()));
		}
		// Every existence, permission and space check runs before the first write to the
		// installation.
		preverifyUpdate(updateJarFile);
		ZipEntry versionPropertiesEntry = updateJarFile.getEntry(VERSION_PROPERTIES);
		if (versionPropertiesEntry == null) {
			FixpackUtils.exit(FixpackUtils.getMessage("MISSING_UPDATED_FILE", VERSION_PROPERTIES, FIXPACKFILES_JAR));
		}
		_installationChanged = true;
		// version.properties is written first; after that come directories, new files, existing
		// files and finally deletions.
		updateFile(versionPropertiesEntry, updateJarFile);
		Enumeration entries = updateJarFile.entries();
		Vector fixpackEntries = new Vector();
		while (entries.hasMoreElements()) {
			fixpackEntries.addElement(entries.nextElement());
		}
		ZipEntry[] zipEntries = new ZipEntry[fixpackEntries.size()];
		zipEntries = (ZipEntry[]) fixpackEntries.toArray(zipEntries);

		createNewDirectories(zipEntries);
		Vector modifiedFiles = createNewFiles(updateJarFile);
		for (int index = 0; index < modifiedFiles.size(); index++) {
			updateFile((ZipEntry) modifiedFiles.elementAt(index), updateJarFile);
		}
		deleteRemovedFiles();
	}
	/**
	 * Extract a named file from the internal fixpack to disk. Returns the
	 * file once it exists on disk.
	 */
	public static File extractTmpFixpackFile(String desiredFileName) {
		FixpackUtils.log(FixpackUtils.getMessage("EXTRACTING_FILE", desiredFileName));
		InputStream desiredInputStream = ClassLoader.getSystemClassLoader().getResourceAsStream(desiredFileName);
		if (desiredInputStream == null) {
			FixpackUtils.exit(FixpackUtils.getMessage("MISSING_ARCHIVE_FILE", desiredFileName));
		}
		
		FixpackUtils.log("tmpdir="+_tmpDir);

		//create a temp file if one in the default location already exists
		File desiredOutFile = new File(_tmpDir,desiredFileName);

		try {
			if (desiredOutFile.exists()) {
				FixpackUtils.log("Cannot use default name of " + desiredOutFile.getAbsolutePath() + " because it already exists.");
				// The fallback name is made by createTempFile, which uses the default temporary
				// directory and not _tmpDir.
				desiredOutFile=File.createTempFile(desiredFileName,null);
			}
			// The extracted copy is removed when the JVM exits.
			desiredOutFile.deleteOnExit();
			FixpackUtils.log("Extracting to " + desiredOutFile.getAbsolutePath());
			FileOutputStream desiredOutputStream = new FileOutputStream(desiredOutFile);
			int size, total = 0;
			byte[] buffer = new byte[4096];
			while ((size = desiredInputStream.read(buffer)) > 0) {
				total += size;
				desiredOutputStream.write(buffer, 0, size);
			}
			desiredOutputStream.close();
			desiredInputStream.close();
			FixpackUtils.log(FixpackUtils.getMessage("BYTES_WRITTEN", new Integer(total), desiredOutFile.getAbsolutePath()));
			return desiredOutFile;
		} catch (Exception e) {
			FixpackUtils.exit(FixpackUtils.getMessage("ERROR_WRITING_FILE", desiredOutFile.getAbsolutePath(), e.toString()));
		}
		return null;
	}

	private static void doAixActions()
	{
		FixpackUtils.log("Running slibclean:");
		// Runs through a shell so that 2>&1 merges stderr into the one stream read below.
		String[] slibcleanCmd = {"/bin/sh", "-c", "/usr/sbin/slibclean 2>&1"};
		try
		{
			Process proc = Runtime.getRuntime().exec (slibcleanCmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			String outputBuffer = new String(); 
			// Output is read to its end before waitFor, so the process cannot block on a full
			// pipe. Any failure is only logged.
			while ( (line = reader.readLine()) != null)
			{
				outputBuffer += line + "\n";
			}
			reader.close();
			FixpackUtils.log("slibclean: " + proc.waitFor() + " " + outputBuffer);
		}
		catch (Exception e)
		{
			FixpackUtils.log("Could not run slibclean: " + e);
		}
	}
	private static void doPlatformActions()
	{
		if (isAix())
		{
			doAixActions();
		}
	}
	private static boolean isAix()
	{
		// Exact match on the os.name value "AIX".
		if ("AIX".equals(System.getProperty("os.name")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes only to standard error and ends with status 1; setUpdateEnv uses it before the log
	 * file is set.
	 */
	public static void exit(String msg) {
		System.err.println(msg);
		System.exit(1);
	}

	public static void main(String args[]) {
		_doingUpdate = true;
		// Must run first: the log file lives under the install directory it finds. Options, when
		// given, name it; otherwise the lwi.install.dir property does.
		if (args.length > 0) {
			processUpdateArgs(args);
		} else {
			setUpdateEnv();
		}
		//log all messages to a file under logs
		File logFile = new File(_updateDirectory, "logs" + File.separator + "lwiupdate.log");
		FixpackUtils.setLogFile(logFile);
		FixpackUtils.log(ApplyFix.class.getName());
		// Order matters. The fix VRMF is needed to validate the installation, the installed
		// distribution is needed to filter the changes, and both are needed for the backup.
		loadVersionFile();
		validateInstallDirectoryForUpdate();
		loadChanges();
		loadMigrationHandlers();
		createBackup();
		// With -backupOnly the run stops with status 0 once the backup exists, before anything is
		// changed.
		if (_backupOnly) {
			FixpackUtils.outprintln(FixpackUtils.getMessage("UPDATE_NOT_APPLIED"));
			System.exit(0);
		}
		doPlatformActions();
		File fixpackfilesFile = extractTmpFixpackFile(FIXPACKFILES_JAR);
		try {
			// Pauses 20 seconds before the installation is modified.
			Thread.currentThread().sleep(20000);
		} catch (Exception e2) {
			//ignore
		}
		applyFix(fixpackfilesFile);
		// Files have already been applied at this point, but leftover directories still give
		// status 1 after they are listed.
		if (_undeleteableDirectories.size() != 0) {
			FixpackUtils.errprintln(FixpackUtils.getMessage("COULD_NOT_DELETE_DIRECTORY"));

			for (int index = 0; index < _undeleteableDirectories.size(); index++) {
				File dir = (File) _undeleteableDirectories.elementAt(index);
				FixpackUtils.errprintln("\t" + dir.getAbsolutePath());
			}
			System.exit(1);
		}		
		FixpackUtils.outprintln(FixpackUtils.getMessage("UPDATE_SUCCESSFUL", _fixVRMF));
	}
}
