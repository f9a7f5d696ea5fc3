/*
 * Declares a file store keyed by name: callers write content, then read, test, fetch handles for
 * or delete files under a name-matching rule, and query current and free size.
 */
package net.fennetro.client.filecache;

import java.io.File;

public interface I_FileAccessor
{
   /**
    * RamStorageManager returns the number of files it removed.
    */
   int cleanAll();

   boolean delete(String fileName, FileNameMatchEnum fileNameMatchEnum);

   String getAbsoluteRootPath();

   long getCurrentSize();

   FileDetails getFileHandle(String fileName, long retries);

   FileDetails getFileHandle(String fileName, long retries, FileDirectoryManager fileDirectoryManager);

   long getFreeSpace();

   File getReadableFile(String fileName, FileNameMatchEnum fileNameMatchEnum);

   boolean hasReadableFile(String fileName, FileNameMatchEnum fileNameMatchEnum);

   FileDetails readFile(String fileName, FileNameMatchEnum fileNameMatchEnum);

   FileDetails writeFile(FileDetails file);

   FileDetails writeFile(String fileName, byte[] content);
}
