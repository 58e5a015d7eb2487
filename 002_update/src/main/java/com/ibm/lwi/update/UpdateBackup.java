/*
 * Writes a backup jar of every file an update will delete or change, plus the data a later
 * rollback needs. createBackup drives everything through one JarOutputStream whose manifest comes
 * from FixpackUtils.createManifest with RollbackFix's class name. It writes, in order, a change
 * list built by saveBackupDescription from determineNewFiles, then the update's version
 * properties, then a nested jar entry holding the file contents written by saveFileIntoBackup.
 * Last come the class and message bundle resources copied by FixpackUtils.writeExecuteFile. Each
 * entry is opened and closed on the shared stream before the next one starts, so the steps cannot
 * be interleaved.
 */
package com.ibm.lwi.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Class for saving backup files
 */
public class UpdateBackup {
    public final static String _sccs_id = "@(#)80        1.4  src/lwi/utils/update/com/ibm/lwi/update/UpdateBackup.java, lwi, 53lwi811, 1123A_53lwi811 6/3/11 08:10:05";
    
    /**
     * @param backupFile            File to save the backup to
     * @param updateDirectory       Filesystem root of actual files
     * @param deletedFiles          Files which will be deleted during the update
     * @param changedFiles          Files which will be changed during the update
     * @param versionFileFromUpdate Contents of the version file from the update
     */
    public static void createBackup( File backupFile,
                                     File updateDirectory,
                                     Vector deletedFiles,
                                     Vector changedFiles,
                                     byte [] versionFileFromUpdate)
    {
        // Outside development mode an existing backup file stops the run; with
        // FixpackUtils._development set, the FileOutputStream below simply overwrites it.
        if (!FixpackUtils._development)
        {
            if (backupFile.exists())
            {
                FixpackUtils.exit(FixpackUtils.getMessage("BACKUP_FILE_EXISTS",backupFile.getAbsolutePath()));
            }
        }
        
        FixpackUtils.log(FixpackUtils.getMessage("BEGINNING_BACKUP",updateDirectory,backupFile.getAbsolutePath()));
        System.out.println(FixpackUtils.getMessage("BEGINNING_BACKUP",updateDirectory,backupFile.getAbsolutePath()));
        
        //
        // Create the output jar stream and put in the manifest
        JarOutputStream backupJarStream = null;
        try
        {  // add manifest main class
            // The manifest is passed to the stream constructor, so it is written into the jar
            // before any other data.
            backupJarStream = new JarOutputStream( new FileOutputStream(backupFile), FixpackUtils.createManifest(RollbackFix.class.getName()) );
        }
        catch (Exception e)
        {
            FixpackUtils.exit(FixpackUtils.getMessage("COULD_NOT_OPEN_FILE", backupFile.getAbsolutePath(), e.toString()));
        }
        
        //
        // Add the backup description to the file.
        //
        Vector justNewFiles = determineNewFiles(updateDirectory,changedFiles);
        // determineNewFiles runs here, before the update touches anything, because it decides what
        // is new by whether a changed file exists on disk at this moment.
        saveBackupDescription(backupJarStream,justNewFiles,deletedFiles,changedFiles,backupFile);
        
        //
        // Save version.properties to the jar so that we can use it if we 
        // want to go back to this point.
        //
        saveVersionProperties(backupJarStream,versionFileFromUpdate,backupFile);
        
        //
        // Create a new jar file for us to place the files to backup in
        //
        JarEntry entry = new JarEntry(ApplyFix.FIXPACKFILES_JAR);
        
        JarOutputStream savedFilesStream = null;
        try
        {
            // The nested stream wraps the outer one, so a complete jar is written as the bytes of
            // the single FIXPACKFILES_JAR entry.
            backupJarStream.putNextEntry(entry);
            savedFilesStream = new JarOutputStream(backupJarStream);
        }
        catch (Exception e)
        {
            FixpackUtils.exit(FixpackUtils.getMessage("ERROR_WRITING_FILE", backupFile.getAbsolutePath(), e.toString()));
        }        
                
        //
        // Finally, save the actual files into the backup
        for (int x = 0; x < deletedFiles.size(); x++)
        {
            String filename = (String)deletedFiles.elementAt(x);
            saveFileIntoBackup(filename,savedFilesStream,updateDirectory,backupFile);
        }
        for (int x = 0; x < changedFiles.size(); x++)
        {
            String filename = (String)changedFiles.elementAt(x);
            saveFileIntoBackup(filename,savedFilesStream,updateDirectory,backupFile);
        }
        
        try
        {
            // finish writes the nested jar's central directory without closing it; close would
            // also close backupJarStream and make the entries below impossible to write.
            savedFilesStream.finish();            
            backupJarStream.closeEntry();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        
        // Class names become resource paths, e.g. a.b.ApplyFix becomes a/b/ApplyFix.class, and the
        // message bundle name is turned into a .properties path the same way.
        FixpackUtils.writeExecuteFile(ApplyFix.class.getName().replace('.', '/') + ".class",
        		                      backupJarStream,
        		                      backupFile);
          
        FixpackUtils.writeExecuteFile(FixpackUtils.class.getName().replace('.', '/') + ".class",
                                      backupJarStream,
                                      backupFile);
        
        FixpackUtils.writeExecuteFile(RollbackFix.class.getName().replace('.', '/') + ".class",
                                      backupJarStream,
                                      backupFile);
        
        FixpackUtils.writeExecuteFile(FixpackUtils.MESSAGE_BUNDLE.replace('.', '/') + ".properties",
                                      backupJarStream,
                                      backupFile);

        try
        {
            // Closing writes the outer jar's central directory; without it the backup could not be
            // read as a jar.
            backupJarStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FixpackUtils.exit(e.getMessage());
        }
        
        String msg = FixpackUtils.getMessage("BACKUP_SUCCESSFUL",backupFile.getAbsolutePath());
        System.out.println(msg);
        FixpackUtils.log(msg);
    }
    
    /**
     * Stores the given bytes unchanged as the VERSION_PROPERTIES entry; a null array throws inside
     * the try and ends in the error exit.
     */
    private static void saveVersionProperties(JarOutputStream backupJarStream, byte [] versionFileFromUpdate,File backupFile)
    {
        try
        {
         // Add the version file from the update to the backup
         JarEntry entry = new JarEntry(ApplyFix.VERSION_PROPERTIES);
         backupJarStream.putNextEntry(entry);
         backupJarStream.write(versionFileFromUpdate);
         backupJarStream.closeEntry();
        }
        catch (Exception e)
        {
            FixpackUtils.exit(FixpackUtils.getMessage("ERROR_ADDING_FILE_TO_ARCHIVE",ApplyFix.VERSION_PROPERTIES,backupFile.getAbsolutePath(), e.toString()));
        }
    }
    
    //
    // Determine which changed files do not exist yet and so are new with the update
    //
    public static Vector determineNewFiles(File updateDirectory, Vector changedFiles)
    {
        Vector newFiles = new Vector();
        for (int x = 0; x < changedFiles.size(); x++)
        {
            String fname = (String)changedFiles.elementAt(x);
            File testFile = new File(updateDirectory,fname);
            if (!testFile.exists())
            {
                FixpackUtils.log(FixpackUtils.getMessage("NEW_FILE",fname));
                newFiles.addElement(fname);
            }
        }
        return newFiles;
    }
    
    //
    // Create an entry which holds details about the file changes the update
    // performed.
    //
    public static void saveBackupDescription(JarOutputStream jarOutStream,Vector newFiles, Vector deletedFiles, Vector changedFiles, File backupFile)
    {
        // Writes the FIXPACKCHANGES_TXT entry, one line per file in the form
        // ACTION:ALL_DISTROS:name. New files are listed as DELETE, and changed or deleted files
        // that are not new are listed as UPDATE. A changed file that did not exist before
        // therefore appears only once, as DELETE.
        JarEntry entry = new JarEntry(ApplyFix.FIXPACKCHANGES_TXT);
        try
        {
            jarOutStream.putNextEntry(entry);
            // The writer is never closed, since closing it would close the jar stream; it encodes
            // with the platform default charset.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(jarOutStream));
            //
            // Save each new file
            for (int x = 0; x < newFiles.size(); x++)
            {
                writer.print("DELETE");
                writer.print(":");
                writer.print(ApplyFix.ALL_DISTROS);
                writer.print(":");
                writer.println(newFiles.elementAt(x));
            }

            //
            // Save changed files
            for (int x = 0; x < changedFiles.size(); x++)
            {
            	String file = (String) changedFiles.elementAt(x);
            	if (!newFiles.contains(file))
            	{
	                writer.print("UPDATE");
	                writer.print(":");
	                writer.print(ApplyFix.ALL_DISTROS);
	                writer.print(":");
	                writer.println(changedFiles.elementAt(x));
            	}
            }
            
            //
            // Save deleted files
            for (int x = 0; x < deletedFiles.size(); x++)
            {
            	String file = (String) deletedFiles.elementAt(x);
            	if (!newFiles.contains(file))
            	{
	                writer.print("UPDATE");
	                writer.print(":");
	                writer.print(ApplyFix.ALL_DISTROS);
	                writer.print(":");
	                writer.println(deletedFiles.elementAt(x));
            	}
            }
            
            
            // flush pushes the buffered text into the entry before closeEntry; without it the
            // entry could be written short or empty.
            writer.flush();
            jarOutStream.closeEntry();
        }
        catch (Exception e)
        {
            System.err.println(FixpackUtils.getMessage("COULD_NOT_CREATE_BACKUP"));
            FixpackUtils.exit(FixpackUtils.getMessage("ERROR_WRITING_FILE",backupFile.getAbsolutePath(), e.toString()));
        }
    }
    
    //
    // Add the file to the jar stream
    //
    public static void saveFileIntoBackup(String filename, JarOutputStream backupJarStream, File updateDirectory, File backupFile)
    {
        // Missing files are logged and skipped rather than treated as errors, which covers changed
        // files that the update adds.
        File fileToBackup = new File(updateDirectory,filename);
        if (!fileToBackup.exists())
        {
            FixpackUtils.log(FixpackUtils.getMessage("ABSENT_FILE_NO_BACKUP",filename));
            return;
        }
        
        FixpackUtils.log(FixpackUtils.getMessage("ADDING_FILE_TO_BACKUP",fileToBackup.getAbsolutePath()));
        try        
        {
            JarEntry entry = null;
            // A directory becomes an empty entry whose name ends in "/", the zip convention for
            // directories; its contents are not walked.
            if (fileToBackup.isDirectory())
            {
                entry = new JarEntry(filename + "/");
                backupJarStream.putNextEntry(entry);
                backupJarStream.closeEntry();
                return;
            }
            else
            {
                entry = new JarEntry(filename);
              
            }
            FileInputStream installedFileStream = new FileInputStream(fileToBackup);
            backupJarStream.putNextEntry(entry);
            byte [] buffer = new byte[4 * 1024];
            int size = -1;
            // Copies in 4 KiB chunks until read returns -1 at end of file.
            while ((size = installedFileStream.read(buffer)) > 0)
            {
                backupJarStream.write(buffer,0,size);
            }
            
            installedFileStream.close();
            backupJarStream.closeEntry();
        }
        catch (Exception e)
        {
            FixpackUtils.exit(FixpackUtils.getMessage("ERROR_ADDING_FILE_TO_ARCHIVE",filename,backupFile.getAbsolutePath(), e.toString()));
        }        
    }
}
