/*
 * Keeps a registry of blob receivers keyed by source identifier on top of a BlobCacheManagerBase,
 * which does the actual loading from cache or server. loadBlobFromCacheOrServerRegister starts a
 * load. When the BlobInfo then carries a SchemeParser as its user object, the returned receiver is
 * filed under that parser's identifier. removeBlobReceiver later takes it out of the registry and
 * also evicts it from the cache manager's memory cache. A single optional callback, set through
 * setBlobReceiverCb, is invoked by callBlobReceiverCb, and the registry map is guarded by
 * synchronizing on the map itself.
 */
package net.fennetro.schema;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemeSubscribeManager
{
    private static transient Logger _log = LoggerFactory.getLogger( SchemeSubscribeManager.class );

    protected I_BlobReceiver blobReceiverCb;              // use callback
    /**
     * Receivers registered per source identifier; every access locks on this map, and a later put
     * with the same identifier replaces the earlier receiver.
     */
    private Map<String,I_BlobReceiver> listItemBlobReceivers = new HashMap<String,I_BlobReceiver>();

    protected BlobCacheManagerBase blobCacheManager;

    /**
     * default channel construction
     */
    public SchemeSubscribeManager( BlobCacheManagerBase blobCacheManager )
    {
        // Fails fast here because loading, eviction and toString all delegate to this manager.
        if (blobCacheManager==null) throw new FennetroRtException( ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing BlobCacheManagerBase");
        this.blobCacheManager = blobCacheManager;

        _log.info( "Created" );
    }

    public BlobCacheManagerBase getBlobCacheManager()
    {
        return blobCacheManager;
    }

    public SchemeParser loadBlobFromCacheOrServerRegister( BlobInfo blobInfo, Object cbAsyncIoNeededListener, I_BlobReceiver cb, boolean alwaysTriggerCallback )
    {
        // The listener arrives untyped and is cast here, so an object of another type fails with
        // ClassCastException; refresh is always false on this path.
        I_BlobReceiver blobReceiver = blobCacheManager.loadBlobFromCacheOrServer( blobInfo, (BlobCacheManagerBase.IAsyncIONeededListener) cbAsyncIoNeededListener, cb, alwaysTriggerCallback, false/*refresh*/ );
        // The parser is read only after the load call returns; when the BlobInfo carries none,
        // nothing is registered and null is returned, although the load was still started.
        SchemeParser schemeParser = (SchemeParser) blobInfo.getUserObject();
        if (schemeParser != null)
        {
           String sourceId = schemeParser.getIdentifier( blobInfo.getGuid() );
           putBlobReceiver( sourceId, blobReceiver );
        }
        return schemeParser;
    }

    /**
     * start loading of Blob from slow cache or request from server
     */
    public I_BlobReceiver loadBlobFromCacheOrServer( BlobInfo blobInfo, Object cbAsyncIoNeededListener, I_BlobReceiver cb, boolean alwaysTriggerCallback, boolean refresh )
    {
        return blobCacheManager.loadBlobFromCacheOrServer( blobInfo, (BlobCacheManagerBase.IAsyncIONeededListener) cbAsyncIoNeededListener, cb, alwaysTriggerCallback, refresh );
    }

    /**
     *  this implementation only supports one global callback for all blob user receivers.
     */
    public void callBlobReceiverCb( SchemeParser aposAvailabilityChannels, FileDetails fileDetails, PoiAttribConfig poiAttribConfig )
    {
        // Reading the field once into a local keeps the null check and the call on the same
        // receiver even if setBlobReceiverCb runs at the same time.
        I_BlobReceiver blobReceiverCb = this.blobReceiverCb;
        if (blobReceiverCb != null)                                                                                                     // the same receiver across all users
        {
            // The config reaches the receiver as the user object of fileDetails; when no callback
            // is set, fileDetails is left unchanged.
            fileDetails.setUserObject( poiAttribConfig );
            blobReceiverCb.onBlobFromCacheOrServer( fileDetails );
        }
    }

    public void putBlobReceiver( String sourceId, I_BlobReceiver blobReceiver )
    {
        // Null keys or receivers are ignored rather than stored.
        if (sourceId==null || blobReceiver==null) return;
        synchronized( listItemBlobReceivers )
        {
           listItemBlobReceivers.put( sourceId, blobReceiver );
        }
    }


    private I_BlobReceiver removeBlobReceiver( String sourceId )
    {
        synchronized( listItemBlobReceivers )
        {
            return listItemBlobReceivers.remove( sourceId );
        }
    }

    /**
     * remove i_BlobReceiver <b>and</b> evict it from memory cache                                                     <br>
     */
    public I_BlobReceiver removeBlobReceiver( String sourceId, BlobInfo blobInfo )
    {
        // Returns null without touching the cache when no receiver was registered under sourceId.
        I_BlobReceiver i_blobReceiver = removeBlobReceiver( sourceId );
        if (i_blobReceiver==null) return null;

        if (blobInfo!=null && blobInfo.hasUrl())
        {
            // The cache key is rebuilt from the blob's URL after variable substitution and
            // conversion to an absolute URL, so eviction uses that identifier rather than the
            // sourceId passed in; if substitution yields null, the receiver leaves the registry
            // but stays in the cache.
            String url = blobCacheManager.replaceVariablesInUrl( blobInfo.getUrl() );
            if (url != null)
            {
                url = blobCacheManager.relativeToAbsoluteUrl( url );

                SchemeParser schemeParser = new SchemeParser( url );
                sourceId = schemeParser.getIdentifier( blobInfo.getGuid() );
                blobCacheManager.remove( sourceId, i_blobReceiver );                                                        // remove receiver from memory cache
            }
        }

        return i_blobReceiver;
    }

    public I_BlobReceiver[] getBlobReceivers()
    {
        synchronized(listItemBlobReceivers)
        {
            // Returns a snapshot array taken under the lock, so callers can iterate it while the
            // map changes.
            return listItemBlobReceivers.values().toArray( new I_BlobReceiver[listItemBlobReceivers.size()] );
        }
    }

    //********************************************************************************************************* getter / setter ****//
    public I_BlobReceiver getBlobReceiverCb()
    {
        return blobReceiverCb;
    }

    public void setBlobReceiverCb( I_BlobReceiver blobReceiverCb )
    {
        this.blobReceiverCb = blobReceiverCb;
    }

    @Override
    public String toString()
    {
        return blobCacheManager.toString();
    }
}
