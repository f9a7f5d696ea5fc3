/*
 * Downloads map tiles over HTTP, decodes them into drawables and also stores each fetched tile in
 * an offline cache archive for the current layer. The downloader hands out TileLoader instances
 * whose loadTile runs several guards, then performDownload, and on success writes the bytes to the
 * cache archive before decoding them. One transparent drawable and one URL backoff table are
 * shared by all loaders of a downloader. tileLoaded treats that transparent drawable specially: it
 * is never passed to the request callback.
 */
package net.fennetro.android.openstreetmap;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import net.fennetro.android.offlinetiles.TileCacheManager;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.UrlBackoff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoSslCheckMapTileDownloader extends MapTileDownloader {

	private static final Logger logger = LoggerFactory.getLogger(NoSslCheckMapTileDownloader.class);
	/**
	 * One shared instance, so tileLoaded can tell "nothing to draw" results apart by reference
	 * identity rather than by content.
	 */
	private final Drawable transparentTile = new ColorDrawable(Color.TRANSPARENT);
	/**
	 * Remembers URLs that recently failed, so loadTile can skip them for a while instead of
	 * retrying on every request.
	 */
	private final UrlBackoff urlBackoff = new UrlBackoff();
	private final INetworkAvailablityCheck mNetworkAvailablityCheck;
	/**
	 * Supplies the layer info and variant key that select the cache archive each downloaded tile
	 * is written to.
	 */
	private final GisLayerInfoState layerInfoState;

	public NoSslCheckMapTileDownloader(ITileSource source, final INetworkAvailablityCheck aNetworkAvailablityCheck, GisLayerInfoState _layerInfoState) {
		super(source, null, aNetworkAvailablityCheck);
		// Kept in this class as well because loadTile checks it directly before each download.
		this.mNetworkAvailablityCheck = aNetworkAvailablityCheck;
		this.layerInfoState = _layerInfoState;
	}

	@Override
	public MapTileDownloader.TileLoader getTileLoader() {
		return new TileLoader();
	}

	protected class TileLoader extends MapTileDownloader.TileLoader {

		/**
		 * Returns the response body as bytes for an HTTP 200 reply, or null on any other status or
		 * on an IOException; failures are only logged, never thrown.
		 */
		public byte[] performDownload(final String aUrlString) {
			InputStream in = null;
			OutputStream out = null;
			HttpURLConnection urlConnection = null;
			try {
				final URL url = new URL(aUrlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setUseCaches(true);
				urlConnection.setRequestProperty(Configuration.getInstance().getUserAgentHttpHeader(), Configuration.getInstance()
						.getUserAgentValue());
				final String userInfo = url.getUserInfo();
				// Credentials embedded in the URL become a Basic Authorization header; for example
				// userInfo "user:p%40ss" is URL-decoded to "user:p@ss" and then Base64-encoded
				// without line breaks.
				if (userInfo != null && !userInfo.isEmpty()) {
					final String decoded = URLDecoder.decode(userInfo);
					final String basicAuth = "Basic " + new String(Base64.encode(decoded.getBytes(), Base64.NO_WRAP));
					urlConnection.setRequestProperty("Authorization", basicAuth);
				}
				urlConnection.connect();

				// Any status other than 200, including redirects or 204, counts as a failed
				// download and yields null.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					logger.warn("Problem downloading MapTile: " + aUrlString + " HTTP response: " + urlConnection.getResponseMessage());
					return null;
				}

				in = urlConnection.getInputStream();
				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
				StreamUtils.copy(in, out);
				out.flush();
				return dataStream.toByteArray();
			} catch (final FileNotFoundException e) {
				logger.warn("Tile not found: " + aUrlString + " : " + e);
			} catch (final UnknownHostException e) {
				logger.warn("UnknownHostException downloading MapTile: " + aUrlString + " : " + e);
			} catch (final IOException e) {
				logger.warn("IOException downloading MapTile: " + aUrlString + " : " + e);
			} finally {
				if (in != null) {
					StreamUtils.closeStream(in);
				}
				if (out != null) {
					StreamUtils.closeStream(out);
				}
				if (urlConnection != null) {
					// make sure the connection is fully closed
					if (in == null && out == null) {
						try {
							urlConnection.getInputStream().close();
						} catch (Throwable ignore) {
						}
						try {
							urlConnection.getOutputStream().close();
						} catch (Throwable ignore) {
						}
						try {
							urlConnection.disconnect();
						} catch (Throwable ignore) {
							ignore.printStackTrace();
						}
					}
				}
			}
			// Reached only after one of the caught exceptions.
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see org.osmdroid.tileprovider.modules.MapTileDownloader.TileLoader#loadTile(long)
		 */
		@Override
		public Drawable loadTile(final long pMapTileIndex) throws CantContinueException {
			// The cast assumes an online tile source; a ClassCastException here is not inside the
			// try block, so it reaches the caller.
			final OnlineTileSourceBase tileSource = (OnlineTileSourceBase) getTileSource();
			int tileZoom = MapTileIndex.getZoom(pMapTileIndex);
			int tileX = MapTileIndex.getX(pMapTileIndex);
			int tileY = MapTileIndex.getY(pMapTileIndex);
			// A missing source gives the transparent tile, whereas a zoom above the maximum gives
			// null, which lets other providers try.
			if (tileSource == null) {
				return transparentTile;
			}
			if (tileZoom > tileSource.getMaximumZoomLevel()) {
				return null;
			}
			try {
				// skip downloading while the network is unavailable
				if (mNetworkAvailablityCheck != null && !mNetworkAvailablityCheck.getNetworkAvailable()) {
					if (Configuration.getInstance().isDebugMode()) {
						logger.debug("Skipping " + getName() + " due to NetworkAvailabliltyCheck.");
					}
					return null;
				}

				final String tileURLString = tileSource.getTileURLString(pMapTileIndex);

				if (Configuration.getInstance().isDebugMode()) {
					logger.debug("Downloading Maptile from url: " + tileURLString);
				}

				// An empty URL means the source has no tile here, so the transparent tile is
				// returned instead of a failed download.
				if (TextUtils.isEmpty(tileURLString)) {
					return transparentTile;
				}

				if (urlBackoff.shouldWait(tileURLString)) {
					return null;
				}

				// A null result moves the URL further into backoff; a success clears it, so the
				// next failure starts backoff afresh.
				byte[] result = this.performDownload(tileURLString);
				if (result == null) {
					urlBackoff.next(tileURLString);
					return null;
				} else {
					urlBackoff.remove(tileURLString);
				}
				final ByteArrayInputStream byteStream = new ByteArrayInputStream(result);

				TileCacheManager tileCacheManager = TileCacheManager.getInstance();
				// The raw bytes are cached before decoding, so a tile that later fails to decode
				// is still written to the archive; any error from the cache write is caught below
				// and turns the result into null.
				tileCacheManager.getOrCreateCacheArchive(layerInfoState.getGisLayerInfo(), layerInfoState.getVariantKey()).insertTile(tileZoom, tileX, tileY, result);

				return tileSource.getDrawable(byteStream);
			} catch (final BitmapTileSourceBase.LowMemoryException e) {
				logger.warn("LowMemoryException downloading MapTile: " + pMapTileIndex + " : " + e);
			} catch (final Throwable e) {
				logger.error("Error downloading MapTile: " + pMapTileIndex, e);
			}
			return null;
		}

		@Override
		protected void tileLoaded(final MapTileRequestState pState, final Drawable pDrawable) {
			// The transparent tile is neither removed from the queues nor reported to the
			// callback; every other drawable completes the request.
			if (pDrawable != transparentTile) {
				removeTileFromQueues(pState.getMapTile());
				pState.getCallback().mapTileRequestCompleted(pState, pDrawable);
			}
		}

	}

}
