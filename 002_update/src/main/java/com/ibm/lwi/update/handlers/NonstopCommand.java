/*
 * Migrates a command file on Linux by swapping in new contents while keeping the old file's
 * attributes. fileMigrationNeeded only checks the os.name property. migrateFile copies the current
 * file to name.new with /bin/cp -p, then overwrites that copy's contents from the update stream in
 * replaceFile. It then renames the current file to name.old and the copy into place. Each step
 * returns false to the caller on failure, which stops the chain.
 */
package com.ibm.lwi.update.handlers;

import com.ibm.lwi.update.FixpackUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * Handles migration for Nonstop commands
 */
public class NonstopCommand implements GenericMigrate
{
    public static final String _sccs_id = "@(#)40        1.2  src/lwi/utils/update/com/ibm/lwi/update/handlers/NonstopCommand.java, lwi, 53lwi811, 1123A_53lwi811 6/3/11 08:10:06";

    // @see com.ibm.lwi.update.handlers.GenericMigrate#fileMigrationNeeded(java.io.File, java.io.InputStream)
    @Override
    public boolean fileMigrationNeeded(File fileToMigrate, InputStream updatedFile) {
        // True only when os.name starts with "Linux"; a missing property or any other platform
        // gives false, and neither argument is looked at.
        String platform = System.getProperty("os.name");
        if (platform == null) {
            return false;
        }
        if (platform.startsWith("Linux")) {
            return true;
        }
        return false;
    }
    
    
    /**
     * @see com.ibm.lwi.update.handlers.GenericMigrate#migrateFile(java.io.File, java.io.InputStream)
     */
    @Override
    public boolean migrateFile(File fileToMigrate, InputStream updatedFile)
    {
        FixpackUtils.log("Doing migration of " + fileToMigrate.getAbsolutePath());
    
        // For /x/cmd the working names are /x/cmd.new and /x/cmd.old.
        File newFile = new File(fileToMigrate.getAbsolutePath() + ".new");
        if (!copyFile(fileToMigrate,newFile)) {
            return false;
        }
        if (!replaceFile(newFile,updatedFile)) {
            return false;
        }
        
        //
        // Now, fixup old and new names
        File fileToMigrateBackup = new File(fileToMigrate.getAbsolutePath() + ".old");
        // Any .old file left from an earlier run is removed first so the rename has a free target;
        // the result of delete is not checked.
        fileToMigrateBackup.delete();
        // renameTo alone is not relied on: the checks also require that the .old file now exists
        // and that the original name is gone.
        if (!fileToMigrate.renameTo(fileToMigrateBackup) || !fileToMigrateBackup.exists() || fileToMigrate.exists()) {
            FixpackUtils.log("Could not rename " + fileToMigrate.getAbsolutePath() + " to " + fileToMigrateBackup.getAbsolutePath());
            return false;            
        }

        if (!newFile.renameTo(fileToMigrate) || !fileToMigrate.exists()) {
            FixpackUtils.log("Could not rename " + newFile.getAbsolutePath() + " to " + fileToMigrate.getAbsolutePath());
            return false;            
        }

        return true;
    }    

    private boolean copyFile(File fromFile, File toFile) {
        // cp -p keeps mode, ownership and timestamps, which replaceFile then preserves by writing
        // into the same file.
        String []command = new String[4];
        command[0] = "/bin/cp";
        command[1] = "-p";
        command[2] = fromFile.getAbsolutePath();
        command[3] = toFile.getAbsolutePath();

        try                                                                        
        {
            Process proc = Runtime.getRuntime().exec(command);
            // Waits for cp to exit. On a non-zero code its error output is logged, and both that
            // path and an exception fall through to the "Unable to run command" log and a false
            // result.
            int returnCode = proc.waitFor();
            if (returnCode == 0) {
                return true;
            }

            if (returnCode != 0) {
                FixpackUtils.log("Command returned: " + returnCode);
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    FixpackUtils.log(line);
                }
                reader.close();
            }
        }
        catch (Exception e) {
            FixpackUtils.log(e);
        }

        FixpackUtils.log("Unable to run command: " + command[0] + " " + command[1] + " " + command[2] + " " + command[3] + " ");
        return false;
    }

    private boolean replaceFile(File newFile, InputStream updatedFile) {
        try {
            RandomAccessFile destinationOutput = new RandomAccessFile(newFile,"rw");
            // Truncating the existing file instead of recreating it keeps the attributes copied by
            // cp -p.
            destinationOutput.setLength(0);
            //
            // FIXME: Add call to chttag -t ISO8859-1 newFile
            //  use a command runner which throws exceptions if file was not
            //  tagged correctly
            //
            byte [] buffer = new byte[4 * 1024];
            int size = 0;
            while ((size = updatedFile.read(buffer)) > 0)
            {
                destinationOutput.write(buffer,0,size);
            }
            
            destinationOutput.close();
            // The update stream is closed here on success, so the caller cannot read it again.
            updatedFile.close();
            return true;
        }
        catch (Exception e)
        {
            FixpackUtils.log(e);
            FixpackUtils.log("Could not update file: " + newFile.getAbsolutePath());
        }
        return false;
    }

    public static void main(String [] args) throws Exception
    {
        // args[0] is the file to migrate and args[1] a file holding the new contents; the boolean
        // result is ignored.
        File fileToMigrate = new File(args[0]);
        InputStream is = new FileInputStream(args[1]);

        NonstopCommand c = new NonstopCommand();
        c.migrateFile(fileToMigrate,is);
    }
}
