/*
 * Combines several cache directories, each keyed by its directory type, into one file accessor
 * searched in a fixed order. That order is the order of the array passed to init. Lookups and
 * reads return the first hit in that order, writes and file handles go to the first directory that
 * accepts them, and deletes, sizes and cleanups cover every directory. With tryLruBackout set, a
 * directory that must evict files copies them into the next directory in the order first. Nothing
 * is searched until init has run.
 */
package net.fennetro.client.filecache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStorageManager implements I_FileAccessor {
    private static Logger log = LoggerFactory.getLogger(FileStorageManager.class.getName());

    /**
     * When true, each directory gets the next one in search order as the target for files it
     * evicts.
     */
    private boolean tryLruBackout;
    /**
     * One manager per directory type; adding another manager under the same type replaces the
     * earlier one.
     */
    private Map<DirectoryTypeEnum, FileDirectoryManager> directoryMap
    	= new TreeMap<DirectoryTypeEnum, FileDirectoryManager>();
    /**
     * Search order, as types taken from the array given to init; only types listed here are
     * searched.
     */
    private DirectoryTypeEnum[] searchSequence=new DirectoryTypeEnum[]{};
    private String logId;
    
    
    
    

    /**
     * Leaves the search order empty, so every lookup finds nothing until init is called.
     */
    public FileStorageManager(){
        logId=FileStorageManager.class.getSimpleName();
    };

    public FileStorageManager(String logId, FileDirectoryManager[] fileManagers,
    		boolean tryLruBackout) {
        init(logId, fileManagers, tryLruBackout);
    }
    
    /**
     * Null managers are skipped; non-writable ones are still registered, because they are checked
     * again on each write.
     */
    public void init(String logId, FileDirectoryManager[] fileManagers,
    		boolean tryLruBackout) {
        this.logId=logId;
    	this.tryLruBackout=tryLruBackout;
    	
    	List<DirectoryTypeEnum> dirTypeEnums=new ArrayList<>();
    	for (FileDirectoryManager fileDirectoryManager:fileManagers){
    	    if (fileDirectoryManager==null){
    	        log.warn(this.logId+"Ignorung FileDirectoryManager==null");
    	        continue;
    	    }
    	    if (!fileDirectoryManager.isWritableDirectory()){
    	        log.warn("{} is not writable, but could be in future (eg microSD is inserted)", fileDirectoryManager.toString());
    	    }
            dirTypeEnums.add(fileDirectoryManager.getDirectoryTypeEnum());
    		add(fileDirectoryManager);
    	}
    	searchSequence=dirTypeEnums.toArray(new DirectoryTypeEnum[dirTypeEnums.size()]);
    	log.info("Created {}",toString());

    }

    /**
     * A manager added after init under a type not in searchSequence is stored but not searched.
     */
    public FileDirectoryManager add(FileDirectoryManager fs) {
        //allow overwrite
        synchronized (directoryMap) {
            return directoryMap.put(fs.getDirectoryTypeEnum(), fs);
        }
    }
    
    public FileDirectoryManager[] getSearchableSortedArr(){
        List<FileDirectoryManager> sortedList = getSearchableSorted();
        return sortedList.toArray(new FileDirectoryManager[sortedList.size()]);
    }
    /**
     * Resolves each type in searchSequence to its current manager, skipping types with no manager.
     */
    public List<FileDirectoryManager> getSearchableSorted(){
        List<FileDirectoryManager> sortedList=new ArrayList<>();
        for (DirectoryTypeEnum directoryTypeEnum:searchSequence){
            FileDirectoryManager fs=get(directoryTypeEnum);
            if (fs!=null){
                sortedList.add(fs);
            }
        }
        return sortedList;
    }
    public FileDirectoryManager get(DirectoryTypeEnum directoryTypeEnum) {
        synchronized (directoryMap) {
            return directoryMap.get(directoryTypeEnum);
        }
    }
    
    /**
     * Returns the first manager in search order, or null if none is registered.
     */
    public FileDirectoryManager getFirst(){
        synchronized (directoryMap) {
            for (DirectoryTypeEnum directoryTypeEnum:searchSequence){
                FileDirectoryManager fs=get(directoryTypeEnum);
                if (fs!=null){
                    return fs;
                } 
            }
        }
        return null;
    }
    @Override
    public String getAbsoluteRootPath() {
        StringBuilder sb=new StringBuilder();
        for (FileDirectoryManager fs:getSearchableSorted()){
            if (sb.length()>0){
                sb.append(",");
            }
            sb.append(fs.getAbsoluteRootPath());
        }
        return sb.toString();
    };
    
    

    
    @Override
    public boolean hasReadableFile(String fileName, FileNameMatchEnum matchEnum){
        //search in storage order
        for (FileDirectoryManager fs:getSearchableSorted()){
            if (fs.hasReadableFile(fileName, matchEnum)){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public File getReadableFile(String fileName, FileNameMatchEnum matchEnum){
        //search in storage order
        for (FileDirectoryManager fs:getSearchableSorted()){
            File f=fs.getReadableFile(fileName, matchEnum);
            if (f!=null){
                return f;
            }
        }
        return null;
    }    
    
    /**
     * Returns the largest free space of any single directory, not the sum, and never less than 0.
     */
    @Override
    public long getFreeSpace() {
        long maxSize=0;
        for (FileDirectoryManager fs:getSearchableSorted()){
            long fs2=fs.getFreeSpace();
            if (fs2>maxSize){
                maxSize=fs2;
            }
        }
        return maxSize;
    };
    
    
    
    /**
     * Only directories writable at call time are tried; the first one whose own check accepts the
     * expected size returns the handle.
     */
    @Override
    public FileDetails getFileHandle(String fileName, long expectLoadSize, FileDirectoryManager tryLruBackout0) {
        if (fileName==null || fileName.length()==0){
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing name in getFileHandle");
        } 
        //search in storage order for a writable directory that accepts the expected size
        List<FileDirectoryManager> fsList = getSearchableSorted();
        for (int i = 0; i < fsList.size(); i++) {
            FileDirectoryManager fileDirectoryManager=fsList.get(i);
            if (!fileDirectoryManager.isWritableDirectory()){//might be dynamic through MicroSD
                continue;
            }
            FileDirectoryManager tryLruBackout=null;
            // The backup is the next directory in the list, whether or not it is writable now.
            if (this.tryLruBackout && i<fsList.size()-1){
                tryLruBackout=fsList.get(i+1);
            };
            FileDetails fileDetails=fileDirectoryManager.getFileHandle(fileName, expectLoadSize, tryLruBackout);
            if (fileDetails.isOk()){
                return fileDetails;
            } 
        }
        // The error names the largest single free space and every root path.
        String errorMessage="Free bytes "+getFreeSpace()+" but needed "+expectLoadSize+" on "+getAbsoluteRootPath();
        log.error("No FileHandle name="+fileName+" available: "+errorMessage+", searched list was: "+fsList.toString());
        return new FileDetails(fileName, errorMessage);
    }
    @Override
    public FileDetails getFileHandle(String fileName, long expectLoadSize) {
        return getFileHandle(fileName, expectLoadSize, null);
    }
    
    
    /**
     * Returns the first result without an error, searching in storage order.
     */
    @Override
    public FileDetails readFile(String fileName, FileNameMatchEnum matchEnum){
        for (FileDirectoryManager fs:getSearchableSorted()){
            FileDetails fileDetails = fs.readFile(fileName, matchEnum);
            if (!fileDetails.hasError()){
                return fileDetails;
            }
        }
        return new FileDetails(fileName, "File not found");
    }
    
    /**
     * Each directory may evict files before it reports a failure, so a failed attempt can still
     * change several directories.
     */
    @Override
    public FileDetails writeFile(FileDetails fileDetails){
        //try each storage in order, the next one serves as LRU backup
        List<FileDirectoryManager> fsList = getSearchableSorted();
        for (int i = 0; i < fsList.size(); i++) {
            FileDirectoryManager fileDirectoryManager=fsList.get(i);
            FileDirectoryManager tryLruBackout=null;
            if (this.tryLruBackout && i<fsList.size()-1){
                tryLruBackout=fsList.get(i+1);
            }

            FileDetails writtenFileDetails=fileDirectoryManager.writeFile(fileDetails, tryLruBackout);
            if (!writtenFileDetails.hasError()){
                return writtenFileDetails;
            } 
        }
        // The caller's own FileDetails gets the error message and is returned.
        fileDetails.setErrorMessage("No storage found");
        return fileDetails;
    }
    @Override
    public FileDetails writeFile(String fileName, byte[] content){
        FileDetails fileDetails=new FileDetails(fileName, content);
        return writeFile(fileDetails);
    }
    
    /**
     * Every directory is asked, each deleting at most one match, and a warning is logged when more
     * than one delete succeeds.
     */
    @Override
    public boolean delete(String fileName, FileNameMatchEnum matchEnum){
        //cleanup of all
        List<FileDirectoryManager> fsList = getSearchableSorted();
        boolean deleted=false;
        for (int i = 0; i < fsList.size(); i++) {
            FileDirectoryManager fileDirectoryManager=fsList.get(i);
            if (fileDirectoryManager.delete(fileName, matchEnum)){
                if (deleted){
                    log.warn("Deleted more than one of {} {}: {}", fileName, matchEnum, fileDirectoryManager.toString());
                }
                deleted=true;
            }
        }
        return deleted;
    }    
    
    /**
     * Sum of the cached sizes of all searched directories.
     */
    @Override
    public long getCurrentSize() {
        long allSize = 0;
        for (FileDirectoryManager fs:getSearchableSorted()){
            allSize+=fs.getCurrentSize();
        }
        return allSize;
    }
    
    /**
     * Total number of entries deleted across all searched directories.
     */
    @Override
    public int cleanAll() {
        int count=0;
        for (FileDirectoryManager fs:getSearchableSorted()){
            count+=fs.cleanAll();
        }
        return count;
    }

    public String getLogId() {
        return logId;
    };

    
    
    public static String humanReadableByteCount(long bytes) {
        return FennetroConstants.humanReadableByteCount(bytes, true);
    }
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        sb.append(getLogId()).append(" manager");
        for (FileDirectoryManager fs:getSearchableSorted()){
            sb.append("\n");
            sb.append(fs.toString());
        }
        return sb.toString();
    }
    
    
    
}
