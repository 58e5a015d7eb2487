/*
 * Migrates a properties file by rewriting three known settings, but only where each still holds
 * its old value. migrateFile reads every line of the existing file, passes each through
 * replaceProperties, and leaves the file alone if no line changed. Otherwise it renames the file
 * to name.bak, writes the rewritten lines under the original name, and on a write error renames
 * the backup back. The update stream is never read.
 */
package com.ibm.lwi.update.handlers;

import com.ibm.lwi.update.FixpackUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for migrating nonstop property files
 */
public class NonstopProperties implements GenericMigrate
{
	public static final String _sccs_id = "@(#)34        1.4  src/lwi/utils/update/com/ibm/lwi/update/handlers/NonstopProperties.java, lwi, 53lwi811, 1123A_53lwi811 6/3/11 08:10:07";

	//
	// Properties to change [propertyName,oldProperty,newProperty]
	//
	private static String [][] _propsToChange = {
												 {"shutdowndelay=","5","20"},
												 {"myport=","9813","9515"},
												 {"port=","9812","9514"},
												};
	
	/**
	 * Column indexes into each _propsToChange row.
	 */
	static int PROP_OFFSET = 0;
	static int OLD_OFFSET = 1;
	static int NEW_OFFSET = 2;
	
	private static Hashtable<String, String> _propertyToInitialValue = new Hashtable<>();
	private static Hashtable<String, String> _propertyToNewValue = new Hashtable<>();
	
	static
	{
		_propertyToInitialValue.put("shutdowndelay", "5");
		_propertyToInitialValue.put("myport", "9813");
		_propertyToInitialValue.put("port", "9812");

		_propertyToNewValue.put("shutdowndelay", "20");
		_propertyToNewValue.put("myport", "9515");
		_propertyToNewValue.put("port", "9514");
	}
	
	/**
	 * Matches the line against each prefix in _propsToChange, first match wins, and replaces the
	 * value only if the rest of the line equals the old value exactly. For example,
	 * shutdowndelay=5 becomes shutdowndelay=20, but shutdowndelay=50, port=9812 with a trailing
	 * space, or a bare port= come back unchanged. Every unchanged path returns the argument object
	 * itself.
	 */
	private String replaceProperties(String line)
	{
		int foundPropIndex = -1;
		String propertyName = null;
		
		for (int pindex = 0; pindex < _propsToChange.length; pindex++)
		{
			propertyName = _propsToChange[pindex][PROP_OFFSET];
			if (line.startsWith(propertyName))
			{
				foundPropIndex = pindex;
				break;
			}
		}
		
		if (foundPropIndex != -1 && propertyName != null)
		{
			String oldValue = _propsToChange[foundPropIndex][OLD_OFFSET];
			String newValue = _propsToChange[foundPropIndex][NEW_OFFSET];
			//
			// Extract the value
			if (line.length() <= propertyName.length())
			{
				return line;
			}
			
			String existingValue = line.substring(propertyName.length(),line.length());
			if (oldValue.equals(existingValue))
			{
				return propertyName + newValue;
			}
		}
		return line;
	}
	
	@Override
	public boolean fileMigrationNeeded(File fileToMigrate, InputStream updatedFile) {
		// Always true; migrateFile itself decides whether anything changes.
		return true;
	}
	
	
	
	@Override
	public boolean migrateFile(File fileToMigrate, InputStream updatedFile) {
		
		
		// A missing file counts as success, since there is nothing to migrate.
		if (!fileToMigrate.exists())
		{
			FixpackUtils.log("File does not exist on system. Skipping migrate of " + fileToMigrate.getAbsolutePath());
			return true;
		}
		
		Vector<String> lines = new Vector<>();
		String existingLine, newLine;
		boolean needToWriteFile = false;
		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileToMigrate)));
			while ((existingLine = reader.readLine()) != null) {
				newLine = replaceProperties(existingLine);
				lines.addElement(newLine);
				// replaceProperties returns the same instance when nothing changed
				if (newLine != existingLine)
					needToWriteFile = true;
			}
			reader.close();
			
			if (!needToWriteFile)
				return true;  // done - no migration needed
			
		}
		catch (Exception e) {
			e.printStackTrace();
			FixpackUtils.log(e);
			return false;
		}
		
		//
		// Back up the original file
		File backupFile = new File(fileToMigrate.getParentFile(),fileToMigrate.getName() + ".bak");
		// An existing .bak is removed first so the rename below has a free target; if it cannot be
		// deleted, the original stays in place and false is returned.
		if (backupFile.exists()) {
			if (!backupFile.delete()) {
				FixpackUtils.log("Could not delete backup file during migration: " + backupFile.getAbsolutePath() + ". File could not be migrated.");
				return false;
			}
		}
		
		// After this rename the original name is free, and only the .bak holds the old content
		// until the write succeeds.
		if (!fileToMigrate.renameTo(backupFile)) {
			FixpackUtils.log("Could not rename " + fileToMigrate.getAbsolutePath() +
							 " to " + backupFile.getAbsolutePath());
			return false;
		}
		
		//
		// Write the migrated file out
		PrintWriter outWriter = null;
		try {
			// readLine dropped the original line terminators, so lines are written back with the
			// platform line separator and default charset.
			outWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileToMigrate)));
			for (int lindex = 0; lindex < lines.size(); lindex++) {
				outWriter.println(lines.elementAt(lindex));
			}
			outWriter.close();
			// PrintWriter keeps write errors to itself, such as a full disk.
			if (outWriter.checkError()) {
				throw new IOException("Could not write " + fileToMigrate.getAbsolutePath());
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			FixpackUtils.log(e);
			FixpackUtils.log("Error while attempting to write changed version of " + fileToMigrate.getAbsolutePath() +
							 ". Restoring original");
			try {
				if (outWriter != null) {
					outWriter.close();
				}
			}
			catch (Exception e2) {}
            
			// On a write failure the backup is renamed back over the partly written file; false is
			// returned whether or not the restore works.
			if (!backupFile.renameTo(fileToMigrate)) {
				FixpackUtils.log("Could not restore backup file by renaming " + backupFile.getAbsolutePath() +
								 " to " + fileToMigrate.getAbsolutePath());
				return false;
			}
			return false;
		}
		
		
	}
	
	public static void main(String []args)
	{
		File f = new File(args[0]);
		NonstopProperties p = new NonstopProperties();
		// Passes null for the stream, which migrateFile never reads.
		p.migrateFile(f,null);
	}
	
	
}
