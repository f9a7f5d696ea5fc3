/*
 * Downloads map vector tiles over HTTP, renders them with the layer's current style, and answers
 * taps by hit-testing the geometries of the tapped tile. The inner TileLoader runs one download
 * per tile index. It uses urlBackoff to skip URLs that recently failed and passes the response
 * stream to vectorTileRenderer, which produces a VectorTileDrawable. That drawable keeps the raw
 * tile bytes. The provider keeps its own reference to the memory cache. onSingleTapConfirmed reads
 * a cached tile from it, re-extracts that tile's geometries and shows a balloon for the first
 * enabled one hit. onStylesUpdated, run from the constructor and on style-change notifications,
 * picks the style for the layer. When the style changes, it clears the cache so tiles are rendered
 * again with it.
 */
package net.fennetro.android.openstreetmap.vectortile;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.geometry.styling.AgdVectorStyleDefinition;
import net.fennetro.android.googleoverlays.BalloonOverlayHtmlView;
import net.fennetro.android.openstreetmap.IClickableTileProvider;
import net.fennetro.android.openstreetmap.VectorTileDrawable;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.ui.shard.layer.VectorOverlaySelectionsManager;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoBalloon;
import net.fennetro.gisstyle.GisStyle;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.UrlBackoff;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tile downloader that renders vector tiles and shows a balloon for a tapped geometry.
 */
