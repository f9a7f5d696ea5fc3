package net.fennetro.client.filecache;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

/**
 * Files live only in a Hashtable keyed by file name, so they last only as long as this instance.
 * Each call is synchronized on its own, but sequences of calls are not.
 */
public class RamStorageManager implements I_FileAccessor
{
   private Hashtable<String, FileDetails> map = new Hashtable<>();

   private String logId;

   /**
    * Instance
    *
    * @param logId
    *            used on logging
    */
   public RamStorageManager(String logId)
   {
      this.logId = logId;

   }

   @Override
   public String getAbsoluteRootPath()
   {
      // No directory backs this store, so the root path is empty.
      return "";
   }

   /**
    * Tests whether this handler has a file with the name supplied.
    *
    * @return true if this handler has the file else false
    */
   @Override
   public boolean hasReadableFile(String fileName, FileNameMatchEnum fileNameMatchEnum)
   {
      // The match mode is ignored and only an exact key lookup is done.
      return this.map.containsKey(fileName);
   }

   /**
    * Provides the stored file with the given name.
    *
    * @param fileName
    * @return Either the stored file or a FileDetails carrying "File not found"
    */

   @Override
   public FileDetails getFileHandle(String fileName, long timeout, FileDirectoryManager fileDirectoryManager)
   {
      // The timeout and directory manager are ignored, because a map lookup never waits.
      if (fileName == null) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing name in getFileHandle");
      }
      FileDetails fileDetails = this.map.get(fileName);
      if (fileDetails != null) {
         return fileDetails;
      }
      // A miss returns a new FileDetails carrying the message instead of null, so callers must
      // inspect the result.
      return new FileDetails(fileName, "File not found");
   }

   @Override
   public FileDetails getFileHandle(String fileName, long retries)
   {
      return getFileHandle(fileName, retries, null);
   }

   @Override
   public FileDetails readFile(String fileName, FileNameMatchEnum fileNameMatchEnum)
   {
      if (fileName == null) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing name in getFileHandle");
      }
      FileDetails fileDetails = this.map.get(fileName);
      if (fileDetails != null) {
         return fileDetails;
      }
      return new FileDetails(fileName, "File not found");
   }

   @Override
   public FileDetails writeFile(FileDetails fileDetails)
   {
      // Hashtable rejects null keys and values, so fileDetails and its file name must be non-null.
      this.map.put(fileDetails.getFileName(), fileDetails);
      return fileDetails;
   }

   @Override
   public FileDetails writeFile(String fileName, byte[] content)
   {
      if (fileName == null) {
         // Unlike the other overload, a null name returns null instead of throwing.
         return null;
      }
      FileDetails fileDetails = new FileDetails(fileName, content);
      this.map.put(fileName, fileDetails);
      return fileDetails;
   }

   public FileDetails writeFile(String fileName, String content)
   {
      return writeFile(fileName, FennetroConstants.toUtf8Bytes(content));
   }

   /**
    * Removes the file with the given name, only exact matching is supported.
    *
    * @param fileName
    * @return true if a file was removed
    */
   @Override
   public boolean delete(String fileName, FileNameMatchEnum ruleGroup)
   {
      // Any mode other than EXACT, including null, throws.
      if (!FileNameMatchEnum.EXACT.equals(ruleGroup)) {
         throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED,
               "FileNameMatchEnum " + ruleGroup + " not supported");
      }
      return this.map.remove(fileName) != null;
   }

   @Override
   public long getCurrentSize()
   {
      long size = 0;
      Collection<FileDetails> files = this.map.values();
      for (FileDetails fileDetails : files) {
         if (fileDetails != null) {
            size += fileDetails.getSize();
         }
      }
      return size;
   }

   /**
    * Remove all files
    *
    * @return the number of deleted files
    */
   @Override
   public int cleanAll()
   {
      // The count is taken before clearing and is 0 for an empty store.
      int size = this.map.size();
      this.map.clear();
      return size;
   }

   public String getName()
   {
      return this.logId;
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append(getName()).append(" manager");
      return sb.append(this.map.toString()).toString();
   }

   /**
    * The RAM storage reports a fixed amount of free space.
    *
    * @return Integer.MAX_VALUE
    */
   @Override
   public long getFreeSpace()
   {
      // This is Integer.MAX_VALUE (2147483647) widened to long, not Long.MAX_VALUE. Available heap
      // is never checked.
      return Integer.MAX_VALUE;
   }

   /**
    * {@inheritDoc}
    *
    * @return null if not implemented
    */
   @Override
   public File getReadableFile(String fileName, FileNameMatchEnum fileNameMatchEnum)
   {
      // In-memory entries have no java.io.File, so callers must use readFile instead.
      return null;
   }

}
