package net.fennetro.cache;

import net.fennetro.client.filecache.DirectoryTypeEnum;
import net.fennetro.client.filecache.FileDirectoryManager;
import net.fennetro.client.filecache.FileStorageManager;
import net.fennetro.schema.I_SchemaInvoker;

/**
 * Store content in a directory on disk. 
 * <p>
 * The storage quote is fixed for ALL blob directories set to 10 Megabyte.
 * </p>
 */
public class BlobCacheManagerDirectorySimple extends BlobCacheManagerUncached {

    /**
     * A single accessor shared by all blob types. It is null until init(), and then every lookup
     * returns null and is asked again.
     */
    private FileStorageManager fileStorageManager;

    /**
     * Calls init() later.
     */
    public BlobCacheManagerDirectorySimple(I_SchemaInvoker urlSchemeInvoker) {
        super(urlSchemeInvoker);
    }
    
    /**
     * 
     * @param identifier An identifier for the cache
     * @param cacheDirectory The directory to be used
     *                       If null or empty the directory "BlobCacheManagerFile" in the temporary directory is used. 
     */
    public void init(String identifier, String cacheDirectory) {
        // A null or empty directory falls back to "BlobCacheManagerFile" under java.io.tmpdir.
        if (cacheDirectory == null || cacheDirectory.length() == 0) {
            String tmp = System.getProperty("java.io.tmpdir");
            tmp = tmp + "/" + "BlobCacheManagerFile";
            cacheDirectory = tmp;
        }
        // One TMP directory with a limit of 10000000 bytes, shared by all blob types.
        FileDirectoryManager[] fileDirManager = new FileDirectoryManager[] {
                new FileDirectoryManager(cacheDirectory, DirectoryTypeEnum.TMP, 
                                         10000000L) // 10 Mega max cache size
        };
        fileStorageManager = new FileStorageManager(identifier, fileDirManager, false);
    }
    
    @Override
    protected FileStorageManager createStorageManager(String type) {
        // Returns the same instance for every type, so all types share one directory and quota.
        return this.fileStorageManager;
    }
   
}
