/*
 * Supplies a concrete BlobCacheManagerBase whose account settings and schema invoker live in
 * fields set by a constructor or setters, and which has no file storage. Because
 * createStorageManager returns null, fillBlobSync reports an error, getFileHandle returns null,
 * and remote loads always go to the schema invoker.
 */
package net.fennetro.cache;

import net.fennetro.client.filecache.I_FileAccessor;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.xbservice.account.AccountTO;

/**
 * Read files, from server, no cache for files.
 */
public class BlobCacheManagerUncached extends BlobCacheManagerBase {

    private String loginName;
    private String password;
    private String accountServerName;
    private String oemPortalUrl;
    private AccountTO accountTo;
    private final I_SchemaInvoker urlSchemeInvoker; 
    
    /**
     * Leaves server name and account null; relativeToAbsoluteUrl calls startsWith on the server
     * name for relative URLs, so setAccountServerName must run first.
     */
    public BlobCacheManagerUncached(I_SchemaInvoker urlSchemeInvoker) {
        super();
        this.urlSchemeInvoker = urlSchemeInvoker;
    }
    
    public BlobCacheManagerUncached(String loginName, String password,
            String accountServerName, String oemPortalUrl, AccountTO accountTO, I_SchemaInvoker urlSchemeInvoker) {
        super();
        this.loginName = loginName;
        this.password = password;
        this.accountServerName = accountServerName;
        this.oemPortalUrl = oemPortalUrl;
        // No setter exists for this, so with null any URL containing "${" resolves to null.
        this.accountTo = accountTO;
        this.urlSchemeInvoker = urlSchemeInvoker;
    }
    
    @Override
    public String getLoginName() {
        return loginName;
    }
    @Override
    public String getPassword() {
        return password;
    }
    @Override
    public String getAccountServerName() {
        return accountServerName;
    }
    @Override
    public String getOemPortalUrl() {
        return oemPortalUrl;
    }
    @Override
    public AccountTO getAccountTO() {
        return accountTo;
    }
    @Override
    public void runInMainThread(Runnable runnable) {
        // With isUiThread false, callbackWithSelectedThread only reaches this for threadAffinity
        // true, so every callback runs in the caller's thread.
        runnable.run(); // runs directly in the calling thread
    }
    @Override
    public boolean isUiThread() {
        return false;
    }
    @Override
    public I_SchemaInvoker getUrlSchemaInvoker() {
        return urlSchemeInvoker;
    }
    
    // ----------- SETTER -----------------------------------------
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public void setAccountServerName(String accountServerName) {
        this.accountServerName = accountServerName;
    }
    public void setOemPortalUrl(String oemPortalUrl) {
        this.oemPortalUrl = oemPortalUrl;
    }
    
    // No file storage for any type
    @Override
    protected I_FileAccessor createStorageManager(String type) {
        // Nothing is put into storageManagerMap, so each lookup calls this again.
        return null;
    }
    
}
