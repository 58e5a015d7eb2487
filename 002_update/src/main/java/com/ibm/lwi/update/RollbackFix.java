package com.ibm.lwi.update;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * This class rolls back changes that were made with a fixpack.
 */
public class RollbackFix extends ApplyFix {

	public static final String _sccs_id = "@(#)82        1.5  src/lwi/utils/update/com/ibm/lwi/update/RollbackFix.java, lwi, 53lwi811, 1123A_53lwi811 6/3/11 08:10:04";


	/**
	 * Each option consumes the argument after it, so index is advanced past the value. Any
	 * argument not recognised as an option is reported through printUsage.
	 */
	public static void processRollbackArgs(String[] args) {

		// Process the command line params.
		for (int index = 0; index < args.length; index++) {

			if ("-updateDir".equals(args[index])) {
				// Catches an option given as the last argument, e.g. "-updateDir" with nothing
				// after it.
				if (index + 1 >= args.length) {
					printUsage(FixpackUtils.getMessage("MISSING_PARAM", "-updateDir"), "ROLLBACK_USAGE");
				}
				index++;
				File f = new File(args[index]);
				// The directory must exist, be a directory, and be both readable and writable.
				if (!f.exists() || !f.isDirectory() || !f.canWrite() || !f.canRead()) {
					printUsage(FixpackUtils.getMessage("INCORRECT_DIR", args[index]), "ROLLBACK_USAGE");
				}
				_updateDirectory = f;
			} else if ("-tmpDir".equals(args[index])) {
				if (index + 1 >= args.length) {
					printUsage(FixpackUtils.getMessage("MISSING_PARAM", "-tmpDir"), "ROLLBACK_USAGE");
				}
				index++;
				File f = new File(args[index]);
				if (!f.exists() || !f.isDirectory() || !f.canWrite() || !f.canRead()) {
					printUsage(FixpackUtils.getMessage("INCORRECT_DIR", args[index]), "ROLLBACK_USAGE");
				}
				_tmpDir = f;
			} else {
				printUsage(FixpackUtils.getMessage("UNKNOWN_OPTION", args[index]), "ROLLBACK_USAGE");
			}
		}

		// -updateDir is required; -tmpDir falls back to java.io.tmpdir, checked the same way.
		if (_updateDirectory == null) {
			printUsage(FixpackUtils.getMessage("MISSING_UPDATEDIR"), "ROLLBACK_USAGE");
		}
		if (_tmpDir == null) {
			String tmpdirProp = System.getProperty("java.io.tmpdir");
			if (tmpdirProp != null) {
				_tmpDir = new File(tmpdirProp);
			}
			if (_tmpDir == null || !_tmpDir.exists() || !_tmpDir.isDirectory() || !_tmpDir.canWrite() || !_tmpDir.canRead()) {
				printUsage(FixpackUtils.getMessage("NEED_TMPDIR"), "ROLLBACK_USAGE");
			}
		}
	}

