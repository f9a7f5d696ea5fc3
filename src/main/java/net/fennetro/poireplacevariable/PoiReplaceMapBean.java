/*
 * Exposes a map value, an optional stored blob container plus a KML document, to template
 * expressions. It can read the map manager's zoom, reproject the KML into EPSG:4326, compute a
 * center point, and turn the value back into an attribute. The map manager is fetched from the
 * resolver at construction and stays null when no resolver is given. fromProjection changes kmlDoc
 * in place, so a later toGnssInfo or toAttribValue works on the reprojected coordinates.
 */
package net.fennetro.poireplacevariable;

import java.io.StringWriter;
import java.util.ArrayList;

import net.fennetro.gis.kml.KmlDocument;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.MimeTypeEnum;

public class PoiReplaceMapBean extends PoiReplaceBean {

	private I_FennetroResolver fennetroResolver;
	private PoiReplaceOptions poiReplaceOptions;
	private I_MapManager mapManager;

	private BlobInfo container;
	private KmlDocument kmlDoc;


	public PoiReplaceMapBean(BlobInfo container,
							 KmlDocument kmlDoc,
							 I_FennetroResolver fennetroResolver,
							 PoiReplaceOptions poiReplaceOptions) {
		this.fennetroResolver = fennetroResolver;
		this.poiReplaceOptions = poiReplaceOptions;

		this.mapManager = null;
		if (fennetroResolver != null) {
			this.mapManager = fennetroResolver.getMapManager();
		}

		this.container = container;
		this.kmlDoc = kmlDoc;
	}

	public PoiReplaceNumericBean zoom() {
		double zoom = mapManager.getZoom();
		return new PoiReplaceNumericBean(fennetroResolver, zoom, 0, poiReplaceOptions);
	}

	public PoiReplaceBean fromUtm32() {
		// Passes a fixed EPSG source code to fromProjection; the target is always 4326.
		return fromProjection(25832);
	}

	public PoiReplaceBean fromGk3() {
		return fromProjection(31467);
	}

	/**
	 * Reprojects from SRC to EPSG:4326
	 *
	 * @param srcProjectionCode EPSG code of the source projection
	 * @return this bean
	 */
	public PoiReplaceBean fromProjection(int srcProjectionCode) {
		kmlDoc.reproject(srcProjectionCode, 4326);
		return this;
	}

	public PoiReplaceGnssInfoBean toGnssInfo() {
		// Averages the centroids of all placemarks. Placemarks without geometry or with a null
		// centroid are skipped. Latitudes are summed into xSum and longitudes into ySum. Centroids
		// (10, 20) and (12, 24) give lat 11 and lon 22.
		ArrayList<KmlPlacemark> kmlPlacemarkListAll = kmlDoc.extractAllPlacemarks();

		ArrayList<KmlGeoPoint> kmlCentroidList = new ArrayList<KmlGeoPoint>(); // Save all centroid values of all geometries found
		for (KmlPlacemark kmlPlacemark : kmlPlacemarkListAll) {
			if (kmlPlacemark.mGeometry == null) {
				continue;
			}
			KmlGeoPoint kmlCentroid = kmlPlacemark.mGeometry.computeCentroid();
			if (kmlCentroid != null) {
				kmlCentroidList.add(kmlCentroid);
			}
		}

		/* Compute center of all kmlCentroids */
		double xSum = 0.0f;
		double ySum = 0.0f;
		for (KmlGeoPoint point : kmlCentroidList) {
			xSum += point.getLatitude();
			ySum += point.getLongitude();
		}
		// With no centroids this divides 0.0 by 0, which gives NaN in double arithmetic, so the
		// isEmpty check below keeps NaN out of the GnssInfo.
		double centerX = xSum / kmlCentroidList.size();
		double centerY = ySum / kmlCentroidList.size();

		GnssInfo gnssInfo = new GnssInfo();
		if (!kmlCentroidList.isEmpty()) {
			gnssInfo.setLat(centerX);
			gnssInfo.setLon(centerY);
		}

		return new PoiReplaceGnssInfoBean(fennetroResolver, null, gnssInfo, poiReplaceOptions);
	}

	@Override
	public String asString() {
		return mapManager.toString();
	}

	@Override
	public GpsDataAttribValue toAttribValue() {
		// A stored container wins. Otherwise the KML is serialized as GeoJSON into a new
		// "vectorOverlay" blob, with getBytes using the platform default charset. With neither,
		// the base class decides.
		if (this.container != null) {
			return this.container;
		} else if (kmlDoc != null) {
			BlobInfo tempContainer = new BlobInfo();
			tempContainer.setType("vectorOverlay");
			tempContainer.setMimeType(MimeTypeEnum.GEOJSON.getMimeType());
			StringWriter writer = new StringWriter();
			kmlDoc.saveAsGeoJSON(writer);
			tempContainer.setBlob(writer.toString().getBytes(), true);
			return tempContainer;
		}
		return super.toAttribValue();
	}
}
