package net.fennetro.client.filecache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

/** This class gives you all details of the requested file */
public class FileDetails {
   private File file;        // Maybe you use this location for read or write, if hasError() === false
   
   private String errorMessage;  // The error during loading or saving the file
   private Throwable throwable;
   
   private byte[] content; // Maybe you got the data directly if hasError() === false
   
   private DataSourceEnum dataSourceEnum = DataSourceEnum.UNKNOWN;
   
   /** You have an optional pointer to some domain object */
   private Object userObject;
   
   public FileDetails(File file, String errorMessage) {
      this.setFile(file);
      this.errorMessage = errorMessage;
   }
   
   public FileDetails(File file, Throwable throwable) {
      this.setFile(file);
      this.throwable = throwable;
      // Always sets a message so that hasError() is true even when throwable is null.
      this.errorMessage = throwable != null ? throwable.toString() : "Internal unkown";
   }
   
   /**
    * No error message is set, so hasError() is false.
    */
   public FileDetails(File file, byte[] content) {
      this.setFile(file);
      this.content = content;
   }
   
   public FileDetails(String path, String errorMessage) {
      this.setFile(new File(path));
      this.errorMessage = errorMessage;
   }
   
   public FileDetails(String path, byte[] content) {
      this.setFile(new File(path));
      this.content = content;
   }
   
   private void setFile(File file) {
      this.file = file;
   }
   
   public File getFile() {
      return this.file;
   }
   
   /**
    * Creates or truncates the file. On failure it rethrows as an unchecked exception that names
    * the path.
    */
   public FileOutputStream getFileOutputStream() {
      try {
         return new FileOutputStream(getFile());
      }
      catch (FileNotFoundException e) {
         e.printStackTrace();
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "FileOutputStream can't be created for " + this.file.getAbsolutePath());
      }
   }
   
   public String getFileName() {
      return this.file.getName();
   }
   
   public String getAbsoluteFileName() {
      return this.file.getAbsolutePath();
   }
   
   public long lastModified() {
      return this.file.lastModified();
   }
   
   /**
    * Loaded content takes precedence over the file length. Returns 0 when there is neither content
    * nor an existing file.
    */
   public long getSize() {
      if (this.content != null)
         return this.content.length;
      if (this.file != null && this.file.exists())
         return this.file.length();
      return 0L;
   }
   
   public boolean hasContent() {
      return this.content != null && this.content.length > 0;
   }
   
   /** Returns the loaded content, can be null */
   public byte[] getContent() {
      return this.content;
   }

   /** Returns the content, if it is null it creates an empty byte[0] */
   public byte[] getContentNotNull() {
      // Returns a new empty array on each call when content is null; otherwise returns the held
      // array itself.
      return this.content == null ? new byte[0] : this.content;
   }

   public String getContentStr() {
      if (this.content == null)
         return null;
      try {
         // UTF-8 is always supported, so the platform-default fallback is not expected to run.
         return new String(this.content, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return new String(this.content);
      }
   }
   
   /** The md5sum, empty if there is no content */
   public String getMd5Sum() {
      // Empty content gives "", the same as null content.
      if (!hasContent())
         return "";
      return FennetroConstants.md5sum(getContent());
   }
   
   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }
   
   public Throwable getThrowable() {
      return this.throwable;
   }
   
   public boolean hasError() {
      // The error state depends only on the message; setErrorMessage(null) clears it.
      return errorMessage != null;
   }
   
   public boolean isOk() {
      return !hasError();
   }

   public boolean isFromCache() {
      return this.dataSourceEnum == DataSourceEnum.FROM_CACHE;
   }
   
   public boolean isFromRemote() {
      return this.dataSourceEnum == DataSourceEnum.FROM_REMOTE;
   }
   
   public void setFromCache() {
      setDataSourceEnum(DataSourceEnum.FROM_CACHE);
   }
   
   public void setFromRemote() {
      setDataSourceEnum(DataSourceEnum.FROM_REMOTE);
   }
   
   public void setDataSourceEnum(DataSourceEnum dataSourceEnum) {
      this.dataSourceEnum = dataSourceEnum;
   }
   
   /** Use this if you need access to a pointer to another object, has no influence on other methods here */
   public Object getUserObject() {
      return this.userObject;
   }
   
   /** Use this if you need access to a pointer to another object, has no influence on other methods here */
   public void setUserObject(Object userObject) {
      this.userObject = userObject;
   }
   
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("path=" + this.file.getAbsolutePath());
      sb.append(",size=" + getSize());
      if(hasError())
         sb.append(",errorMessage=" + this.errorMessage);
      return sb.toString();
   }
}
