/*
 * Keeps downloaded files in the app cache directory under names built from a queue id and a key,
 * and downloads new ones on a background thread. putFileFromUrl resolves the target file, fetches
 * the URL with a basic-auth POST and reports the outcome through ITransmissionStatus; hasFile and
 * getFile look the same names up again later. One shared instance is created lazily under a class
 * lock and keeps the first Context it was given.
 */
package net.fennetro.android.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.fennetro.android.util.FennetroException;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCacheManager {

    private static final Logger log = LoggerFactory.getLogger(FileCacheManager.class.getName());

	private static FileCacheManager mFileManager = null;	
	/**
	 * Set by the first getInstance call only; contexts passed in later calls are ignored.
	 */
	private final Context mContext;

    public static FileCacheManager getInstance(Context context){
        // Locking on the class makes creation happen once even when several threads ask at the
        // same time.
        synchronized (FileCacheManager.class){
            if (mFileManager == null){
                mFileManager = new FileCacheManager(context);
            }
            return mFileManager;
        }
    }
	
	private FileCacheManager(Context context){
    	mContext = context;
    }

	/**
	 * Looks up by fileDownloadUrl while putFileFromUrl names the file by keyOrUrl, so a hit needs
	 * the same string passed in both places.
	 */
	public boolean hasFile(String queueId, String fileDownloadUrl){
		File file = findFile(queueId, fileDownloadUrl, false);
		if (file.exists()){
			return true;
		}
		return false;
	}

    public File getFile(String queueId, String fileDownloadUrl) {
        File file = findFile(queueId, fileDownloadUrl, false);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    public interface ITransmissionStatus{
        /**
         * Called on the download thread, not the caller's; localFile is null on any failure, and
         * statusCode is -1 when an exception stopped the request.
         */
        void onTransmissionFinished(String queueId, final String keyOrUrl, final String fileDownloadUrl,int statusCode, File localFile);
    }

    public void putFileFromUrl(final String queueId, final String keyOrUrl, final String fileDownloadUrl, final ITransmissionStatus statusInterface,final String loginName,final String password){
        // The target file is resolved on the caller's thread before the download starts, and each
        // call starts its own thread.
        final File fFile = findFile(queueId, keyOrUrl, true);

        Thread downloadThread = new Thread(){
            @Override
            public void run() {
                try {
                    RestHttpRequestData proxyRequest = new RestHttpRequestData(fileDownloadUrl,15000L);
                    proxyRequest.setSchema("POST");
                    proxyRequest.setAuthScheme("basic");
                    proxyRequest.setLoginName(loginName);
                    proxyRequest.setPassword(password);
                    proxyRequest.setUseSSL(false);
                    proxyRequest.setSslPort(443);

                    RestHttpResponseData resp = RestClientFactory.getRestClient().invokeServer(proxyRequest);
					if (resp.isOk()){

                        // A successful reply under 600 bytes that contains
                        // fennetro.service.exception is taken as a server-side error body, so
                        // nothing is written and the callback gets a null file; longer replies are
                        // never scanned for it.
                        if (resp.getResponse().length < 600 && resp.getResponseStr().contains("fennetro.service.exception")) {
                            log.warn("Downloading requested File "+fileDownloadUrl+" failed: "+resp.getResponseStr());
                            statusInterface.onTransmissionFinished(queueId, keyOrUrl, fileDownloadUrl,resp.getStatusCode(), null);
                        }
						else {
                            // Overwrites any existing cache file with the whole response body
                            // before the callback receives the file.
                            OutputStream outputStream = new FileOutputStream(fFile);
                            outputStream.write(resp.getResponse());
                            outputStream.close();
                            statusInterface.onTransmissionFinished(queueId, keyOrUrl, fileDownloadUrl, resp.getStatusCode(), fFile);
                        }
                    } else {
                        log.warn("Downloading requested File "+fileDownloadUrl+" failed with statusCode="+resp.getStatusCode());
                        statusInterface.onTransmissionFinished(queueId, keyOrUrl, fileDownloadUrl,resp.getStatusCode(), null);

                    }
                } catch (FennetroException e) {
                    // Library exceptions are logged as warnings and any other throwable as an
                    // error; both report status -1 with no file.
                    log.warn("Downloading requested File "+fileDownloadUrl+" failed with exception "+e.toString());
                    statusInterface.onTransmissionFinished(queueId, keyOrUrl, fileDownloadUrl,-1, null);

                } catch (Throwable t) {
                    log.error("Downloading requested File "+fileDownloadUrl+" failed with exception "+t.toString());
                    statusInterface.onTransmissionFinished(queueId, keyOrUrl, fileDownloadUrl,-1,null);

                }
            }
        };

        downloadThread.start();
	}

    public boolean putFile(String queueId, String keyOrUrl, FileOutputStream fileOutputStream){
        return true;
	}

	/**
	 * Every branch returns a File inside getCacheDir(), and the external cache directory is only
	 * checked for readability. A file is returned early only when it exists, is readable, is not
	 * writable and forCreate is false; with forCreate true the final path is always taken.
	 */
	private File findFile(String queueId, String keyOrUrl, boolean forCreate) {
        // Two locations are used for the caches
		String fileName = createFileName(queueId, keyOrUrl);
		final File fCacheInternal = mContext.getCacheDir();
		File fCacheExternal = mContext.getExternalCacheDir();
        File file;
		file = new File(fCacheInternal, fileName);
		if (file.exists() && file.canRead() && !forCreate && !file.canWrite()) {
			log.info("Found existing cache file " + fileName + " at " + file.getAbsolutePath());
			return file;
		}
		if (fCacheExternal != null && fCacheExternal.canRead()) {
			file = new File(fCacheInternal, fileName);
			if (file.canRead() && !forCreate && !file.canWrite()) {
                if (file.exists()) {
                    log.info("Found existing cache file " + fileName + " at " + file.getAbsolutePath());
                    return file;
                } else {
                    log.info("New cache file " + fileName + " at " + file.getAbsolutePath());
                    return file;
                }
			}
		}
		file = new File(fCacheInternal, fileName);
        log.info("New cache file " + fileName + " at " + file.getAbsolutePath());
		return file;
	}
	
	private String createFileName(String queueId, String keyOrUrl){
		// Slashes become underscores so a URL-like key stays a single file name; for example,
		// queue q1 and key img/a.jpg give q1_img_a.jpg, and all other characters pass through.
		return queueId+"_"+keyOrUrl.replace('/', '_');
	}
}
