/*
 * Draws POI icons on an osmdroid map as a vector overlay, with entries fetched from the geometry
 * database for the current bounding box and zoom level. fetchRequiredGeometries picks the query:
 * an explicit GUID list, a single POI config, or all visible POI config layers. When a low-zoom
 * result reaches its limit, it switches to a clustered query. styleOverlay turns each entry into a
 * drawable, using cluster styling for cluster entries and per-layer style scripts, opacity, icons
 * and labels otherwise. After each rebuild, pending highlight GUIDs are consumed, and taps collect
 * the hit GUIDs so the matching POI can be opened.
 */
package net.fennetro.android.geometry;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.geometry.styling.AbstractVectorStyleDefinition;
import net.fennetro.android.geometry.styling.SpatialiteStyleManager;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.ui.shard.layer.VectorOverlaySelection;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.GpsData;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiIconOverlay extends SpatialiteVectorOverlay {

    private static final int CLUSTERING_QUERY_MAX_COUNT = 2000;
    private final static Logger log = LoggerFactory.getLogger(PoiIconOverlay.class.getSimpleName());

	/**
	 * When non-null, fetching and visibility are restricted to these GUIDs; null means normal
	 * layer-based behaviour.
	 */
	private List<String> poiGuidsToShow = null;
	/**
	 * GUIDs queued by highlightPoiIcons and consumed by performHighlighting after a rebuild.
	 */
	private HashSet<String> poisToHighlight=new HashSet<String>();
	private String poiConfigToShow=null;
	/**
	 * Icon bitmaps per POI config, cleared in refreshLayer; whatever the loader returns is cached,
	 * null included, so it is not loaded again until then.
	 */
	private HashMap<PoiConfig,Bitmap> bitmapCache=new HashMap<PoiConfig, Bitmap>();
	
	private PointClusterer pointClusterer=new PointClusterer();
	
	
    public PoiIconOverlay(FennetroActivity ma, MapView mapView) {
		super(ma, mapView);
	}

	/** if this is set only these POIs will be displayed; disables bbox+lod based queries*/
	public void setShowOnlySpecificPois(List<String> poiGuidsToShow){
		this.poiGuidsToShow=poiGuidsToShow;
		forceRebuild();
	}
	/**
	 * Unlike setShowOnlySpecificPois this does not force a rebuild, so it takes effect on the next
	 * fetch.
	 */
	public void setShowOnlySpecificPoiConfig(String poicfg){
		this.poiConfigToShow=poicfg;
	}

	@Override
    protected ArrayList<GeometryEntry> fetchRequiredGeometries(BoundingBox bbox, float lod) throws Exception, IOException {
        // The bbox is aligned before the branches, but the GUID-list query below does not use it.
        bbox = alignBboxToTiles(bbox, lod, 0.1f);
        
		if(poiGuidsToShow!=null){
			return DBManager2.getInstance(null).getGeometryDb().getPoiIcons(poiGuidsToShow);
		}
		if(poiConfigToShow!=null){
			List<String> l=new ArrayList<String>();
			l.add(poiConfigToShow);
			return DBManager2.getInstance(null).getGeometryDb().getPoiIconsForLayers(bbox, (int)lod, l, -1, jsQueryFilter);
		}
		
        // The cap is 2000 at zoom 18 and above, 201 below.
        int limit = 2000;
		if(lod < 18)
            limit = 201;

		List<String> pois = new ArrayList<String>();
		for (VectorOverlaySelection vectorOverlaySelection : activity.getVectorOverlayManager().getVisiblePoiConfigLayers()) {
			pois.add(vectorOverlaySelection.getPoiUniqueId());			
		}
		final ArrayList<GeometryEntry> result = DBManager2.getInstance(null).getGeometryDb().getPoiIconsForLayers(bbox, (int)lod, pois, limit, jsQueryFilter);

        // A result of at least limit entries at low zoom is replaced by the clustered query; e.g.
        // at lod 15 a 201-entry result triggers it. At lod 18+ the capped result is returned
        // unchanged.
        if(result.size() > limit-1 && lod < 18) {
            return DBManager2.getInstance(null).getGeometryDb().queryPoiIconsClustered(bbox, (int)lod, pois, jsQueryFilter);
        }

        return result;
    }
	


	/**
	 * Works on a copy of the current entries; only GUIDs present in that copy are consumed, so the
	 * others stay queued for later rebuilds.
	 */
	protected void performHighlighting() {
		if(poisToHighlight.size()!=0){
			for (GeometryEntry ge: getCurrentContents()) {
				if(poisToHighlight.contains(ge.poiGuid)){
					poisToHighlight.remove(ge.poiGuid); //this way if the poi is still visible in the next redraws, it will not be higlighted again
					if(ge.renderOverlay instanceof FennetroPointOverlay){
						((FennetroPointOverlay) ge.renderOverlay).highlight(5000);
					}
				}
			}
		}
	}
	
	@Override
	protected void rebuildOverlay(BoundingBox bbox, float lod) throws Exception, IOException{
		// Highlighting runs after the base rebuild so that each entry's renderOverlay has been
		// built.
		super.rebuildOverlay(bbox,lod);
		performHighlighting();
		if(renderListener!=null)
			renderListener.afterRender(this);
	}
	

	@Override
	public synchronized boolean isLayerVisible(GeometryEntry cge) {
		// With a GUID list set, only the listed GUIDs are visible, whatever the layer state.
		if(poiGuidsToShow!=null && poiGuidsToShow.contains(cge.poiGuid))
			return true;
		if(poiGuidsToShow!=null)
			return false;
		String curl = cge.poiUniqueId;
		if(curl!=null){
			// The single config from setShowOnlySpecificPoiConfig is shown even when its layer is
			// not enabled.
			if(curl.equals(poiConfigToShow)) 
				return true;
			boolean isVisible = app.getFennetroActivity().getVectorOverlayManager().isLayerEnabled(curl,null);
			if(isVisible) 
				return true;
		}
		return false;
	}

	
	private Bitmap getBitmap(PoiConfig poicfg){
		if(bitmapCache.containsKey(poicfg)){
			return bitmapCache.get(poicfg);
		}else {
			Bitmap bitmap=FileUtils.loadPoiIconBitmap(FennetroApplication.instance().getFennetroActivity(), poicfg, false) ;
			bitmapCache.put(poicfg, bitmap);
			return bitmap;
		}
	}

	private StylableAbstractGeometry styleClusterIcon(GeometryEntry cge, KmlPlacemark placemark) {
		// Cluster entries use defaultStyle with no value holder, the config's icon scaled 1.3, and
		// the CLUSTER_SIZE extended data as a white-on-red bold label.
		StylableAbstractGeometry o=defaultStyle.buildOverlay(null,baseProjection, placemark, false);
		PoiConfig poicfg = PoiConfigManagerDB.getInstance().getPoiConfig(cge.poiUniqueId);
		o.setIcon(getBitmap(poicfg));
		o.setIconScale(1.3f);

		o.getTextOverlay().setBoldface(true);
		o.setLabelText(placemark.getExtendedDataStr("CLUSTER_SIZE"), 14, Color.WHITE, Color.RED);
		o.setLabelOffset(-.5f,-1.2f);
		o.setIsHighlighted(true, Color.RED);
	
		float opacity=getOpacity(poicfg);
		o.setColorFilter( getColorFilterForOpacity(opacity) );
		return o;
	}

	private void setIcon(ValueHolderContainer vhc, FennetroPointOverlay o){
		GpsData gd = vhc.getGpsData(false);
		// A "mapIcon" info URL takes precedence over the config bitmap; the 0.8 scale applies only
		// to the bitmap.
		String iconUrl=gd.getInfo("mapIcon");
		if(iconUrl!=null){
			o.setIconFromUrl(iconUrl);
		}else {
			PoiConfig poicfg=vhc.getPoiConfig();
			if(poicfg != null){
				Bitmap bitmap = getBitmap(poicfg);
				if(bitmap != null){
					o.setIcon(bitmap);
					o.setIconScale(0.8f);
				}
			}
		}
	}
	@Override
	protected StylableAbstractGeometry styleOverlay(ValueHolderContainer vhc,  GeometryEntry cge, KmlPlacemark placemark) {
		if(cge.isClusterEntry){
				return styleClusterIcon(cge, placemark);
		}else{
			AbstractVectorStyleDefinition useStylescript = defaultStyle;
			// getStyleScript already falls back to defaultStyle for a null config or an unmatched
			// style name.
			useStylescript=getStyleScript(vhc.getPoiConfig());
			// Once set, hasZoomGisStyle is never reset here.
			if(!hasZoomGisStyle && useStylescript.hasZoomStyle()) 
				hasZoomGisStyle=true;
			StylableAbstractGeometry o = useStylescript.buildOverlay(vhc, baseProjection, placemark, false);
						
			
			float opacity = vhc.getPoiConfig() != null ? getOpacity(vhc.getPoiConfig()) : 1;
			o.setColorFilter( getColorFilterForOpacity(opacity) );
			if (o instanceof FennetroPointOverlay) {
				Drawable workaround = ((FennetroPointOverlay) o).getIcon();
				// The icon is replaced only when the style script left the default icon, so icons
				// set by a style script are kept.
				if (workaround == FennetroPointOverlay.mDefaultIcon) {
					setIcon(vhc, (FennetroPointOverlay) o);
				}
			}
			
			PoiConfig poicfg=vhc.getPoiConfig();
			if(poicfg!=null && poicfg.isShowPoiLabelOnMap()){
				// The title comes from the object-id key value, or the formatted label when that
				// is empty; any error leaves it as the empty string.
				String title="";
				try {
					GpsData gpsData = vhc.getGpsData(false);
    				String titleKeyName = vhc.getPoiConfig().getObjectIdKeyName(false);
    				if (titleKeyName != null && titleKeyName.length() > 0) {
    					title = gpsData.getPoiValue(titleKeyName, "");
    				}
    				if (title == null || title.length() == 0) {
						title =  TaskMenuReplaceVariable.getFormattedLabel(poicfg, gpsData, false);
					}
				}catch(Throwable t){
					t.printStackTrace();
				}
                // Label text already set by the style script is not overwritten.
                if(!o.getTextOverlay().hasText()) {
                    o.setLabelText(title);
                }
			}			

			return o;
		}
	}



	/**
	 * Full opacity (1) when the layer has no selection info.
	 */
	protected synchronized float getOpacity(PoiConfig poicfg){
		String mask=poicfg.getPoiUniqueId();
		VectorOverlaySelection vos=activity.getVectorOverlayManager().getInfo(mask,null);
		if(vos==null){
			return 1;
		}else {
			return vos.getOpacity();
		}
	}
	protected synchronized AbstractVectorStyleDefinition getStyleScript(PoiConfig poicfg){
		if(poicfg==null)
			return defaultStyle;
		String mask=poicfg.getPoiUniqueId();
		String style = activity.getVectorOverlayManager().getStyleForLayer(mask, null);
		if(style==null)
			return defaultStyle;
		
		// The cache is keyed by config id and style name, e.g. "p1" and "red" give "p1/red";
		// unmatched names are not cached, so their search repeats on every call.
		String cacheKey=poicfg.getPoiUniqueId()+"/"+style;
		if(styleScriptCache.containsKey(cacheKey))
			return styleScriptCache.get(cacheKey);
		for (AbstractVectorStyleDefinition ac: SpatialiteStyleManager.instance().getAvailableStylescripts(poicfg)) {
			if(ac.getName().equals(style)){
				styleScriptCache.put(cacheKey, ac);
				return ac;
			}
		}
		return defaultStyle;
	}
	
	
	/**collects the GUIDs of the POIs whose overlays were hit
	 * */
    ArrayList<String> hitTest(MotionEvent e, Projection projection) {
    	ArrayList<String> result=new ArrayList<String>();
    	for(GeometryEntry ge: getCurrentContents()){
    		// Cluster entries and disabled overlays are skipped; GUIDs are deduplicated and kept
    		// in hit order.
    		if(ge.renderOverlay!=null && !ge.isClusterEntry && ge.renderOverlay.isEnabled()){
    			
    			if(ge.renderOverlay.hitTest(e, projection)!=null){
        			if(!result.contains(ge.poiGuid))
        				result.add(ge.poiGuid);
        		}
    		}
    	}
		return result;
	}

	/** thread safe, because "currentEntries" may be modified too so*/
	public synchronized Collection<GeometryEntry> getCurrentContents(){
		// Callers iterate over a snapshot, so later changes to currentEntries do not affect them.
		return new ArrayList<GeometryEntry>(currentEntries);
	}
	
	@Override
	public synchronized boolean onSingleTapConfirmed(MotionEvent e, final MapView mapView) {
		if(!openPoisOnTap) 
			return false;
		List<String> clicked = hitTest(e, mapView.getProjection());
		// The POI whose shard is already open is dropped so that tapping it does not open it
		// again.
		if(poiShardParent!=null) //remove already opened shard
			clicked.remove(poiShardParent.getValueHolderContainer().getGuid());
		PoiShardCreator.chooseAndOpenPoi(clicked,poiShardParent,true);	
		// The tap is consumed only when at least one other POI was hit.
		return clicked.size()>0;
	}
	public synchronized void highlightPoiIcons(List<String> poiGuids){
		poisToHighlight.addAll(poiGuids);
		// The queued GUIDs are highlighted by performHighlighting when the overlay is next
		// rebuilt.
		overlayManager.requestRedraw();
	}



	public String createGeometryKey(GeometryEntry entry) {
		// Entries are identified by POI GUID alone.
		return entry.poiGuid;
	}



	@Override
	public synchronized void refreshLayer() {
		// Clearing the bitmap cache makes changed icons load again on the next styling pass.
		bitmapCache.clear();
		super.refreshLayer();
	}

	
}
