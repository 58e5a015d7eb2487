package com.ibm.lwi.update;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * A collection of utility methods for the fixpack and rollback classes. Method
 * names are self-explaining.
 */
public class FixpackUtils {

	public static final String _sccs_id = "@(#)79        1.9  src/lwi/utils/update/com/ibm/lwi/update/FixpackUtils.java, lwi, 53lwi811, 1127A_53lwi811 6/16/11 16:14:32";

	private static ResourceBundle messageBundle = null;

	public static String MESSAGE_BUNDLE = "com.ibm.lwi.update.fixpackMri";

	private static boolean _verbose = true;

	public static boolean _development = true;

	/**
	 * The stream to write log output to. Defaults to System.err.
	 */
	public static PrintStream _logStream = System.err;

	/** The log file being written to, if one was set. */
	public static File _logFile = null;

	private static Vector _exitMessages = new Vector();

	/**
	 * Return the message using message parameters.
	 * 
	 * @param tag
	 *            the tag of the message to retrieve
	 * @return the message for the specified tag, with parameters filled in.
	 */
	public static String getMessage(String tag) {

		// A bare null here resolves to the Object[] overload, so args is null and the text comes
		// back without MessageFormat processing; quotes and braces stay exactly as written in the
		// bundle.
		return getMessage(tag, null);

	}

	/**
	 * Return the message using message parameters.
	 * 
	 * @param tag
	 *            the tag of the message to retrieve
	 * @param arg0
	 *            the first substitute parameter
	 * @return the message for the specified tag, with parameters filled in.
	 */
	public static String getMessage(String tag, Object arg0) {

		// From here on args is always a three-element array, so every message is run through
		// MessageFormat and an unsupplied index from {0} to {2} formats as "null".
		return getMessage(tag, arg0, null);

	}

	/**
	 * Return the message using message parameters.
	 * 
	 * @param tag
	 *            the tag of the message to retrieve
	 * @param arg0
	 *            the first substitute parameter
	 * @param arg1
	 *            the second substitute parameter
	 * @return the message for the specified tag, with parameters filled in.
	 */
	public static String getMessage(String tag, Object arg0, Object arg1) {

		return getMessage(tag, arg0, arg1, null);

	}

	/**
	 * Return the message using message parameters.
	 * 
	 * @param tag
	 *            the tag of the message to retrieve
	 * @param arg0
	 *            the first substitute parameter
	 * @param arg1
	 *            the second substitute parameter
	 * @param arg2
	 *            the third substitute parameter
	 * @return the message for the specified tag, with parameters filled in.
	 */
	public static String getMessage(String tag, Object arg0, Object arg1, Object arg2) {

		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;

		return getMessage(tag, args);

	}

	/**
	 * Return the message using message parameters.
	 * 
	 * @param tag
	 *            the tag of the message to retrieve
	 * @param args
	 *            the list of parameters
	 * @return the message for the specified tag, with parameters filled in.
	 */
	public static String getMessage(String tag, Object[] args) {

		// Called for its side effect of filling messageBundle; if loading fails the process has
		// already ended with status 1, so the lookup below never sees a null bundle.
		getMessageBundle();

		String message;
		try {
			message = messageBundle.getString(tag);
		} catch (Exception e) {
			// A missing tag is not fatal: the tag text itself becomes the message and is still
			// formatted with any arguments.
			System.err.println("The text message for the tag " + tag + " could not\n" + "be found in " + MESSAGE_BUNDLE + ".");
			message = tag;
		}

		if (args != null) {
			message = MessageFormat.format(message, args);
		}

		return message;

	}

	/**
	 * Return the messge bundle.
	 * 
	 * @return the message bundle
	 */
	private static ResourceBundle getMessageBundle() {

		// The bundle is loaded once and cached for the life of the process.
		if (messageBundle != null) {
			return messageBundle;
		}

		try {
			messageBundle = ResourceBundle.getBundle(MESSAGE_BUNDLE);
		} catch (Exception e) {
			System.err.println("Could not load the message file " + MESSAGE_BUNDLE + ".\n" + "This file should be found in the update jar.  Check that the jar\n" + "is valid and try again.");
			System.exit(1);
		}

		return messageBundle;

	}

	/**
	 * Set the log file that we'll write to.
	 */
	public static void setLogFile(File logFile) {

		try {
			// Opened in append mode, so earlier runs stay in the file; the separator and BEGIN
			// line mark where this run starts. If opening fails, _logStream and _logFile keep
			// their previous values.
			_logStream = new PrintStream(new FileOutputStream(logFile, true));

			log("-----------------------------------");
			// Date only, without a time of day.
			log("BEGIN " + DateFormat.getDateInstance().format(new Date()));

			// Set only after the stream opened, so exit() mentions a log file only when one is
			// really being written.
			_logFile = logFile;
			System.out.println(getMessage("LOGGING_TO", logFile.getAbsolutePath()));

		} catch (Exception e) {
			System.err.println(getMessage("ERROR_CREATING_LOG", logFile.getAbsolutePath(), e.toString()));
		}

	}

