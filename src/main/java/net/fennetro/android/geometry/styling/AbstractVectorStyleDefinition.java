/*
 * Turns a KML placemark into a styled map overlay and lets subclasses decide the styling for each
 * geometry kind. buildOverlay picks the overlay class from the placemark's geometry type, copies
 * its coordinates (and polygon holes), then calls the matching abstract hook with the current GPS
 * data. Multi-geometries become a folder overlay built by recursion, and onGeometry reuses the
 * same hooks to restyle an overlay that already exists.
 */
package net.fennetro.android.geometry.styling;

import android.content.Context;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroFolderOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.gis.kml.KmlGeometry;
import net.fennetro.gis.kml.KmlLineString;
import net.fennetro.gis.kml.KmlMultiGeometry;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.gis.kml.KmlPolygon;
import net.fennetro.util.GpsData;

import org.osmdroid.views.Projection;

/**
 * Subclasses supply the point, line and polygon styling hooks plus a name and drawing order.
 */
public abstract class AbstractVectorStyleDefinition {
	
	protected abstract void onLinestring(FennetroPolylineOverlay geom, GpsData data);
	protected abstract void onPoint(FennetroPointOverlay geom, GpsData data);
	protected abstract void onPolygon(FennetroPolygonOverlay geom, GpsData data);
	public abstract String getName();
	public abstract int getDrawingOrder();
	
	/**
	 * Defaults to false; subclasses override it to report a zoom-dependent style.
	 */
	public boolean hasZoomStyle(){return false;}
	
	/**
	 * An overlay matching none of the three checked classes is left unstyled.
	 */
	public void onGeometry(StylableAbstractGeometry geom, GpsData data){
		if(geom instanceof FennetroPointOverlay){
			onPoint((FennetroPointOverlay) geom, data);
		}else if(geom instanceof FennetroPolylineOverlay){
			onLinestring((FennetroPolylineOverlay) geom, data);
		}else if(geom instanceof FennetroPolygonOverlay){
			onPolygon((FennetroPolygonOverlay) geom, data);
		}
	}
	
	public StylableAbstractGeometry buildOverlay(final ValueHolderContainer valueContainer, final Projection pj, final KmlPlacemark placemark, final boolean editable){
		final KmlGeometry geom = placemark.mGeometry;
		final Context context = FennetroApplication.instance().getApplicationContext();
		
		StylableAbstractGeometry result = null;
		GpsData gpsData = null;
		// Without a value container the hooks receive null GPS data, so each hook must accept
		// null.
		if(valueContainer != null){
			gpsData = valueContainer.getEnmeaState(false).getGpsDataForReading();
		}
		if(geom instanceof KmlMultiGeometry){
			KmlPlacemark p = null;
			final FennetroFolderOverlay overlay = new FennetroFolderOverlay(context, placemark);
			result = overlay;
			// Each part gets a fresh placemark holding a copy of the parent's extended data, so
			// every part is styled from the same values; nested multi-geometries recurse to any
			// depth.
			for(final KmlGeometry g: ((KmlMultiGeometry)geom).mItems){
				p = new KmlPlacemark();
				p.mGeometry = g;
				p.getExtendedData().putAll(placemark.getExtendedData());
				overlay.add(buildOverlay(valueContainer, pj, p, editable));
			}
		}else if(geom instanceof KmlPoint){
			final FennetroPointOverlay overlay = new FennetroPointOverlay(context, pj, placemark);
			result = overlay;
			overlay.setPosition(((KmlPoint)geom).getPosition());
			onPoint(overlay, gpsData);
		}else if(geom instanceof KmlLineString){
			final FennetroPolylineOverlay overlay = new FennetroPolylineOverlay(context, pj, placemark);
			result = overlay;
			overlay.setPoints(geom.mCoordinates);
			onLinestring(overlay, gpsData);
		}else if(geom instanceof KmlPolygon){
			final FennetroPolygonOverlay overlay = new FennetroPolygonOverlay(context, pj, placemark);
			result = overlay;
			overlay.setPoints(geom.mCoordinates);
			final KmlPolygon polygon = (KmlPolygon)geom;
			// Holes are set only when the polygon has them.
			if(polygon.mHoles != null) overlay.setHoles(polygon.mHoles);
			onPolygon(overlay, gpsData);
		}
		// An unrecognised or null geometry leaves result null, so null is returned and no
		// editability is set; for a multi-geometry part, that null is what gets added to the
		// folder.
		if(result != null){
			result.setIsEditable(editable);
		}
		return result;
	}
}
