/*
 * Manages one cache directory on disk under a byte cap, storing, finding, reading and deleting
 * files directly below its root. The cap is checked before each write or file-handle request: when
 * the new bytes would exceed it, or would leave under 1 GiB of usable disk, the oldest-modified
 * files are deleted first. Evicted files can be copied into another manager of the same type
 * first. A cached directory size is computed lazily by a full scan and then adjusted by each write
 * and delete, so it stays valid only while all changes go through this object.
 */
package net.fennetro.client.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.TreeMap;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroConstantsNoneAndroid;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDirectoryManager implements I_FileAccessor {

    private static Logger log = LoggerFactory.getLogger(FileDirectoryManager.class.getName());    
    

    /**
     * Cached byte total of the directory; any negative value means unknown and makes
     * getCurrentSize rescan the disk. Writes and deletes adjust it in place under the object's
     * monitor.
     */
    private long currentDirectorySizeCached=-1;
    
    private File rootPath;
    private DirectoryTypeEnum directoryTypeEnum;
    /**
     * Size cap in bytes for this directory; the constructor may lower it to fit the disk.
     */
    private long maxSizeBytes;
    
    
    
    
    /**
     * The root is created if missing; construction fails unless it then exists as a directory,
     * while a non-writable root is only logged.
     */
    public FileDirectoryManager(File rootPath, DirectoryTypeEnum directoryTypeEnum, long maxSizeBytes){
        this.rootPath=rootPath;
        this.directoryTypeEnum=directoryTypeEnum;
        this.maxSizeBytes=maxSizeBytes;
        if (rootPath==null){
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "FileDirectoryManager rootPath==null");
        }
        // A failed mkdirs is only logged here; the exists check below decides whether construction
        // fails.
        if (!(rootPath.exists() || this.rootPath.mkdirs())){
            log.warn("create subdirs failed {}", this.rootPath.getAbsolutePath());
        }
        if (!this.rootPath.exists()){
            log.warn("Not exists {}", this.rootPath.getAbsolutePath());

            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, 
                    "FileDirectoryManager rootPath="+this.rootPath+" does not exist as is not createable");
        }
        if (!this.rootPath.isDirectory()){
            log.warn("Not isDirectory {}", this.rootPath.getAbsolutePath());

            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, 
                    "FileDirectoryManager rootPath="+this.rootPath+" is no directory");
        }
        // A read-only root is accepted; writes then return an error FileDetails through the
        // isWritableDirectory check.
        if (!this.rootPath.canWrite()){
            log.warn("Not canWrite {}", this.rootPath.getAbsolutePath());
        }
        try {
            // A cap at or above the disk size is cut to the disk size minus 1 GB, e.g. a 500 GB
            // disk with a 1 TB cap gives 499 GB; on a disk of 1 GB or less the cap becomes the
            // whole disk.
            long totalSpace=rootPath.getTotalSpace();
            if(totalSpace>0 && totalSpace<=maxSizeBytes){
                this.maxSizeBytes=totalSpace-1000000000L;//leave 1 gb
                if (this.maxSizeBytes<=0){
                    this.maxSizeBytes=totalSpace;
                }
                log.warn("Reduced maxSize={} as totalSpace={}: {}",FennetroConstants.humanReadableByteCount(maxSizeBytes, true), FennetroConstants.humanReadableByteCount(totalSpace, true), toString());
            }
            // toString calls getCurrentSize, so this log line already fills the size cache with a
            // full directory scan.
            log.info("Created on {} totalSpace={} maxSize={}: {}",rootPath.getAbsolutePath(), FileStorageManager.humanReadableByteCount(totalSpace), FileStorageManager.humanReadableByteCount(this.maxSizeBytes), toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }      
    }
    
    public FileDirectoryManager(String path, DirectoryTypeEnum directoryTypeEnum, long maxSizeBytes){
        this(new File(path), directoryTypeEnum, maxSizeBytes);
    }
        
    
    /**
     * Checked on every call rather than cached, so a directory that appears or changes permissions
     * later is picked up.
     */
    public boolean isWritableDirectory(){
        return rootPath.exists() && rootPath.isDirectory() && rootPath.canWrite();
    }
    public boolean isReadableDirectory(){
        return rootPath.exists() && rootPath.isDirectory() && rootPath.canRead();
    }
    
    @Override
    public FileDetails writeFile(String fileName, byte[] content) {
        if (fileName==null){
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing name in writeFile");
        }        
        return writeFile(new FileDetails(fileName, content));
    }
    
    @Override
    public String getAbsoluteRootPath() {
        return rootPath.getAbsolutePath();
    }
    
    @Override
    public FileDetails writeFile(FileDetails fileDetails) {
        return writeFile(fileDetails, null);
    }
    /**
     * Eviction runs first, then the write; every outcome, including exceptions, comes back as a
     * FileDetails instead of being thrown.
     */
    public FileDetails writeFile(FileDetails fileDetails, FileDirectoryManager tryLruBackout) {
        if (fileDetails==null){
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing fileDetails in writeFile");
        }    
        
        File file=null;
        FileOutputStream out=null;
        try {
            long currS = getCurrentSize();

            // Bytes over the cap after this write, e.g. 900 current plus 200 new against 1000 max
            // gives 100 to evict.
            long lruCacheSize=currS+fileDetails.getSize()-maxSizeBytes;
            if (lruCacheSize<=0){
                lruCacheSize = 0L;
            }
            long rootPathUsable = rootPath.getUsableSpace();
            //ensure minimal 1GiB available
            if (rootPathUsable>0){
                // Reserve 1 GiB of usable space: with 1.5 GiB usable and a 700 MiB file, 700 - 512
                // MiB gives 188 MiB that must be freed, and the larger of the two needs wins.
                rootPathUsable-=1073741824L;
                if (fileDetails.getSize()-rootPathUsable>0){
                    lruCacheSize=Math.max(lruCacheSize, fileDetails.getSize()-rootPathUsable);
                }
            }
            //make room by evicting the least recently modified files
            if (lruCacheSize>0){
                // Eviction happens before the permission check, so files can be removed even when
                // the write then fails.
                cleanLRU(lruCacheSize, tryLruBackout);
            }
            String fileName = fileDetails.getFileName();
            file = new File(rootPath, fileName);
            if (!isWritableDirectory()){
                FileDetails errorFileDetails=new FileDetails(file, "No permission");
                log.warn("File not written {}", errorFileDetails.toString());                
                return errorFileDetails;
            }
            // File.length returns 0 for a missing file, so a new name subtracts nothing.
            long oldLength=file.length();
            out = new FileOutputStream(file);
            // Opening the stream truncates an existing file, so its old length is removed from the
            // cached total right away.
            subtractCurrentDirectorySizeCached(oldLength);
            byte[] content = fileDetails.getContentNotNull();
            out.write(content);
            // Added only after write returns, so a failed write leaves the truncated file counted
            // as empty.
            addCurrentDirectorySizeCached(content.length);//after write

            FileDetails okFileDetails=new FileDetails(file, fileDetails.getContent());
            log.info("File written {}", okFileDetails.toString());                
            return okFileDetails;
        }
        catch (Throwable e) {
            // If the failure happens before the target path is built (sizing or eviction), the
            // caller's own FileDetails is returned unchanged.
            if (file!=null){
                fileDetails=new FileDetails(file, e.toString());
            }
            log.warn("File not written {} {}", fileDetails.toString(), e.toString());                
            return fileDetails;
        }
        finally {
            if (out!=null){
                try {
                    out.flush();
                    out.close();
                } catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * An empty file name never matches; a missing fragment or missing mode matches everything.
     */
    private boolean matches(String fileName, String fileNamePart, FileNameMatchEnum matchEnum){
        if (fileName==null || fileName.length()==0){
            return false;
        }
        if (fileNamePart==null || fileNamePart.length()==0){
            return true;
        }
        if (matchEnum==null){
            return true;
        }
        switch (matchEnum) {
            case EXACT:
                return fileName.equals(fileNamePart);
            case STARTSWITH:
                return fileName.startsWith(fileNamePart);
           case ENDSWITH:
                return fileName.endsWith(fileNamePart);
            case CONTAINS:
                return fileName.contains(fileNamePart);
        }
        // Reached only for a mode with no case above; it is logged and treated as a match.
        log.error("Unknown matcher {} for {}", matchEnum, fileName);
        return true;
    }
    /**
     * EXACT checks the one path directly; other modes scan the root for regular files and stop at
     * the first match.
     */
    @Override
    public boolean hasReadableFile(String fileNamePart, FileNameMatchEnum matchEnum){
        if (fileNamePart==null){
            return false;
        }
        // The exact path accepts any existing readable entry, including a subdirectory, unlike the
        // scan below.
        if (FileNameMatchEnum.EXACT==matchEnum){
            return hasReadableFileExact(fileNamePart, matchEnum);
        }
        try {
            // listFiles gives no guaranteed order, so with several matches which one is found is
            // not fixed.
            File[] children = rootPath.listFiles();
            if (children==null){
                return false;
            }
            for (File child:children){
                if (child.isFile()){
                    if (matches(child.getName(), fileNamePart, matchEnum)){
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Same lookup as hasReadableFile, but returns the first matching File, or null when nothing
     * matches or an error occurs.
     */
    @Override
    public File getReadableFile(String fileNamePart, FileNameMatchEnum matchEnum){
        if (fileNamePart==null){
            return null;
        }
        if (FileNameMatchEnum.EXACT==matchEnum){
            return getReadableFileExact(fileNamePart, matchEnum);
        }
        try {
            File[] children = rootPath.listFiles();
            if (children==null){
                return null;
            }
            for (File child:children){
                if (child.isFile()){
                    if (matches(child.getName(), fileNamePart, matchEnum)){
                        return child;
                    }
                }
            }
            return null;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }    
    private boolean hasReadableFileExact(String fileName, FileNameMatchEnum matchEnum) {
        try {
            File file = new File(rootPath, fileName);
            return file.exists() && file.canRead();
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    };
    private File getReadableFileExact(String fileName, FileNameMatchEnum matchEnum) {
        try {
            File file = new File(rootPath, fileName);
            if (file.exists() && file.canRead()){
                return file;
            }
            return null;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    };
    
    
    /**
     * Prepares room for a file the caller will write itself: it evicts old files so the expected
     * size fits and returns the target path without creating the file.
     */
    @Override
    public FileDetails getFileHandle(String fileName, long expectLoadSize, FileDirectoryManager tryLruBackout) {
        if (fileName==null){
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing name in getFileHandle");
        }  
        //never tried to store in FileDirectoryManager, as file is too big
        if (maxSizeBytes>0 && expectLoadSize>maxSizeBytes){
            FileDetails errorFileDetails=new FileDetails((File)null, (String)null);
            errorFileDetails.setErrorMessage("File size="+expectLoadSize+" is bigger than max cache size="+maxSizeBytes);
            return errorFileDetails;
        }
        File file = new File(rootPath, fileName);
        if (expectLoadSize>0){
            long currS = getCurrentSize();
            // E.g. max 1000, current 800 and 300 expected evicts at least 100 bytes; an expected
            // size of 0 or less skips eviction.
            if (expectLoadSize+currS>maxSizeBytes){
                cleanLRU(expectLoadSize+currS-maxSizeBytes, tryLruBackout);
            }
        }
        return new FileDetails(file, (String)null);
    }
    @Override
    public FileDetails getFileHandle(String fileName, long expectLoadSize) {
        return getFileHandle(fileName, expectLoadSize, null);        
    }
    
    
    /**
     * Picks the first existing, readable, matching entry (the exact path for EXACT, otherwise a
     * scan of the root) and loads its whole content into memory.
     */
    @Override
    public FileDetails readFile(String fileNamePart, FileNameMatchEnum matchEnum) {
        if (fileNamePart==null){
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing name in readFile");
        }        
        
        File file=null;
        try {
            File singleFile=new File(rootPath, fileNamePart);
            File[] children={singleFile};
            if (FileNameMatchEnum.EXACT!=matchEnum){
                children=rootPath.listFiles();
            }
            if (children==null){
                return new FileDetails(singleFile, "No files found");
            }
            FileDetails errorFileDetails=new FileDetails(singleFile, "Internal inconsistency");
            for (File child:children){
                if (!child.exists()) {
                    errorFileDetails=new FileDetails(child, "Not exist");
                }
                else if (!child.canRead()){
                    errorFileDetails=new FileDetails(child, "Cant read");
                }
                else if (matches(child.getName(),fileNamePart, matchEnum)){
                    file=child;
                    break;
                }
            }
            if (file==null){
                return new FileDetails(singleFile, "No match");
            }
            // The buffer is sized from the file length cast to int and filled by a single read
            // call.
            byte[] content = new byte[(int)file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(content);
            }
            finally {
                in.close();
            }
            FileDetails okFileDetails=new FileDetails(file, content);
            return okFileDetails;
        }
        catch (Throwable e) {
            String fileName = fileNamePart;
            if (file!=null){
                fileName=file.getAbsolutePath();
            }
            FileDetails errorFileDetails=new FileDetails(fileName, "Not exist");
            log.error("File {} not found {}", fileName, e.toString());                
            return errorFileDetails;
        }
    }

    /**
     * Deletes at most one file: the first existing, writable match. In EXACT mode only the exact
     * path is tried.
     */
    @Override
    public boolean delete(String fileNamePart, FileNameMatchEnum matchEnum) {
        try {
            File singleFile=new File(rootPath, fileNamePart);
            File[] children={singleFile};
            if (FileNameMatchEnum.EXACT!=matchEnum){
                children=rootPath.listFiles();
            }
            if (children==null){
                return false;
            }
            for (File file:children){
                if (file.exists() && file.canWrite()){
                    if (matches(file.getName(),fileNamePart, matchEnum)){
                        // The length must be read before delete, because a deleted file reports
                        // length 0.
                        subtractCurrentDirectorySizeCached(file.length());//before delete
                        return file.delete();
                    }
                }
            }
            return false;
        }
        catch (Throwable e) {
            log.error("File {} not found {}", fileNamePart, e.toString());                
            return false;
        }
    }
    
    /**
     * Deletes every entry directly under the root and returns how many deletions succeeded.
     */
    @Override
    public int cleanAll() {
        File[] children=rootPath.listFiles();
        if (children==null){
            return 0;
        }
        int count=0;
        long totalSize=0;
        for (File file:children){
            // Lengths are summed before each delete, since File.length reads 0 once the file is
            // gone.
            totalSize+=file.length();//before delete
            if (file.delete()){
                count++;
            }
        }
        subtractCurrentDirectorySizeCached(totalSize);
        return count;
    }
   
    
    
    /**
     * Trims the directory back to its cap without copying evicted files anywhere.
     */
    public void cleanLRU() {
        long currS = getCurrentSize();
        if (currS-maxSizeBytes>0){
            cleanLRU(currS-maxSizeBytes, null);
        }
    }
    /**
     * Deletes files oldest-modified first until at least minBytesToClean bytes are counted,
     * optionally copying each to the backup manager before deleting it.
     */
    public void cleanLRU(long minBytesToClean, FileDirectoryManager tryLruBackout) {
        // Ordered by modification time; equal times fall back to path order so that two files with
        // the same timestamp both stay in the map.
        TreeMap<File, File> lruDate2File=new TreeMap<File, File>(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long la=a.lastModified();
                long lb=b.lastModified();
                if (la!=lb){
                    return la<lb ? -1 : 1;
                }
                return a.compareTo(b);
            }
        });
        //the backup directory must differ from this one
        if (tryLruBackout!=null && tryLruBackout.getAbsoluteRootPath().equals(rootPath.getAbsolutePath())){
            log.error("FileDirectoryManager for backup invalid, same as original {}", tryLruBackout.getAbsoluteRootPath());
            tryLruBackout=null;
        }
        
        File[] children=rootPath.listFiles();
        if (children==null){
            return;
        }
        for (File file:children){
            lruDate2File.put(file,file);
        }
        int count=0;
        long cleanedSize=0;
        // The file that crosses the target is still deleted, e.g. a 100-byte target with files of
        // 60 and 50 removes both and counts 110.
        for (File lrudate : lruDate2File.keySet()){
            File file=lruDate2File.get(lrudate);
            cleanedSize+=file.length();
            if (tryLruBackout!=null) {
                // The copy goes through the backup's writeFile(FileDetails), which passes no
                // backup of its own, so its evictions are not copied further.
                FileDetails fileDetails = readFile(file.getName(), FileNameMatchEnum.EXACT);
                if (fileDetails.isOk()) {
                    FileDetails writtenFileDetails = tryLruBackout.writeFile(new FileDetails(file.getName(), fileDetails.getContent()));
                    if (writtenFileDetails.isOk()) {
                        log.info("LRU cache copied {} to {}", file.getAbsolutePath(), writtenFileDetails.toString());
                    } else {
                        log.warn("LRU cache failed to copy {} to {}", file.getAbsolutePath(), writtenFileDetails.toString());
                    }

                } else {
                    log.warn("LRU cache failed read {}", fileDetails.toString());
                }
            }
        
            log.info("LRU cache delete {} {} bytes", file.getAbsoluteFile(), file.length());

            // The file is deleted whether or not the copy succeeded.
            file.delete();
            count++;
            if (cleanedSize>=minBytesToClean){
                break;
            }
        }
        // The cached total is lowered by the summed lengths of the processed files.
        subtractCurrentDirectorySizeCached(cleanedSize);
        log.info("LRU cache deleted summary {} {} files {} bytes", getAbsoluteRootPath(), count, cleanedSize);
    }
    
    /**
     * Forces the next getCurrentSize to rescan the disk.
     */
    public void resetCurrentDirectorySizeCached(){synchronized (this) {
        currentDirectorySizeCached=-1L;
    }}
    public void addCurrentDirectorySizeCached(long size) {
        synchronized (this) {
            currentDirectorySizeCached+=size;
        }
    }
    public void subtractCurrentDirectorySizeCached(long size) {
        synchronized (this) {
            currentDirectorySizeCached-=size;
        }
    }
    
    /**
     * Rescans the directory only when the cache is negative; otherwise it returns the running
     * total kept by writes and deletes.
     */
    @Override
    public long getCurrentSize() {
        synchronized (this) {
            if (currentDirectorySizeCached<0){
                currentDirectorySizeCached=getCurrentSize(rootPath);//slow
            }
        }
        return currentDirectorySizeCached;
    }

    /**
     * Remaining room under the cap; it is negative when the directory is already over its cap.
     */
    @Override
    public long getFreeSpace() {
        long currS = getCurrentSize();
        return maxSizeBytes-currS;
    }
    
    /**
     * Off Android it tries the path-based helper first and keeps its result only if it is
     * positive. A result of 0 or an exception falls back to the File-based helper.
     */
    public static long getCurrentSize(File dir) {
        if (!FennetroConstants.isAndroid()) {   
          try {
          long len1 = FennetroConstantsNoneAndroid.getDirectorySize(dir.toPath());
          if (len1>0){
              return len1;
          }
          }catch (Throwable e){
              log.info("getCurrentSize "+e.toString());
          }
        }
        return FennetroConstants.getDirectorySize(dir);
    }


    public DirectoryTypeEnum getDirectoryTypeEnum() {
        return directoryTypeEnum;
    }
    
    
    /**
     * File.delete removes a directory only when it is empty; the size cache is reset in either
     * case.
     */
    public void destroyDirectory() {
        rootPath.delete();
        resetCurrentDirectorySizeCached();
    }


    /**
     * Calls getCurrentSize, so printing may trigger a full directory scan.
     */
    @Override
    public String toString() {
        return "directoryTypeEnum="+directoryTypeEnum+",rootPath="+rootPath+",maxSizeBytes="+maxSizeBytes+",currSize="+getCurrentSize()+",exists="+rootPath.exists()+",readable="+rootPath.canRead()+",writable="+rootPath.canWrite()+",directory="+rootPath.isDirectory();
    }
    
}