	/**
	 * Add a message to display during the exit step.
	 */
	public static void addExitMessage(String message) {

		_exitMessages.addElement(message);

	}

	/**
	 * Exit, providing some information.
	 */
	public static void exit(String message) {

		if (message != null) {
			if (_logFile != null) {
				// With no log file the log stream is still System.err, so logging here would print
				// the message twice.
				log(message);
			}
			System.err.println(message);
		}

		if (_logFile != null) {
			System.err.println(getMessage("SEE_LOG", _logFile.getAbsolutePath()));
		}

		for (int index = 0; index < _exitMessages.size(); index++) {
			if (_logFile != null) {
				log((String) _exitMessages.elementAt(index));
			}
			System.err.println(_exitMessages.elementAt(index));
		}

		// Always ends the process with status 1, whatever the messages were.
		System.exit(1);

	}

	/**
	 * Log the message to whatever is used for logging.
	 */
	public static void log(String message) {

		_logStream.println(message);

	}

	/**
	 * Log the exception to whatever is used for logging.
	 */
	public static void log(Exception e) {

		_logStream.println(e.toString());

	}

	/**
	 * Print to stdout, writing to the logfile.
	 */
	public static void outprintln(String message) {

		System.out.println(message);
		log(message);

	}

	/**
	 * Print to stderr, writing to the logfile.
	 */
	public static void errprintln(String message) {

		System.err.println(message);
		log(message);

	}

	/**
	 * Write a file to the jar that is labeled execute, meaning it will be in
	 * the fixpack jar, but will not be overwritten by the files in the fixpack.
	 * 
	 * @param fileName
	 *            the relative path of the file in the fixpack
	 * @param jarOutStream
	 *            the output stream for the fixpack jar
	 * @param archiveFile
	 *            the archive file jar (used for generating error messages)
	 */
	public static void writeExecuteFile(String fileName, JarOutputStream jarOutStream, File archiveFile) {

		log(getMessage("ADDING_EXECUTE_FILE", fileName));

		JarEntry entry = new JarEntry(fileName);
		try {

			// The resource is read from the system class path; if it is not there, the read fails,
			// and the catch below ends the process through exit().
			jarOutStream.putNextEntry(entry);

			// Copy the resource from the class path into the jar entry
			InputStream exeFixStream = ClassLoader.getSystemClassLoader().getResourceAsStream(fileName);
			byte[] buffer = new byte[4096];
			int size;
			// read returns -1 at end of stream, which ends the loop.
			while ((size = exeFixStream.read(buffer)) > 0) {
				jarOutStream.write(buffer, 0, size);
			}
			exeFixStream.close();
			jarOutStream.closeEntry();

		} catch (Exception e) {
			exit(getMessage("ERROR_ADDING_FILE_TO_ARCHIVE", fileName, archiveFile.getAbsolutePath(), e.getMessage()));
		}

	}

	/**
	 * Write a resource file to the proper directory.
	 * 
	 * @param parentDirectory
	 *            the parent directory
	 * @param resourceName
	 *            the relative path of the resource
	 */
	public static void writeResourceToDir(File parentDirectory, String resourceName) throws Exception {

		InputStream resourceInStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName);

		if (resourceInStream == null) {
			throw new FileNotFoundException("Resource not in class loader: " + resourceName);
		}

		byte[] buffer = new byte[10240];

		// The relative resource path is reproduced under the parent, e.g. "conf/x.txt" becomes
		// parentDirectory/conf/x.txt.
		File outFile = new File(parentDirectory, resourceName);
		File outFileParent = outFile.getParentFile();
		if (!outFileParent.exists()) {
			// The mkdirs result is not checked; a failure shows up when the output stream is
			// opened.
			outFileParent.mkdirs();
		}

