/*
 * Android binding for the shared blob cache. It answers the base class's hooks for credentials,
 * server name, portal URL, account, threading and URL dispatch from app preferences and the
 * running application, and it creates one file storage per blob type. Blob loads start in
 * loadBlobFromCacheOrServer, which reads app-resource and local-file URIs directly and hands
 * everything else, including failed local reads, to the base class. One lazily created instance is
 * shared through instance(), and its context comes from the application object.
 */
package net.fennetro.android.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.filecache.FileStorageManagerAndroid;
import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.filecache.FileStorageManager;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.schema.SchemeDispatcher;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.xbservice.account.AccountTO;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reference implementation for Android
 */
@SuppressWarnings("ALL")
public class BlobCacheManagerAndroid extends BlobCacheManagerBase {

    protected static final Logger log = LoggerFactory.getLogger("BlobCacheManagerAndroid");
    private static BlobCacheManagerAndroid instance;

    /**
     * Taken from the application singleton when the instance is built, so the application must
     * exist before instance() is first called; createStorageManager refreshes it each time a
     * storage is made.
     */
    private Context context = FennetroApplication.instance().getApplicationContext();

    public static BlobCacheManagerAndroid instance() {
        if (instance==null)
            instance= new BlobCacheManagerAndroid();
        return instance;
    }



    /**
     * Adapts a plain ProgressBar to the listener overload: the bar is held weakly and shown while
     * I/O runs, and a null bar means no listener is passed at all.
     */
    public I_BlobReceiver loadBlobFromCacheOrServer(BlobInfo blobInfo, ProgressBar progressBarForSetVisibility, I_BlobReceiver receiver, boolean inUiThread, boolean allowSynchronous) {
        return loadBlobFromCacheOrServer(blobInfo,progressBarForSetVisibility!=null? new WeakProgressWrap(progressBarForSetVisibility) : null,receiver,inUiThread,allowSynchronous);
    }

    @Override
    public I_BlobReceiver loadBlobFromCacheOrServer(BlobInfo blobInfo, IAsyncIONeededListener listener , I_BlobReceiver receiver, boolean inUiThread, boolean allowSynchronous) {
        // The blob's own MIME type wins and JPG is only the fallback; the same value is used to
        // build the REST URL when the blob has no URL of its own.
        String mimeType = blobInfo.getMimeType(MimeTypeEnum.JPG.getMimeType());
        String uri;
        if (blobInfo.hasUrl()){
            uri = blobInfo.getUrl();
        } else {
            uri = getRestBlobCallUrl(blobInfo.getGuid(), mimeType);
        }
        Uri u =Uri.parse(uri);
        String scheme = u.getScheme();
        if ("android.resource".equals(scheme)){
            u =Uri.parse(uri.replace("//res/","//net.fennetro.android/"));
        }
        try {
            // Only resource and file URIs are read here. The whole stream is loaded into memory
            // and closed quietly even if reading fails, then wrapped in FileDetails with the URI
            // path as its file and delivered by callbackWithSelectedThread on the thread
            // inUiThread asks for; the listener is not told about I/O on this path.
            if ("android.resource".equals(scheme)|| "file".equals(scheme)){
                InputStream is = FennetroApplication.instance().getContentResolver().openInputStream(u);
                u.getPathSegments();
                byte[] bytes;
                try {
                    bytes = IOUtils.toByteArray(is);
                } finally {
                    IOUtils.closeQuietly(is);
                }
                callbackWithSelectedThread(inUiThread, new FileDetails(new File(u.getPath()), bytes),receiver);
                return receiver;
            }
        }catch ( Throwable t){
            // Any failure in the local read, such as an unresolvable resource, is only printed,
            // and the request falls through to the base class's cache-or-server path.
            t.printStackTrace();
        }
        return super.loadBlobFromCacheOrServer(blobInfo, listener,receiver, inUiThread, allowSynchronous);
    }

    
    
    @Override
    protected FileStorageManager createStorageManager(String type) {
        context = FennetroApplication.instance().getApplicationContext();
        // Every blob type except icon gets true as the third constructor argument; getCacheDirs
        // lists the type names this class asks storages for.
        return new FileStorageManagerAndroid(context, type, !"icon".equals(type));
    }

    @Override
    public String getLoginName() {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return FennetroApplication.instance().getLoginNameFull();
    }

    @Override
    public String getPassword() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Password and server name come from the default shared preferences keys config_password
        // and config_ip, with a built-in default when a key is unset.
        return sharedPrefs.getString("config_password", "somePassword");
    }

    @Override
    public String getAccountServerName() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPrefs.getString("config_ip", "portal.example");
    }

    @Override
    public String getOemPortalUrl() {
        // Casts the application context, so the application must be a FennetroApplication; the
        // portal URL comes from the OEM provider, not from preferences.
        FennetroApplication fennetroApplication = (FennetroApplication) context.getApplicationContext();
        return fennetroApplication.oemProvider.getDynamicOEMString("app_portal_url");
    }

    @Override
    public AccountTO getAccountTO() {
        return FennetroApplication.instance().service(true).getAccountTO();
    }

    @Override
    public void runInMainThread(Runnable run) {
        // Always posts, even when already on the main thread, so run executes later and never
        // inline.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(run);
    }

    @Override
    public boolean isUiThread() {
        // A thread without a looper has a null myLooper and therefore counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public I_SchemaInvoker getUrlSchemaInvoker() {
        // A new dispatcher is built on every call, and the array order puts the local service
        // ahead of the REST client.
        return new SchemeDispatcher(new I_SchemaInvoker[]{
                FennetroApplication.instance().service(true), // local services
                RestStandardCient.instance() // fallback to sending HTTP
        });
    }


    /**
     * Holds the bar weakly so a load still in flight does not keep a discarded view alive; once
     * the bar is collected, visibility updates are dropped.
     */
    private static class WeakProgressWrap implements IAsyncIONeededListener{
        private WeakReference<ProgressBar> progress;
        public WeakProgressWrap(ProgressBar progress) {
            this.progress = new WeakReference<ProgressBar>(progress);
        }


        @Override
        public boolean onIOActive(boolean needed) {
            ProgressBar progress = this.progress.get();
            if (progress!=null){
                // VISIBLE while I/O is needed and GONE, taking no layout space, when it ends; the
                // method returns true whether or not the bar still exists.
                progress.setVisibility(needed?View.VISIBLE:View.GONE);
            }
            return true;
        }
    }

















    // ----------------- Other ----------------------------------------------------------------------------------------------------
    public File[] getCacheDirs(){
        // Root directories of the nine per-type storages in a fixed order, each obtained through
        // getFileStorageManager with that type name.
        return new File[]{
                new File(getFileStorageManager("image").getAbsoluteRootPath()),
                new File(getFileStorageManager("audio").getAbsoluteRootPath()),
                new File(getFileStorageManager("signature").getAbsoluteRootPath()),
                new File(getFileStorageManager("icon").getAbsoluteRootPath()),
                new File(getFileStorageManager("vectorOverlay").getAbsoluteRootPath()),
                new File(getFileStorageManager("document").getAbsoluteRootPath()),
                new File(getFileStorageManager("gisstyle").getAbsoluteRootPath()),
                new File(getFileStorageManager("blob").getAbsoluteRootPath()),
                new File(getFileStorageManager("list").getAbsoluteRootPath()),
        };
    }


}
