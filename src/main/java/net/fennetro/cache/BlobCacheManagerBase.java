package net.fennetro.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.filecache.FileNameMatchEnum;
import net.fennetro.client.filecache.I_FileAccessor;
import net.fennetro.genui.PoiConfig;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.poireplacevariable.FennetroResolverSimple;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.schema.SchemeParser;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.account.AccountTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read files, from server and/or write files into cache.
 */
public abstract class BlobCacheManagerBase {

    /**
     * Declared static, so this one logger is shared by all instances and subclasses.
     */
    protected static final Logger log = LoggerFactory.getLogger("BlobCacheManagerBase");

    /**
     * Holds one accessor per blob type, filled lazily by getFileStorageManager. Always accessed
     * while synchronized on the map itself.
     */
    private Map<String, I_FileAccessor> storageManagerMap = new HashMap<String, I_FileAccessor>();

    public static final String AUDIO = "audio";
    /**
     * Of these types, only DOCUMENT changes behaviour here: appendExtension adds a file extension
     * only for this type.
     */
    public static final String DOCUMENT = "document";
    public static final String IMAGE = "image";
    public static final String ICON = "icon";
    public static final String SIGNATURE = "signature";
    public static final String VECTOR_OVERLAY = "vectorOverlay";

    /**
     * If true the callback is held strongly until delivery,
     * else a weak reference is created for the callback (lower RAM needed).
     */
    private boolean guaranteeDeliveryOnce = true;
    
    /**
     * Active response handlers by identifier.
     */
    protected HashMap<String, BlobResponseHandler> activeConnections = new HashMap<String, BlobResponseHandler>();
   
    /**
     * Called under the storageManagerMap lock. A null result means no storage for this type. Null
     * is not cached, so the next lookup asks again.
     */
    abstract protected I_FileAccessor createStorageManager(String type);
    
    /**
     * @return The account server name e.g. "localhost" or "192.168.1.104"
     */
    public abstract String getAccountServerName();
    
    public abstract String getOemPortalUrl();
    
    public abstract AccountTO getAccountTO();
    
    public abstract I_SchemaInvoker getUrlSchemaInvoker();

    public abstract String getLoginName();

    public abstract String getPassword();
    
    /**
     * Together with isUiThread, this decides in callbackWithSelectedThread which thread runs the
     * receiver.
     */
    public abstract void runInMainThread(Runnable runnable);
    public abstract boolean isUiThread();
    
    /**
     * Informed before asynchronous IO is started to fetch a blob.
     */
    public interface IAsyncIONeededListener {
        /**
         * @param isOccured true if IO is about to be started
         * @return false if we do not allow to perform the io to get the blob
         */
        boolean onIOActive(boolean isOccured);
    }
    
    public BlobCacheManagerBase() {
    }

    /**
     * Blocking read.
     */
    public FileDetails fillBlobSync(BlobInfo blobInfo) { 
        // blobInfo must not be null. A missing accessor is reported inside the returned
        // FileDetails instead of being thrown.
        I_FileAccessor fileManager = getFileStorageManager(blobInfo.getType());
        if (fileManager == null) {
            String ret = "No FileStorageManagerAndroid";
            return new FileDetails(blobInfo.getGuid(), ret);
        }
        FileDetails fileDetails = fileManager.readFile(blobInfo.getGuid(), FileNameMatchEnum.EXACT);
        // The blob is copied into blobInfo only on success. On error, blobInfo is left unchanged.
        if (!fileDetails.hasError()) {
            blobInfo.setBlob(fileDetails.getContent());
        }
        return fileDetails;
    }
    
    public I_FileAccessor getFileStorageManager(String blobType) {
        // Lookup and creation run under one lock, so concurrent callers for the same type share a
        // single accessor.
        synchronized(storageManagerMap) {
            I_FileAccessor fileStorage = storageManagerMap.get(blobType);
            if (fileStorage == null) {
                fileStorage = createStorageManager(blobType);
                if (fileStorage != null) {
                    storageManagerMap.put(blobType, fileStorage);
                }
            }
            return fileStorage;
        }
    }
    