		OutputStream resourceOutStream = null;
		try {
			resourceOutStream = new FileOutputStream(outFile);

			int size;
			while ((size = resourceInStream.read(buffer)) > 0) {
				resourceOutStream.write(buffer, 0, size);
			}
			resourceInStream.close();
			resourceOutStream.close();
		} catch (Exception e) {
			log("Could not write resource file: " + outFile.getAbsolutePath());
			try {
				resourceInStream.close();
				if (resourceOutStream != null) {
					resourceOutStream.close();
				}
			} catch (Exception e2) {
			}
			// Rethrown after logging so the caller decides whether the failure is fatal.
			throw e;
		}

	}

	/**
	 * Instantiate a manifest for the archive.
	 * 
	 * @param exeClassName
	 *            the class name to identify as the "Main" class for the jar
	 * @return a Manifest
	 */
	public static Manifest createManifest(String exeClassName) {

		try {

			StringBuffer sbuf = new StringBuffer();

			// Create the jar manifest, version statement
			sbuf.append("Manifest-Version: 1.0\n");
			// Create the manifest, exe class statement
			sbuf.append(Attributes.Name.MAIN_CLASS.toString() + ": " + exeClassName + "\n");
			// The blank line ends the manifest main section for the parser.
			sbuf.append("\n");

			InputStream is = new ByteArrayInputStream(sbuf.toString().getBytes("UTF-8"));

			Manifest manifest = new Manifest(is);

			is.close();

			return manifest;

		} catch (Exception e) {
			log("Could not create manifest: " + e.toString());
			e.printStackTrace();
			System.exit(1);
		}
		// Not reached, since the try either returns or exits; the return only satisfies the
		// declared result.
		System.exit(1);
		return null;
	}

	/**
	 * Return the version.properties InputStream from the version.properties
	 * file for the running product (lwi).
	 * 
	 * @return an InputStream from version.properties for the running product
	 */
	protected static InputStream getVersionPropertiesStream() {

		try {
			Enumeration propertyFiles = ClassLoader.getSystemClassLoader().getResources("version.properties");

			if (propertyFiles == null) {
				log("getResources(version.properties) == null");
				return null;
			}

			// Loop through the version.properties files, find the one for lwi.
			URL versionURL = null;
			// Stops at the first URL whose path contains "lwi". If none does, versionURL is left
			// at the last URL enumerated, so it is null only when no version.properties was found
			// at all.
			while (propertyFiles.hasMoreElements()) {
				versionURL = (URL) propertyFiles.nextElement();
				String path = versionURL.getPath();
				if (path.indexOf("lwi") >= 0) {
					break;
				}
			}

			log("version.properties=" + versionURL);

			if (versionURL == null) {
				log("lwi version.properties == null");
				return null;
			}

			// The caller owns and must close the returned stream.
			return versionURL.openStream();

		} catch (Exception e) {
			e.printStackTrace();
			log(e);
		}

		return null;
	}

	/**
	 * Make a file executable on a *nix system.
	 * 
	 * @param destinationFile
	 *            the file to make executable
	 */
	public static void makeFileExecutable(File destinationFile) {

		// Unix only, Do we have /bin/chmod?
		File chmodFile = new File("/bin/chmod");
		// Does nothing on Windows or when /bin/chmod is absent; no message is logged in that case.
		if (!isWindows() && chmodFile.exists()) {
			// Ready to chmod u+x the file
			String[] args = new String[3];
			args[0] = "/bin/chmod";
			args[1] = "u+x";
			args[2] = destinationFile.getAbsolutePath();
			try {
				Process chmodProc = Runtime.getRuntime().exec(args);
				// Blocks until chmod ends; its output is only read when the exit code is nonzero.
				int rc = chmodProc.waitFor();
				if (rc == 0) {
					// Successful
					return;
				}

				// If we get an error, indicate it in the log, but
				// continue on.
				log("Could not make file executable using /bin/chmod: " + destinationFile.getAbsolutePath());

				// Pass 0 copies chmod's stdout to the log, pass 1 its stderr.
				for (int pindex = 0; pindex <= 1; pindex++) {
					InputStream streamToRead;
					if (pindex == 0) {
						streamToRead = chmodProc.getInputStream();
					} else {
						streamToRead = chmodProc.getErrorStream();
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(streamToRead));
					String line;
					while ((line = reader.readLine()) != null) {
						log(line);
					}
				}

			} catch (Exception e) {
				log(e);
				log("Could not make file executable: " + destinationFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns true if this is a Windows system.
	 * 
	 * @return true if the os.name system property starts with "Windows"
	 */
	public static boolean isWindows() {

		String osname = System.getProperty("os.name");
		// A missing os.name is treated as not Windows.
		if (osname == null) {
			return false;
		}
		if (osname.startsWith("Windows")) {
			return true;
		}

		return false;
	}

	/**
	 * Run the class for testing purposes. args[0] is the filepath of the file
	 * to make executable.
	 */
	public static void main(String[] args) {

		// args[0] is required; running with no argument throws ArrayIndexOutOfBoundsException.
		FixpackUtils.makeFileExecutable(new File(args[0]));
	}

}