public class MapboxVectorTileProvider extends MapTileDownloader
        implements IClickableTileProvider, AgdVectorStyleDefinition.I_StylesUpdatedListener {
	
	/**
	 * Each loader reads provider state (tile source, network check, backoff, renderer), so changes
	 * to the provider are seen by every later download.
	 */
	protected class TileLoader extends MapTileDownloader.TileLoader {
		
        protected TileLoader() {
        }
        
        /**
         * Returns an open connection only for HTTP 200. Any other status, or a not-found,
         * unknown-host or I/O exception, gives null; exceptions are logged. The user-agent header
         * comes from the osmdroid configuration.
         */
        public HttpURLConnection performDownload(String url) {
        	try {
        		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        		urlConnection.setUseCaches(true);
    			// add the user agent
    			urlConnection.setRequestProperty(Configuration.getInstance().getUserAgentHttpHeader(),
    					 							 Configuration.getInstance().getUserAgentValue()); 
    			
    			urlConnection.connect();
        		int responseCode = urlConnection.getResponseCode();
        		if(responseCode != HttpURLConnection.HTTP_OK) {
        			return null;
        		}
        		return urlConnection;
        	} catch (FileNotFoundException fnfe) {
                logger.warn("Tile not found: " + url + " : " + fnfe);
            } catch (final UnknownHostException e) {
                logger.warn("UnknownHostException downloading MapTile: " + url + " : " + e);
            } catch (final IOException e) { 
                logger.warn("IOException downloading MapTile: " + url + " : " + e); 
            }        		
        	return null;
        }
        
        
        /**
         * Returns transparentTile when there is no source or no URL. It returns null when the zoom
         * is above the source maximum, the network is down, the URL is in backoff, or the download
         * or rendering fails. Otherwise it returns the rendered drawable. Only a missing stream or
         * a failed render calls urlBackoff.next; a success clears that URL's backoff entry.
         */
        @Override
        public Drawable loadTile(final long dataDefaultZoomLevelTileHash) throws CantContinueException {
        	
            final OnlineTileSourceBase tileSource = (OnlineTileSourceBase) getTileSource();
            if (tileSource==null)
                return transparentTile;

            InputStream in = null;
            HttpURLConnection httpURLConnection = null;

            final int vectorTileZoomLevel = MapTileIndex.getZoom(dataDefaultZoomLevelTileHash);
            final int vectorTileX = MapTileIndex.getX(dataDefaultZoomLevelTileHash);
            final int vectorTileY = MapTileIndex.getY(dataDefaultZoomLevelTileHash);

            // Tiles above the source's maximum zoom are never requested.
            if (vectorTileZoomLevel > tileSource.getMaximumZoomLevel())
            	return null;
            try {
                if (mNetworkAvailablityCheck != null && !mNetworkAvailablityCheck.getNetworkAvailable()) {
                    if (Configuration.getInstance().isDebugMode()) {
                        logger.debug("Skipping " + getName() + " due to NetworkAvailabliltyCheck.");
                    }
                    return null;
                }

                final String tileURLString = tileSource.getTileURLString(dataDefaultZoomLevelTileHash);
                if (Configuration.getInstance().isDebugMode()) {
                    logger.debug("Downloading Maptile from url: " + tileURLString);
                }
                if (TextUtils.isEmpty(tileURLString))
                    return transparentTile;
                // Skips a URL that failed recently without contacting the server again.
                if (urlBackoff.shouldWait(tileURLString)) 
                	return null;

                try {
                    httpURLConnection =  performDownload(tileURLString);
                    if (httpURLConnection == null) 
                    	return null;

                    in = httpURLConnection.getInputStream();
                    if (in == null) {
                        urlBackoff.next(tileURLString);
                        return null;
                    }
                    VectorTileDrawable vectorTileDrawable = vectorTileRenderer.renderTile(in, vectorTileZoomLevel, vectorTileX, vectorTileY);
                    if (vectorTileDrawable == null) {
                        urlBackoff.next(tileURLString);
                        return null;
                    }
                    urlBackoff.remove(tileURLString);

                    return vectorTileDrawable;
                } catch (final Throwable t) {
                    logger.warn(t.getMessage());
                    return null;
                }
            } catch (final Throwable t) {
                // Closes whatever is open before logging a failure from the outer block; errors
                // during cleanup are ignored.
                try {
                    if (in !=null) StreamUtils.closeStream(in);
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                } catch (final Throwable ignored) {}
                logger.error("Error downloading MapTile: " + dataDefaultZoomLevelTileHash, t);
                return null;
            }
        }
        
        /**
         * transparentTile is matched by identity and is neither removed from the queues nor
         * reported to the callback. Any other drawable completes the request.
         */
        @Override
        protected void tileLoaded(final MapTileRequestState pState, final Drawable pDrawable) {
            if (pDrawable != transparentTile) {
                removeTileFromQueues(pState.getMapTile());
                pState.getCallback().mapTileRequestCompleted(pState, pDrawable);
            }
        }
        
    }
	
    private static final Logger logger = LoggerFactory.getLogger("MapboxVectorTileProvider");
    private final INetworkAvailablityCheck mNetworkAvailablityCheck;
    /**
     * A ColorDrawable with color 0 is fully transparent; loadTile returns this one instance so
     * tileLoaded can recognise it by reference.
     */
    private final Drawable transparentTile = new ColorDrawable(0);
    /**
     * The constructor passes null as the cache to the superclass, so this field is the provider's
     * only link to the tile cache used for taps and style changes.
     */
    private MapTileCache memoryCache;
    private final UrlBackoff urlBackoff = new UrlBackoff();
    private VectorTileRenderer vectorTileRenderer;
    private final GisLayerInfo layerInfo;
    private BalloonOverlayHtmlView balloonView;
		
	public MapboxVectorTileProvider(final ITileSource pTileSource,
			                        final MapTileCache pTileCache,
			                        final INetworkAvailablityCheck pNetworkAvailablityCheck,
	                                final GisLayerInfo layerInfo) {
		// onStylesUpdated must run after vectorTileRenderer and memoryCache are set, because it
		// uses both.
		super(pTileSource, null, pNetworkAvailablityCheck);
		mNetworkAvailablityCheck = pNetworkAvailablityCheck;
        memoryCache = pTileCache;
        this.layerInfo = layerInfo;
        // Registers as a weak listener, so style changes reach this provider through
        // onStylesUpdated.
        AgdVectorStyleDefinition.addWeakStylesUpdatedListener(this);
        vectorTileRenderer = new VectorTileRenderer(layerInfo, null);
        onStylesUpdated();
	}

    /**
     * Chooses the style in one of two ways. If the selection manager has a non-empty style name
     * for this layer key, it uses the first available style with that exact name, or null if none
     * matches. Otherwise it uses the first available style. The choice is skipped when there is no
     * activity or selection manager, and the renderer then keeps its current style. The style is
     * compared by reference, and only a change clears the cache, forcing every tile to be rendered
     * again.
     */
    @Override
    public void onStylesUpdated() {
        if (layerInfo != null) {
            FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
            if (activity != null) {
                VectorOverlaySelectionsManager vom = activity.getVectorOverlayManager();
                if (vom != null) {
                    String gisId = layerInfo.getLayerKey();
                    GisStyle gisStyle = null;
                    String styleName = vom.getStyleForLayer(gisId, null);
                    if (styleName != null && styleName.length() > 0) {
                        List<GisStyle> styles = AgdVectorStyleDefinition.getAvailableStyleDefinitionsVectorTile(gisId);
                        for (GisStyle style : styles) {
                            if ((style.getStyleName() != null && style.getStyleName().equals(styleName))) {
                                gisStyle = style;
                                break;
                            }
                        }
                    } else {
                        List<GisStyle> styles = AgdVectorStyleDefinition.getAvailableStyleDefinitionsVectorTile(gisId);
                        if (styles != null && styles.size() > 0) {
                            gisStyle = styles.get(0);
                        }
                    }
                    if (vectorTileRenderer.getGisStyle() != gisStyle) {
                        vectorTileRenderer.setGisStyle(gisStyle);
                        memoryCache.clear();
                    }
                }
            }
        }
    }

	@Override
	public MapTileDownloader.TileLoader getTileLoader() {
		return new TileLoader();
	}
	
	/**
	 * Returns false, leaving the tap to other handlers, when the layer has no balloon, there is no
	 * tile source, the cached tile is not a VectorTileDrawable, or it has no raw data.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent pEvent, MapView pMapView) {
        if (layerInfo.getBalloon() == null)
            return false;
	    
        final Projection pj = pMapView.getProjection();
        // The tap pixel is turned into Mercator coordinates and then tile numbers. The zoom is
        // cast to int for the tile index, so at zoom 14.7 the cache is searched for the zoom-14
        // tile.
        long MapCalcTileX = pj.getMercatorXFromPixel(Math.round(pEvent.getX()));
        long MapCalcTileY = pj.getMercatorYFromPixel(Math.round(pEvent.getY()));
        int reqTileX = pj.getTileFromMercator(MapCalcTileX);
        int reqTileY = pj.getTileFromMercator(MapCalcTileY);
        final long dataDefaultZoomLevelTileHash = MapTileIndex.getTileIndex((int) pj.getZoomLevel(), reqTileX, reqTileY);

        // Without a tile source there is nothing to hit-test
        OnlineTileSourceBase ts = (OnlineTileSourceBase) getTileSource();
        if (ts == null)
            return false;
        
        Drawable dm = memoryCache.getMapTile(dataDefaultZoomLevelTileHash);
        if (!(dm instanceof VectorTileDrawable))
            return false;

        VectorTileDrawable vectorTileDrawable = (VectorTileDrawable) dm;
        if (vectorTileDrawable.getVectorTileData() == null)
            return false;
        
        try {
        	// Geometries are re-extracted from the stored tile bytes, using the projection the
        	// tile was rendered with, so hit-testing sees the same shapes that were drawn.
        	List<StylableAbstractGeometry> elements = vectorTileRenderer.extractGeometries(new ByteArrayInputStream(vectorTileDrawable.getVectorTileData()), vectorTileDrawable.getRenderProjection());
        	IGeoPoint geoPoint = pj.fromPixels((int) pEvent.getX(), (int) pEvent.getY());
        	// Only enabled geometries are tested. The first hit opens the balloon and consumes the
        	// tap.
        	for (StylableAbstractGeometry element : elements) {
        		if (element.isEnabled()) {
	        		StylableAbstractGeometry hitGeometry = element.hitTest(geoPoint.getLongitude(), geoPoint.getLatitude(), vectorTileDrawable.getRenderProjection());
	        		if (hitGeometry != null) {
	                    showBalloon(pMapView, geoPoint, hitGeometry);
	        			return true;
	        		} 
        		}
        	}
        } catch (Throwable t) {
        	// Parsing or hit-test errors are printed and the tap falls through as unhandled.
        	t.printStackTrace();
        }
		return false;
	}

    /**
     * Hides any balloon this provider is still showing, so at most one is open at a time. It then
     * builds a new one at the tapped point, with its title and its content filled from the layer's
     * balloon template and the hit geometry.
     */
    private void showBalloon(MapView pMapView, IGeoPoint point, StylableAbstractGeometry element) { 
        if (balloonView != null)
            balloonView.hideBalloon();
        GisLayerInfoBalloon balloonDef = layerInfo.getBalloon();
        if (balloonDef == null)
            return;
        
        balloonView = new BalloonOverlayHtmlView(pMapView, 0);
        balloonView.setTitle(balloonDef.getTitle());
        balloonView.setPosition(point);
        balloonView.setContentFromTemplate(balloonDef, element);
        balloonView.showBalloon();
    }

}