    /**
     * Returns the file handle if it is already in cache. 
     */
    public File getFileHandle(String guid, String blobType) {
        // A null or empty guid returns null before any storage manager is created.
        if (guid == null || guid.length() == 0) {
            return null;
        }
        I_FileAccessor fileManager = getFileStorageManager(blobType);
        if (fileManager == null) {
            log.warn("No FileStorageManagerAndroid found for blobType=" + blobType);
            return null;
        }
        return fileManager.getReadableFile(guid, FileNameMatchEnum.EXACT);
    }
    
    
    /**
     * If true the callback is held strongly until delivery,
     * else a weak reference is created for the callback (lower RAM needed).
     */
    public boolean isGuaranteeDeliveryOnce() {
        return guaranteeDeliveryOnce;
    }
    /**
     * If true the callback is held strongly until delivery,
     * else a weak reference is created for the callback (lower RAM needed).
     */
    public void setGuaranteeDeliveryOnce(boolean guaranteeDeliveryOnce) {
        this.guaranteeDeliveryOnce = guaranteeDeliveryOnce;
    }
    
    
    /**
     * Remove/shutdown all active connections/subscribes
     * @param unsubscribe false: Calls clear() only, true: remove(identifier, true) for each and thus with unsubscribe.
     */
    public void clearActiveConnections(boolean unsubscribe) {
        // The keys are copied first because remove(key, true) changes the map during iteration.
        // The lock is reentrant, so the nested synchronized calls do not block.
        synchronized(activeConnections) {
            // With unsubscribe false, the handlers are dropped and no unsubscribe request is sent.
            if (!unsubscribe) {
                activeConnections.clear();
                return;
            }
            
            String[] keys = getActiveConnectionKeys();
            for (String key : keys) {
                remove(key, unsubscribe); 
            }
        }
    }

    /**
     * You get all currently active connections (but better use #getActiveConnections())
     * @return A copy only
     */
    public String[] getActiveConnectionKeys() {
        synchronized(activeConnections) {
            // Returns a snapshot taken under the lock, so callers can iterate without holding it.
            return activeConnections.keySet().toArray(new String[activeConnections.size()]);
        }
    }
    
    /**
     * You get all currently active connections.
     * @return A copy only
     */
    public BlobResponseHandler[] getActiveConnections() {
        synchronized(activeConnections) {
            return activeConnections.values().toArray(new BlobResponseHandler[activeConnections.size()]);
        }
    }
    
    /**
     * Remove a BlobReceiver from all responseHandlers, no unscribe is done. 
     */
    public void remove(I_BlobReceiver blobReceiver) {
        remove(blobReceiver, false);
    }
    
    /**
     * @param blobReceiver The callback
     * @param unscribe    true: Perform unscribe when a handler has no receivers left - for default false
     */
    public void remove(I_BlobReceiver blobReceiver, boolean unscribe) {
        // Handlers stay in activeConnections even when they have no receivers left. Only the
        // unsubscribe request is sent.
        synchronized(activeConnections) {
            Set<Entry<String,BlobResponseHandler>> set = activeConnections.entrySet();
            for (Entry<String,BlobResponseHandler> entry : set) {
                BlobResponseHandler bRespHandler = entry.getValue();
                CallbackWrapper cBack = bRespHandler.remove(blobReceiver);
                // Unsubscribes only if this receiver was registered with the handler and its
                // removal left the handler empty.
                if (unscribe && cBack != null && bRespHandler.countBlobReceiver() == 0) {
                    unSubscribe(bRespHandler.getSchemeParser());
                }
            }
        }
    }

    
    /**
     * Unschedule a callback, unsubscribes when no receivers are left.
     * @param guidOrUrl   The GUID if it has normal MIME type or the URL if it is an animated GIF with PNG MIME type
     * @param blobReceiver The callback
     * @return The removed CallbackWrapper or null
     */
    public CallbackWrapper remove(String guidOrUrl, I_BlobReceiver blobReceiver) {
        synchronized(activeConnections) {
            BlobResponseHandler bRespHandler = activeConnections.get(guidOrUrl);
            if (bRespHandler == null) {
                return null;
            }
            CallbackWrapper cback = bRespHandler.remove(blobReceiver);
            // Removal happens whenever the count is zero, including when blobReceiver was not
            // registered with this handler.
            if (bRespHandler.countBlobReceiver() == 0) {
                log.info("No callback receivers left, doing unSubscribe on " + bRespHandler.toString());
                remove(guidOrUrl, true);
            }
            return cback;
        }
    }
    
