/*
 * Adapts Douglas-Peucker line simplification for scripts. It converts JsGeoPoint values to
 * KmlGeoPoint, runs DouglasPeucker with a tolerance in meters, and converts the result back. The
 * instance holds one DouglasPeucker, whose progressive state carries over between
 * reduceProgressive calls until resetProgressive clears it. The static reduce shares no state with
 * the instance.
 */
package net.fennetro.android.js.algorithm;

import java.util.ArrayList;

import net.fennetro.android.js.JsGeoPoint;
import net.fennetro.gis.algorithm.DouglasPeucker;
import net.fennetro.gis.kml.KmlGeoPoint;

public class JsDouglasPeucker {
	
	/**
	 * Each JsDouglasPeucker owns its own reducer, so progressive reductions on separate instances
	 * do not affect each other.
	 */
	private DouglasPeucker douglasPeucker = new DouglasPeucker();  

	/**
	 * Feeds one point into the ongoing progressive reduction and returns whatever point the
	 * reducer yields for it.
	 */
	public JsGeoPoint reduceProgressive(JsGeoPoint in, double toleranceM) {
		KmlGeoPoint point = new KmlGeoPoint(in.getLatitude(), in.getLongitude(), in.getHeightM());
		KmlGeoPoint reducedPoint = douglasPeucker.reduceProgressive(point, toleranceM, new DouglasPeucker.ToleranceInMeters());
		// A null from the progressive reducer is returned to the caller as null instead of being
		// wrapped.
		if(reducedPoint != null)
			return new JsGeoPoint(reducedPoint.getLatitude(), reducedPoint.getLongitude(), reducedPoint.getAltitude());
		else
			return null;
	}
	
	public static JsGeoPoint[] reduce(JsGeoPoint[] points, double toleranceM){
		ArrayList<KmlGeoPoint> kmlGeoPoints = new ArrayList<KmlGeoPoint>();
		for(JsGeoPoint geoPoint: points)
			kmlGeoPoints.add(new KmlGeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getHeightM()));
		// The ToleranceInMeters strategy makes toleranceM a distance in meters, the same unit
		// reduceProgressive uses.
		ArrayList<KmlGeoPoint> reducedKmltGeoPoints = DouglasPeucker.reduceWithTolerance(kmlGeoPoints, toleranceM, new DouglasPeucker.ToleranceInMeters());
		
		// The output array is sized to the reduced list and filled in the reducer's order.
		JsGeoPoint[] ret = new JsGeoPoint[reducedKmltGeoPoints.size()];
		for(int i = 0; i < reducedKmltGeoPoints.size(); i++)
			ret[i] = new JsGeoPoint(reducedKmltGeoPoints.get(i));
		
		return ret;
	}

	public void resetProgressive() {
	    this.douglasPeucker.resetProgressiveDP();		
	}

	
}
