package net.fennetro.cache;

import net.fennetro.client.filecache.I_FileAccessor;
import net.fennetro.client.filecache.RamStorageManager;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.xbservice.account.AccountTO;

/**
 * Store content in RAM memory.
 * <p>
 * This files are not persistent, they survive only the life of the app in memory.
 * </p>
 * 
 */
public class BlobCacheManagerInMemory extends BlobCacheManagerUncached {

    /**
     * Lazily created without synchronization.
     */
    private static BlobCacheManagerInMemory _instance;
    
    /**
     * 
     * @return The shared instance of this class
     */
    public static BlobCacheManagerInMemory instance(I_SchemaInvoker urlSchemeInvoker) {
        // urlSchemeInvoker is used only on the first call; later calls return the existing
        // instance and ignore it.
        if (_instance == null)
            _instance = new BlobCacheManagerInMemory(urlSchemeInvoker);
        return _instance;
    }
    
    public BlobCacheManagerInMemory(I_SchemaInvoker urlSchemeInvoker) {
        super(urlSchemeInvoker);
    }
    
    public BlobCacheManagerInMemory(String loginName, String password,
            String accountServerName, String oemPortalUrl,
            AccountTO accountTO, I_SchemaInvoker urlSchemeInvoker) {
        super(loginName, password, accountServerName, oemPortalUrl, accountTO, urlSchemeInvoker);
     }

    @Override
    protected I_FileAccessor createStorageManager(String type) {
        // The base class caches this, so each type keeps one RAM store for the manager's lifetime.
        // Contents are lost with the manager.
        return new RamStorageManager(type);
    }
    
}