    /**
     * @param identifier  The GUID if it has normal MIME type or the URL if it is an GIF with PNG MIME type
     * @param unscribe    true: Perform unscribe if the handler is subscribed - for default false
     * @return The found but removed BobResponseHandler or null
     */
    public BlobResponseHandler remove(String identifier, boolean unscribe) {
        synchronized(activeConnections) {
            BlobResponseHandler bRespHandler = activeConnections.remove(identifier);
            // Only parsers flagged as subscriptions get an unsubscribe request.
            if (unscribe && bRespHandler != null && bRespHandler.getSchemeParser() != null && bRespHandler.getSchemeParser().isSubscribe()) {
                unSubscribe(bRespHandler.getSchemeParser());
            }
            return bRespHandler;
        }
    }
    
    /**
     * Sends the unsubscribe request derived from the given parser. 
     * @param parser The parser of e.g. "xmlsocket://localhost?action=subscribe&minUpdateInterval=-3&pushFilesDirectly=true&requestUpdates=false&isSubscribe=true ..."
     */
    public void unSubscribe(SchemeParser parser) {
        if (parser != null) {
            SchemeParser outcue = parser.toUnSubscribeSchemeParser();
            // A null result means this parser has no unsubscribe form, and nothing is sent.
            if (outcue != null) {
                log.info("unSubscribing " + outcue.toString());
                // Failures are logged, not thrown, so callers looping over handlers go on with the
                // rest.
                try {
                    getUrlSchemaInvoker().invokeSchema(outcue);
                }
                catch (Throwable t) {
                    log.warn("unSubscribing " + outcue.toString() + " failed: " + t.toString());
                    return;
                }
            }
        }
    }
   
    /**
     * Load blob from its data, url or guid and inform blobReceiver. 
     *
     * @param blobInfo The remote blobInfo BlobInfo.getUrl() or BlobInfo.getGuid() to handle
     * @param asyncIOListener If not null you will be asked via onIOActive(true) before remote IO is started
     * @param blobReceiver The callback
     * @param threadAffinity true: main thread for UI operations
     * @param writeToCache true: included blob data is written to the file storage, false: delivered without a file
     * @return blobReceiver
     */
    public I_BlobReceiver loadBlobFromCacheOrServer(BlobInfo blobInfo, IAsyncIONeededListener asyncIOListener,
            I_BlobReceiver blobReceiver, boolean threadAffinity, boolean writeToCache) {
        try {
            if (blobInfo == null)
                throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing BlobInfo");
            
            // Inline data takes precedence over url and guid. With writeToCache false or no
            // storage for the type, the receiver gets FileDetails without a file.
            if (blobInfo.hasData()) {
                I_FileAccessor fileManager = getFileStorageManager(blobInfo.getType());
                FileDetails fileDetails = (writeToCache && fileManager != null)
                    ? fileManager.writeFile(blobInfo.getGuid(), blobInfo.getBlob())
                    : new FileDetails((File)null, blobInfo.getBlob());
                callbackWithSelectedThread(threadAffinity, fileDetails, blobReceiver);
                return blobReceiver;
            }
            
            if (blobInfo.hasUrl() || blobInfo.hasGuid()) {
                loadBlobFromCacheOrServerRemote(blobInfo, asyncIOListener, blobReceiver, threadAffinity);
                return blobReceiver;
            }
            
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Invalid BlobInfo " + blobInfo.toJsonStr());
        }
        catch(FennetroRtException e) {
            // Rethrown unchanged, so the argument error codes are not rewrapped as
            // INTERNAL_ILLEGALSTATE.
            throw e;
        }
        catch(Throwable e) {
            e.printStackTrace();
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Can't handel BlobInfo " + blobInfo.toJsonStr(), e);
        }
    }
    
    /**
     * Checks if loadBlobFromCacheOrServer() would deliver data.
     * @param blobInfo The remote blobInfo BlobInfo.getUrl() or BlobInfo.getGuid() to handle.
     * @return true If loadBlobFromCacheOrServer() would deliver data immediately.
     */
    public boolean hasBlobDataAvailable(BlobInfo blobInfo) {
        // Must derive the identifier and file name exactly as loadBlobFromCacheOrServerRemote
        // does; otherwise both disagree about cache hits. Inline data counts only if a guid or url
        // is also present.
        if (!(blobInfo.hasGuid() || blobInfo.hasUrl()))
            return false;
        if (blobInfo.hasData()) {
            return true;
        }

        // Without a MIME type, JPEG is assumed. It only matters for the document file extension.
        String mimeType = blobInfo.getMimeType(MimeTypeEnum.JPG.getMimeType());
        String type = blobInfo.getType();
        final String url = replaceVariablesInUrl(blobInfo.hasUrl() ? blobInfo.getUrl() : getRestBlobCallUrl(blobInfo.getGuid(), mimeType));
        if (url == null) // logged in replaceVariablesInUrl()
            return false;
        SchemeParser parser = new SchemeParser(relativeToAbsoluteUrl(url));
        // Side effect: even this check stores the parser on blobInfo.
        blobInfo.setUserObject(parser); // to avoid double resolve
        final String identifier = parser.getIdentifier(blobInfo.getGuid());
        String fileName = appendExtension(identifier, blobInfo, mimeType);

        // Look up the blob in the cache
        I_FileAccessor fileManager = getFileStorageManager(type);
        FileDetails fileDetails = (fileManager != null) ? 
                        fileManager.readFile(fileName, FileNameMatchEnum.EXACT) 
                        : null;
        boolean fileInCached = (fileDetails != null && fileDetails.isOk());
        return fileInCached;
    }
    
