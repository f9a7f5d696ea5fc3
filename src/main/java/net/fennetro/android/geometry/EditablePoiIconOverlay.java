/*
 * Shows each point of interest in a ValueHolderContainer hierarchy as a map icon and writes a
 * dragged icon's new position back into that POI's GPS data. Each rebuild calls
 * fetchRequiredGeometries, which returns the cached currentEntries or, after quickRefresh,
 * rebuilds them from the hierarchy while keeping existing entries by POI guid. rebuildOverlay then
 * styles entries that have no overlay and hands all overlays to the overlay manager. The
 * quickRefreshing flag and currentEntries are shared state, guarded by the instance lock.
 */
package net.fennetro.android.geometry;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.geometry.OffscreenRenderableOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.util.GpsData;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public class EditablePoiIconOverlay extends PoiIconOverlay implements FennetroPointOverlay.OnDragListener {
	/**
	 * Callbacks to the owner: onEdited receives the POI whose location changed when a drag ends,
	 * and onDataLoaded fires after each rebuild started from the constructor or from quickRefresh.
	 */
	public interface PoiIconOverlayListener {
		void onEdited(ValueHolderContainer entity);
		void onDataLoaded();
	}

	private ValueHolderContainer valueHolderContainer;
	private boolean syncLoading;
	private PoiIconOverlayListener poiIconOverlayListener;
	/**
	 * Set by quickRefresh so the next fetch skips the cached entries and rereads the hierarchy;
	 * the fetch clears it again.
	 */
	private boolean quickRefreshing = false;

	public EditablePoiIconOverlay(FennetroActivity context, MapView map, ValueHolderContainer topNode, boolean syncLoading, PoiIconOverlayListener poiIconOverlayListener) {
		super(context, map);
		this.poiIconOverlayListener = poiIconOverlayListener;
		valueHolderContainer = topNode;
		this.syncLoading = syncLoading;
		rebuildOverlay(syncLoading);
	}

	private void rebuildOverlay(boolean syncLoading) {
		if (syncLoading) {
			// When syncLoading is true, the rebuild runs on a new thread, so the caller returns
			// before the data is loaded.
			Thread syncThread = new Thread() {
				public void run() {
					EditablePoiIconOverlay.this.rebuildOverlay(null, 0);
					// Posting to the main looper makes onDataLoaded run on the UI thread, and only
					// after the background rebuild has finished.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(() -> {
						if (poiIconOverlayListener != null) {
							poiIconOverlayListener.onDataLoaded();
						}
					});
				}
			};
			syncThread.start();
		} else {
			rebuildOverlay(null, 0);
			if (poiIconOverlayListener != null) {
				poiIconOverlayListener.onDataLoaded();
			}
		}
	}
	
	public void quickRefresh() {
		quickRefreshing = true;
		rebuildOverlay(syncLoading);
	}

	/**
	 * Dropping the updated POIs from the cache means the next fetch creates new entries for them,
	 * so they are styled again instead of keeping their old overlay, while untouched POIs keep
	 * theirs.
	 */
	public void onPoisUpdated(Map<String, EnmeaState> updatedPois) {
		synchronized (this) {
			if (currentEntries != null) {
				currentEntries.removeIf(entry -> updatedPois.containsKey(entry.poiGuid));
			}
		}
		quickRefresh();
	}

	public void setPoiIconOverlayListener(PoiIconOverlayListener poiIconOverlayListener) {
		this.poiIconOverlayListener = poiIconOverlayListener;
	}

	@Override
	protected ArrayList<GeometryEntry> fetchRequiredGeometries(BoundingBox boundingBox, float resolution) {
		synchronized (this) {
			synchronized (this) {
				// On a cache hit, a non-empty list is returned as a copy unless a quick refresh
				// was requested, so ordinary redraws do not walk the hierarchy.
				if (currentEntries != null && currentEntries.size() > 0 && !quickRefreshing) {
					return new ArrayList<GeometryEntry>(currentEntries);
				}
			}

			quickRefreshing = false;
			ArrayList<GeometryEntry> result = new ArrayList<GeometryEntry>();
			// Indexing the old entries by POI guid lets a POI that is still shown keep its
			// GeometryEntry and therefore its already built renderOverlay.
			Map<String, GeometryEntry> preGeometryEntries = new HashMap<String, GeometryEntry>();
			for (GeometryEntry ge : currentEntries) {
				preGeometryEntries.put(ge.poiGuid, ge);
			}

			for (ValueHolderContainer vhc : valueHolderContainer.getValueHolderContainerArrCompleteHierarchy()) {
				// A POI hidden by its config, or one without GPS data for reading, gets no entry
				// and so disappears from the map.
				if (!vhc.getPoiConfig().isCanShowPoiOnMap()) {
					continue;
				}
				GpsData dta = vhc.getEnmeaState(false).getGpsDataForReading();
				if (dta != null) {
					double latitude = dta.getLatitudeDecimal();
					double longitude = dta.getLongitudeDecimal();
					GeometryEntry ge = preGeometryEntries.get(vhc.getGuid());
					if (ge == null) {
						ge = new GeometryEntry();
					}
					ge.poiGuid = vhc.getGuid();
					ge.poiUniqueId = vhc.getPoiUniqueId();
					KmlPoint point = new KmlPoint(new KmlGeoPoint(latitude, longitude));
					ge.placemark.mGeometry = point;
					result.add(ge);
				}
			}
			return result;
		}
	}

	@Override
	protected synchronized void rebuildOverlay(BoundingBox bb, float resolution) {
		HashMap<String, ValueHolderContainer> vhcMap = null; // only create if needed

		// The bounding box and resolution arguments are not used; every POI is fetched, whatever
		// the visible area.
		ArrayList<GeometryEntry> newVisible = fetchRequiredGeometries(null, 0);
		ArrayList<OffscreenRenderableOverlay> contents = new ArrayList<OffscreenRenderableOverlay>();
		this.currentEntries = newVisible;

		for (GeometryEntry ge : newVisible) {
			if (ge.renderOverlay != null) {
				contents.add(ge.renderOverlay);
			} else {
				// RTK support points that have no overlay yet are left off the map.
				if (ge.isRtkSupportPoint())
					continue;

				// The guid-to-container map is built only when the first entry that still needs
				// styling turns up, so a rebuild in which every overlay already exists skips the
				// extra hierarchy walk.
				if (vhcMap == null) {
					vhcMap = new HashMap<String, ValueHolderContainer>();
					for (ValueHolderContainer vhc : valueHolderContainer.getValueHolderContainerArrCompleteHierarchy()) {
						vhcMap.put(vhc.getGuid(), vhc);
					}
				}
				
				ValueHolderContainer vhc = vhcMap.get(ge.poiGuid);
				KmlPlacemark placemark = ge.placemark;
				ge.renderOverlay = styleOverlay(vhc, ge, placemark);
				
				// Only point overlays can be dragged, so only they get this overlay as their drag
				// listener.
				if (ge.renderOverlay != null && ge.renderOverlay instanceof FennetroPointOverlay) {
					FennetroPointOverlay fennetroPointOverlay = (FennetroPointOverlay) ge.renderOverlay;
					fennetroPointOverlay.setOnDragListener(this);
				}
				contents.add(ge.renderOverlay);
			}
		}
		overlayManager.setNewContent(contents);

		performHighlighting();
		if (renderListener != null) {
			renderListener.afterRender(this);
		}
	}

	/**
	 * Get a list of currently active entries.
	 *
	 */
	@Override
	public synchronized Collection<GeometryEntry> getCurrentContents() {
		return (new ArrayList<GeometryEntry>(currentEntries));
	}

	/**
	 * @return the bounding box of the POIs shown, null when none is shown
	 */
	public synchronized KmlBoundingBox getBbox() {
		return computeBoundingBox(currentEntries, false);
	}

	public synchronized FennetroPointOverlay getPoiIcon(String guid) {
		for (GeometryEntry geometry : currentEntries) {
			if (geometry.poiGuid.equals(guid) && geometry.renderOverlay != null && geometry.renderOverlay instanceof FennetroPointOverlay) {
				return (FennetroPointOverlay)geometry.renderOverlay;
			}
		}
		return null;
	}

	@Override
	public synchronized void onDrag(FennetroPointOverlay view, boolean drag) {
		/*
		 * Do all the work on the release, not the continuous dragging
		 */
		if (drag) {
			return;
		}
		// The entry is matched by overlay identity, then the POI by guid; the new position goes
		// into the container's GPS data before the listener is told.
		for (GeometryEntry geometry : currentEntries) {
			if (geometry.renderOverlay == view) {
				/*
				 * replace actual location with new from latitudes/longitudes
				 */
				for (ValueHolderContainer vhc : valueHolderContainer.getValueHolderContainerArrCompleteHierarchy()) {
					if (vhc.getGuid().equals(geometry.poiGuid)) {
						GpsData gpsData = vhc.getGpsData(false);
						KmlGeoPoint geoPoint = view.getPosition();
						gpsData.setLatLon(geoPoint.getLatitude(), geoPoint.getLongitude());
						if (poiIconOverlayListener != null) {
							poiIconOverlayListener.onEdited(vhc);
						}
						break;
					}
				}
			}
		}
	}

	@Override
	public void clearCachedEntries() {
		
	}

}