	/**
	 * Try to set the environment for rollback, using the lwi.install.dir
	 * system property as the update directory and java.io.tmpdir as the
	 * temporary directory.
	 */
	public static void setRollbackEnv() {

		// The unqualified exit calls in this method go to this class's exit, which prints to
		// stderr only; the log file is not open yet at this point.
		String lwi_install_dir = System.getProperty(LWI_INSTALL_DIR_PROP);

		// An empty value is treated the same as an unset property.
		if (lwi_install_dir == null || lwi_install_dir.length() == 0) {
			exit(FixpackUtils.getMessage("MISSING_SYSTEM_PROPERTY", LWI_INSTALL_DIR_PROP));
		}

		File f = new File(lwi_install_dir);

		if (!f.exists() || !f.isDirectory() || !f.canWrite() || !f.canRead()) {
			exit(FixpackUtils.getMessage("INCORRECT_DIR", lwi_install_dir));
		}

		_updateDirectory = f;

		// A temporary directory that is already set is kept.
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
	 * Validate that the product is installed and available for rollback.
	 */
	public static void validateInstallDirectoryForRollback() {

		File filesystemVersionProperties = new File(_updateDirectory, VERSION_PROPERTIES);

		FixpackUtils.log(FixpackUtils.getMessage("VALIDATE_FOR_ROLLBACK", filesystemVersionProperties.getAbsolutePath()));

		if (!filesystemVersionProperties.exists()) {
			FixpackUtils.exit(FixpackUtils.getMessage("NO_INSTALLED_VERSION_PROPERTIES", filesystemVersionProperties.getAbsolutePath(), _updateDirectory));
		}

		byte[] filesystemVersionPropertiesBytes = null;
		// Shown in the mismatch message if the file cannot be read.
		String filesystemVRMF = "?.?.?.?";

		try {
			// Read the installed version.properties.

			FileInputStream fis = new FileInputStream(filesystemVersionProperties);
			// The whole file is taken in one read sized by available(); the raw bytes are kept for
			// the log output below.
			filesystemVersionPropertiesBytes = new byte[fis.available()];
			fis.read(filesystemVersionPropertiesBytes);
			fis.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(filesystemVersionPropertiesBytes);

			Properties p = new Properties();

			p.load(bais);
			bais.close();

			filesystemVRMF = p.getProperty(BUILDVERSION);

			// The value is trimmed before use; a missing key ends the process.
			_installedDistribution = p.getProperty(DISTRIBUTION);
			FixpackUtils.log(DISTRIBUTION + "=" + _installedDistribution);

			if (_installedDistribution != null) {
				_installedDistribution = _installedDistribution.trim();
			}

			if (_installedDistribution == null) {
				FixpackUtils.exit(FixpackUtils.getMessage("NO_DISTRIBUTION", filesystemVersionProperties.getAbsolutePath()));
			}

		} catch (Exception e) {
			// Problem reading version.properties. This file needs to exist.
			FixpackUtils.log(e);
			System.err.println(e.getMessage());
			FixpackUtils.exit(FixpackUtils.getMessage("NO_INSTALLED_VERSION_PROPERTIES", filesystemVersionProperties.getAbsolutePath(), _updateDirectory));
		}

		// _versionFileFromArchive must be non-null here or new String throws; main calls
		// loadVersionFile before this method.
		String archiveProperties = new String(_versionFileFromArchive);
		String filesystemProperties = new String(filesystemVersionPropertiesBytes);

		FixpackUtils.log("------------------ jar version.properties");
		FixpackUtils.log(archiveProperties);
		FixpackUtils.log("------------------" + filesystemVersionProperties.getAbsolutePath());
		FixpackUtils.log(filesystemProperties);

		// The BUILDVERSION property in version.properties must match
		// the fix VRMF.
		if (_fixVRMF.equals(filesystemVRMF)) {
			// The build versions match
			FixpackUtils.log("version.properties ok");
		} else {
			// No match, that's a problem
			FixpackUtils.exit(FixpackUtils.getMessage("ROLLBACK_VERSION_MISMATCH", _fixVRMF, filesystemVRMF));
		}
	}

	/**
	 * Something may have failed during installing a plugin Go through the plugin
	 * failed files that were written out and delete them. This may save us from
	 * failing the whole operation.
	 */
	private static void deleteFailedPluginFiles() {

		// The file lists one path per line; a relative path resolves against the current working
		// directory, not the update directory.
		File failedPluginsFile = new File(_updateDirectory, "conf/admin/failedPlugins.txt");
		if (!failedPluginsFile.exists()) {
			return;
		}

		FixpackUtils.log("Deleting plugin rollback files in : " + failedPluginsFile.getAbsolutePath());

		try {

			// Just read it line by line. No internationalization needed
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(failedPluginsFile)));

			String line = null;
			while ((line = reader.readLine()) != null) {
				File fileToDelete = new File(line);
				// Actually it is OK if it is not there
				if (!fileToDelete.exists()) {
					continue;
				}
				// Checks existence again because a false result from delete alone is not taken as
				// proof that the file is still there.
				if (!fileToDelete.delete() || fileToDelete.exists()) {
					FixpackUtils.log("Could not delete " + fileToDelete.getAbsolutePath());
					System.err.println(FixpackUtils.getMessage("COULD_NOT_DELETE", fileToDelete.getAbsolutePath()));
				}
			}

			reader.close();
			// The list itself is removed only if every line was processed without an exception;
			// individual files that could not be deleted do not prevent this.
			failedPluginsFile.delete();

		} catch (Exception e) {
			FixpackUtils.log("Exception while deleting plugin fail files " + e.toString());
			// Failures here are logged but do not stop the rollback.
			e.printStackTrace();
		}
	}

	/**
	 * Exit this program, indicate to the shell that something happened.
	 * 
	 * @param msg
	 *            the message to print to the user
	 */
	public static void exit(String msg) {

		System.err.println(msg);

		System.exit(1);
	}

	/**
	 * Roll back the installed fixpack.
	 */
	public static void main(String[] args) {

		_doingRollback = true;

		if (args.length > 0) {
			processRollbackArgs(args);
		} else {
			setRollbackEnv();
		}

		// Log lines are appended under the install directory, so apply and rollback runs share one
		// log.
		File logFile = new File(_updateDirectory, "logs" + File.separator + "lwiupdate.log");
		FixpackUtils.setLogFile(logFile);

		FixpackUtils.log(RollbackFix.class.getName());

		// The archive's version file must be loaded before validation, which logs it and compares
		// against it.
		loadVersionFile();

		// Validate that the product is installed in the update directory
		validateInstallDirectoryForRollback();

		// Load the changes that are included with the fixpack.
		loadChanges();

		File fixpackfilesFile = extractTmpFixpackFile(FIXPACKFILES_JAR);

		applyFix(fixpackfilesFile);

		// Something may have failed during installing a plugin
		// Go through the plugin failed files that were written out and delete them
		// This may save us from failing the whole operation
		deleteFailedPluginFiles();
		

		// Any directory left behind makes the rollback end with status 1, and the success message
		// is not printed.
		if (_undeleteableDirectories.size() != 0) {

			System.err.println(FixpackUtils.getMessage("COULD_NOT_DELETE_DIRECTORY"));
			for (int index = 0; index < _undeleteableDirectories.size(); index++) {
				File dir = (File) _undeleteableDirectories.elementAt(index);
				System.err.println("\t" + dir.getAbsolutePath());
			}

			System.exit(1);
		}

		FixpackUtils.log(FixpackUtils.getMessage("ROLLBACK_SUCCESSFUL", _fixVRMF));
		System.out.println(FixpackUtils.getMessage("ROLLBACK_SUCCESSFUL", _fixVRMF));


	}
}