    /**
     * Delivers the file details to the callback in the thread selected by threadAffinity.
     * @param threadAffinity true: main thread, false: a non UI thread
     * @param fd The details to deliver
     * @param blobReceiver The callback, nothing is done if null
     */
    public void callbackWithSelectedThread(final boolean threadAffinity, final FileDetails fd, 
            final I_BlobReceiver blobReceiver) {
        // Exceptions thrown by the receiver are printed and never reach the caller.
        if (blobReceiver == null)
            return;
        try {
            boolean isUiThread = isUiThread();
            // Starts a new thread for every such callback.
            if (isUiThread && !threadAffinity) { // run in I/O thread
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            blobReceiver.onBlobFromCacheOrServer(fd);
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (!isUiThread && threadAffinity) { // run in main thread
                runInMainThread(new Runnable() {
                    public void run() {
                        try {
                            blobReceiver.onBlobFromCacheOrServer(fd);
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else {
                // Already on the requested kind of thread, so delivery is synchronous in the
                // caller.
                try {
                    blobReceiver.onBlobFromCacheOrServer(fd);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Throwable e) {
            // Catches failures of isUiThread, of starting the thread, or of runInMainThread.
            log.warn("Failed file from cache:" +  fd.toString() + "): " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Trigger again all URL requests which are not fire-once
     * @param unsubscribe true: unsubscribe is called before requesting again
     */
    public void reTriggerSchemeParser(boolean unsubscribe) {
        // Works on a snapshot, so handlers may be added or removed while requests are sent again.
        BlobResponseHandler[] handlers = getActiveConnections();
        for (BlobResponseHandler handler : handlers) {
            try {
                SchemeParser parser = handler.getSchemeParser();
                if (getUrlSchemaInvoker().isFireOnce(parser))
                    continue;
                // Credentials are set again on every retrigger, so a changed login takes effect.
                parser.setUserPassword(getLoginName(), getPassword());
                if (unsubscribe)
                    unSubscribe(parser);
                getUrlSchemaInvoker().requestSchema(parser, handler);
            }
            catch (Throwable e) {
                // A failure for one handler does not stop the others.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Resolves ${...} variables in the URL with the account data.
     * @param url the URL containing ${var.switch1.var2} variables
     * @return The resolved URL or null if variables remain unresolved
     */
    public String replaceVariablesInUrl(String url) {
        // url must not be null. Without an AccountTO, any "${" stays in the URL and null is
        // returned.
        AccountTO accountTO = getAccountTO();
        if (url.contains("${") && accountTO != null) {
            FennetroResolverSimple accountTOResolver = new FennetroResolverSimple();
            accountTOResolver.setAccountPoi(accountTO);

            final PoiReplaceOptions options = new PoiReplaceOptions();
            options.setNumericSortingCheck(false);
            // Unresolved variables stay in the text instead of throwing; the check below turns
            // them into null.
            options.setThrowException(false);
            options.setAllowRecursive(true);
            final PoiReplaceVariable2 replacer = new PoiReplaceVariable2((I_FennetroResolver) accountTOResolver, (PoiConfig) null, options);
            url = replacer.replace(url);
        }

        if (url.contains("${")) {
            log.info("Unable to resolve URL ReplaceVariable for URL: "+url);
            return null;
        }
        return url;
    }
    
    /**
     * Load blob from url (or default URL created by calling getRestBlobCallUrl()) and inform blobReceiver. 
     * A cached blob is delivered immediately; updatable resources are requested again with the cached checksum.
     *
     * @param blobInfo The remote blobInfo BlobInfo.getUrl() or BlobInfo.getGuid() to handle
     * @param blobListener If not null it is asked via onIOActive(true) before a request is started
     * @param blobReceiver The callback
     * @param threadAffinity true: main thread for UI operations
     * @return true if the blob was found in cache and no new request was started
     */
    public boolean loadBlobFromCacheOrServerRemote(BlobInfo blobInfo, IAsyncIONeededListener blobListener,
            I_BlobReceiver blobReceiver, boolean threadAffinity) {
        // The identifier keys activeConnections, so several receivers of the same blob share one
        // handler and one request.
        if (!(blobInfo.hasGuid() || blobInfo.hasUrl()))
            return false;

        String mimeType = blobInfo.getMimeType(MimeTypeEnum.JPG.getMimeType());
        String type = blobInfo.getType();
        final String url = replaceVariablesInUrl(blobInfo.hasUrl() ? blobInfo.getUrl() : getRestBlobCallUrl(blobInfo.getGuid(), mimeType));
        if (url == null) // logged in replaceVariablesInUrl()
            return false;
        SchemeParser parser = new SchemeParser(relativeToAbsoluteUrl(url));
        blobInfo.setUserObject(parser); // to avoid double resolve
        final String identifier = parser.getIdentifier(blobInfo.getGuid());
        String fileName = appendExtension(identifier, blobInfo, mimeType);

        // If blob already in cache give it back without scheduling ...
        I_FileAccessor fileManager = getFileStorageManager(type);
        FileDetails fileDetails = (fileManager != null) ? 
                        fileManager.readFile(fileName, FileNameMatchEnum.EXACT) 
                        : null;
        boolean fileInCached = (fileDetails != null && fileDetails.isOk());
        // A cached copy is delivered first. For updatable resources, a request is still started
        // below, carrying the checksum of the cached copy.
        if (fileInCached) {
            fileDetails.setFromCache();
            callbackWithSelectedThread(threadAffinity, fileDetails, blobReceiver);
            if (!parser.isUpdatableResource())
                return fileInCached; // Push immediately back from cache, no update request
            parser.setContentPlain(fileDetails.getContentStr());
            String blobMd5 = fileDetails.getMd5Sum();
            parser.setContentChecksum(blobMd5); // Inform servlet that we already have it (till it changes)
        }
        else {
            // Tell servlet to give it back to us under all circumstances
            parser.setContentChecksum("notInCache");
        }

        // Don't deliver this caches blob from Cache API, control here instead
        parser.getAttributes().put("_filter_DropIfNotDeliverableUniqueOnly", "_");
        
        boolean isAsyncInProgress = false;
        BlobResponseHandler blobHandler;
        // Get-or-create runs under the lock, so concurrent loads of one identifier share a handler
        // and only the first starts I/O.
        synchronized(activeConnections) {
            blobHandler = activeConnections.get(identifier);
            if (blobHandler == null) {
                blobHandler = new BlobResponseHandler(fileName, fileManager, this, blobListener, identifier, parser);
                activeConnections.put(identifier, blobHandler);
            }
            else {
                isAsyncInProgress = true;
            }
        }

        CallbackWrapper callbackWrapper = new CallbackWrapper(blobReceiver, threadAffinity);
        // Without guaranteed delivery, the receiver is held weakly and may be collected before
        // delivery.
        if (!isGuaranteeDeliveryOnce())
            callbackWrapper.decayToWeakReference();
        // The receiver is added before any request is started, so the handler already knows it
        // when the request runs.
        blobHandler.addBlobReceiver(callbackWrapper);
        // A new handler, or one whose connection errored, starts a request. Otherwise the receiver
        // just joins the running one.
        if  (!isAsyncInProgress || blobHandler.isConnectionErrored()) {
            blobHandler.onConnectionRetry();
    
            // Trigger new async I/O
            boolean isIOAllowed = (blobListener == null || blobListener.onIOActive(true));
            // The handler and this wrapper stay registered. This receiver gets an error
            // FileDetails with an empty guid and blobInfo as user object.
            if (!isIOAllowed) { // We are done ...
                FileDetails fd = new FileDetails("", "Async IO not allowed by callback");
                fd.setUserObject(blobInfo);
                callbackWithSelectedThread(threadAffinity, fd, blobReceiver);
                return false;
            }
    
            try {
                // Credentials are set for the zenvivex scheme and for the default REST URL built
                // from the guid. Explicit URLs of other schemes get none.
                if (parser.getSchemeLowerCase().equals("zenvivex") || !blobInfo.hasUrl()) {
                    parser.setUserPassword(getLoginName(), getPassword());
                } 
                getUrlSchemaInvoker().requestSchema(parser, blobHandler);
            }
            catch (Throwable e) {
                e.printStackTrace();
                remove(identifier, false);
                FileDetails fd = new FileDetails("", "Request failed: " + e.toString());
                fd.setUserObject(blobInfo);
                callbackWithSelectedThread(threadAffinity, fd, blobReceiver);
            }
            return false;
        }
        // When joining a running request, the result only reports whether a cached copy was
        // delivered.
        return fileInCached;
    }
    
    /**
     * Append the file extension for document blobs which have none yet
     * @param fileName
     * @param blobInfo
     * @param mimeType
     * @return The file name, with extension for documents
     */
    private String appendExtension(String fileName, BlobInfo blobInfo, String mimeType) {
        // Only DOCUMENT names without a dot get an extension. An extension from blobInfo wins over
        // the MIME lookup. Example: "abc" with extension "PDF" becomes "abc.pdf".
        String blobType = blobInfo.getType();
        String type = blobInfo.getExtension(null);
        if (!DOCUMENT.equals(blobType) || fileName.contains(".")) // e.g. for logos
            return fileName;

        //.pdf, .doc, .xml, .txt, .xls, .ppt, .zip, .gz, .m3u (streams)
        if (type == null) {
            MimeTypeEnum mte = MimeTypeEnum.lookup(mimeType, MimeTypeEnum.INVALID);
            if (mte != MimeTypeEnum.INVALID) {
                type = mte.getDotExtension();
            }
        }

        if (type != null) {
            if (!type.contains(".")) {
                type = "." + type;
            }
            type = type.toLowerCase();
            fileName = fileName + type;
        }
        return fileName;
    }

    /**
     * Construct default blob call URL
     * @param guid
     * @param mimeType
     * @return
     */
    public String getRestBlobCallUrl(String guid, String mimeType) {
        // mimeType is not used by this implementation.
        return relativeToAbsoluteUrl("io/rest/photo/" + guid);
    }

    
    /**
     * Constructs an absolute URL for a relative URL for GET.
     * @param url e.g. io/rest/photo/uploadFile
     * @return e.g. http://192.168.1.104:8080/io/rest/photo/uploadFile
     *                    or for a 9999 server http://localhost:9999/track/source/images/fennetro/walking_manPictoColorful.gif
     */
    public String relativeToAbsoluteUrl(String url) {
        // A URL containing "://" is returned unchanged. A relative URL needs a non-null account
        // server name.
        if (url == null)
            return null;
        if (url.contains("://")) {
            return url;
        }
        String accountServerName = getAccountServerName();
        boolean isLocalhost = ("localhost".equalsIgnoreCase(accountServerName));

        // Use the portal URL if one is configured
        if (!isLocalhost && !accountServerName.startsWith("192.")) {
            try {

                String portalUrlWithSlash = getOemPortalUrl();
                if (portalUrlWithSlash != null && portalUrlWithSlash.length() > 0) {
                    if (!portalUrlWithSlash.endsWith("/")) {
                        portalUrlWithSlash += "/";
                    }

                    // Example: "images/a.gif" becomes the portal URL followed by
                    // "runtime/images/a.gif".
                    if(url.startsWith("images/")) {
                        url = "runtime/" + url;
                    }
                    return portalUrlWithSlash + url;
                }
            } catch (Throwable e) {
                // An error while reading the portal URL falls back to the URL built from the
                // server name.
                e.printStackTrace();
            }

            // No portal URL variable loaded, construct it from the server name
            String domain = getAccountServerName();
            if (!domain.endsWith("/")) {
                domain += "/";
            }
            // https is used only for server names containing one of these substrings; all others
            // get http.
            boolean isNetwakeDedicated = (domain.contains("netwake") || domain.contains("rz-kiru"));
            String protocol = isNetwakeDedicated ? "https://" : "http://";
            return protocol + domain + url;
        }
        if (url.startsWith("io/rest"))
            return "http://" + accountServerName + ":8080/" + url;
        return "http://" + accountServerName + ":9999/track/source/" + url;
    }
    
    @Override
    public String toString() {
        return "storageManagerMap.size=" + storageManagerMap.size() +
            ",activeConnections.size=" + activeConnections.size();
    }
}
