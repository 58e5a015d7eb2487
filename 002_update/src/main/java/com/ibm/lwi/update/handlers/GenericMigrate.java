package com.ibm.lwi.update.handlers;

import java.io.File;
import java.io.InputStream;

/**
 * Generic interface for handlers management of migrating files.
 *
 */
public interface GenericMigrate
{
    public static final String _sccs_id = "@(#)33        1.3  src/lwi/utils/update/com/ibm/lwi/update/handlers/GenericMigrate.java, lwi, 53lwi811, 1123A_53lwi811 6/2/11 21:52:47";
    
	/*
	 * Determines whether this handler needs to do special processing for the migration of a file.
	 * The implementations here leave updatedFile unread, because migrateFile may read the stream
	 * to its end and close it, and a stream cannot be rewound.
	 * 
	 * @param fileToMigrate - This file which may contain content which need to be migrated. 
	 * @param updatedFile - This stream contains the contents the file should create/replace.
	 */
	public boolean fileMigrationNeeded(File fileToMigrate, InputStream updatedFile);
	
	
	/**
	 * Migrates a file to the newest version.
	 * 
	 * @param fileToMigrate - File pointing to the current contents in the system.
	 * @param updatedFile - This stream contains the contents the file should create/replace.
	 * @return true if the migration succeeded or was not needed, false otherwise.
	 */
	public boolean migrateFile(File fileToMigrate, InputStream updatedFile);
}
