package net.fennetro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a zip file of a directory, keeping the file names within the zip relative to the root directory.
 */
public class ZipDirectory {

    private static transient Logger log = LoggerFactory.getLogger(ZipDirectory.class);
    
    /**
     * Get references to all files within the source directory and 
     * all subdirectories.
     * 
     * @param dir
     * @param fileList
     */
    public static void getAllFiles(final File dir, final List<File> fileList) {
        // listFiles() gives null when dir is not a directory or cannot be read, and then nothing
        // is added.
        try {
            File[] files = dir.listFiles();
            if (null != files) {
                
                for (File file : files) {
                    
                    // Directories go into the list too, each one before its own contents, so users
                    // of the list must skip them as writeZipFile does.
                    fileList.add(file);
                    
                    if (file.isDirectory()) {
                        log.info("Found directory:" + file.getCanonicalPath());
                        getAllFiles(file, fileList);
                    } else {
                        log.info("Found file:" + file.getCanonicalPath());
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from getCanonicalPath ends the listing of this directory level only;
            // entries added before it stay in fileList.
            e.printStackTrace();
        }
    }
    
    /**
     * Write all files in the fileList parameter into zipFileName,
     * but the names in a zip file should be relative to the root directory
     * 
     * @param rootDir         The root directory 
     * @param zipFileName     The name of the zip file to be created, including the path
     * @param fileList        A list of references to all files that should be written into the zip file
     * 
     * @return 0 if the zip file cannot be created. Otherwise the number of files added.
     */
    public static int writeZipFile(final File rootDir, final String zipFileName, final List<File> fileList) {
        
        ZipOutputStream zipOutputStream = null;
        FileOutputStream fileOutputStream = null;
        int count = 0;
        
        try {
            // An existing file at zipFileName is overwritten.
            fileOutputStream = new FileOutputStream(zipFileName);
            zipOutputStream = new ZipOutputStream(fileOutputStream);
            
            // An empty or directory-only list still creates a valid empty zip file, but the method
            // then returns 0, the same value as on failure.
            for (File file : fileList) {
                
                // Zip only files, not directories.
                // The files will have a relative path rather than 
                // an absolute path.
                if (!file.isDirectory()) {
                    // Any exception from one file aborts the whole archive and the method returns
                    // 0.
                    addToZip(rootDir, file, zipOutputStream);
                    count++;
                }
            }
            
            // Closing before reading the length makes the logged size include the data
            // ZipOutputStream writes on close. Closing it also closes fileOutputStream.
            zipOutputStream.close();
            fileOutputStream.close();

            File targetZipFile = new File(zipFileName);
            log.info("Created " + zipFileName + " with " + count + " entries of size " + targetZipFile.length() + " bytes");
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        } finally {
            // This runs after success too. The closes here repeat the ones above and do nothing on
            // streams already closed.
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }    

    /**
     * Write all files in the fileList parameter into a zip file,
     * but the names in a zip file should be relative to the root directory
     * 
     * @param rootDir         The root directory 
     * @param fileList        A list of references to all files that should be written into the zip file
     * @param targetDirectory The output directory or the zip file itself with full path.
     * 
     * @return 0 if the zip file cannot be created. Otherwise the number of files added.
     */
    public static int writeZipFile(final File rootDir, final List<File> fileList, final File targetDirectory) {
        
        // With targetDirectory null the zip goes to the working directory, e.g. rootDir
        // /tmp/testzip gives "testzip.zip".
        String outputZip = rootDir.getName() + ".zip";
    
        if (targetDirectory != null) {
            // The ".zip" test ignores case, so "OUT.ZIP" is also taken as the zip file itself.
            if (targetDirectory.getName().toLowerCase().endsWith(".zip")) {
                // The zipFileName is a file
                outputZip = targetDirectory.getAbsolutePath();
            } else {
                // The zipFileName is a directory 
                outputZip = new File(targetDirectory, outputZip).getAbsolutePath();
            }
        }
        return writeZipFile(rootDir, outputZip, fileList);
    }
    
    /**
     * Add one file to a zip file
     * The file path in the zip file will be relative to the root.
     * 
     * @param rootDir           root dir
     * @param file              File to add
     * @param zipOutputStream   Zip output stream object
     * 
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void addToZip(final File rootDir, final File file, final ZipOutputStream zipOutputStream) throws FileNotFoundException, IOException {
        
        FileInputStream inputStream = new FileInputStream(file);
        
        // Make the zip entries relative to the root.
        // e.g. /tmp/somedir/myfile  would be put into the zip file
        // only as myfile
        String zipPath = file.getCanonicalPath().substring(rootDir.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
        
        // file must lie below rootDir. The +1 drops the separator, e.g. rootDir /tmp/somedir and
        // file /tmp/somedir/sub/a.txt give "sub/a.txt". The name keeps the platform's separator
        // character.
        log.info("Adding '" + zipPath + "' to zip file");
        
        zipOutputStream.putNextEntry(new ZipEntry(zipPath));
        byte[] buffer = new byte[1024];
        int readCount;
        // read() returns -1 only at end of file, so copying stops there.
        while ((readCount = inputStream.read(buffer)) >= 0) {
            zipOutputStream.write(buffer, 0, readCount);
        }
        // Finishes this entry so the next putNextEntry starts a new one.
        zipOutputStream.closeEntry();
        inputStream.close();
    }
    
    
    /**
     * Demo with fixed paths: zips /tmp/testzip into /tmp/testzip.zip.
     */
    public static void main(final String[] args) throws IOException {

        File sourceDir = new File("/tmp/testzip");

        List<File> fileList = new ArrayList<File>();
        
        System.out.println("Getting references to all files in: " + sourceDir.getCanonicalPath());

        // Get references to all files within the source directory and 
        // all subdirectories.
        getAllFiles(sourceDir, fileList);

        // The list also counts directories, so a source holding only empty subdirectories passes
        // this check and yields an empty zip.
        if (fileList.size() == 0) {
            System.out.println("No files found in " + sourceDir.getAbsolutePath());
            System.exit(1);
        }
        
        // Create the zip file
        System.out.println("Creating zip file");
        writeZipFile(sourceDir, fileList, new File("/tmp"));

        System.out.println("Done");
        System.exit(0);
    }

}
