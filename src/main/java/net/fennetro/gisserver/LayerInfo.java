/*
 * Holds one map layer's settings, read from a JSON node, and opens that layer's OGR data source
 * for a bounding box. ogrOpen registers the GDAL/OGR drivers and opens sourceOgr. It then either
 * runs the configured SQL, with the box filled into its placeholders, or takes every layer of the
 * source. Last, it sets a spatial filter on each chosen layer for the box, converted from
 * longitude/latitude into the layer's own reference system. The data source, layers and this
 * object come back together in an OgrOpenResult.
 */
package net.fennetro.gisserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Locale;

import net.fennetro.util.JacksonUtils;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.mapsforge.core.model.BoundingBox;

public class LayerInfo {
	/**
	 * Chooses whether ogrOpen wraps the SQL in an outer bounding-box WHERE clause (only
	 * LAYER_TYPE_POSTGIS does).
	 */
	private LayerType layerType;
	/**
	 * Defaults to 0 to 29 when read by loadFromJson; nothing here checks that minZoom is not above
	 * maxZoom.
	 */
	private int minZoom;
	private int maxZoom;

	/**
	 * Query run through OGR instead of listing layers; may contain the placeholders !bbox! and
	 * !bbox_cond!.
	 */
	private String sql;
	private String sourceJdbc;
	private String sourceOgr;
	private String sourceGdal;
	private String sourceMap;
	private String sourcePbf;
	private String sourceProjection;

	private I_LayerAttributeConverter layerAttributeConverter;

	private String[] exportAttributes;

	private boolean forceAsIs;

	public LayerInfo() {
	}


	public String[] getExportAttributes() {
		return exportAttributes;
	}

	public void setExportAttributes(String[] exportAttributes) {
		this.exportAttributes = exportAttributes;
	}

	public static enum LayerType {
		LAYER_TYPE_POSTGIS,
		LAYER_TYPE_OGR,
		LAYER_TYPE_GDAL,
		LAYER_TYPE_MAP,
		LAYER_TYPE_OSM,
	}

	public LayerType getLayerType() {
		return layerType;
	}

	public void setLayerType(LayerType layerType) {
		this.layerType = layerType;
	}


	public String getSourceJdbc() {
		return sourceJdbc;
	}

	public void setSourceJdbc(String sourceJdbc) {
		this.sourceJdbc = sourceJdbc;
	}

	public String getSourceOgr() {
		return sourceOgr;
	}

	public void setSourceOgr(String sourceOgr) {
		this.sourceOgr = sourceOgr;
	}

	public String getSourceMap() {
		return sourceMap;
	}

	public void setSourceMap(String sourceMap) {
		this.sourceMap = sourceMap;
	}

	public String getSourcePbf() {
		return sourcePbf;
	}

	public void setSourcePbf(String sourcePbf) {
		this.sourcePbf = sourcePbf;
	}

	public String getSourceGdal() {
		return sourceGdal;
	}

	public void setSourceGdal(String sourceGdal) {
		this.sourceGdal = sourceGdal;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	public I_LayerAttributeConverter getLayerAttributeConverter() {
		return layerAttributeConverter;
	}

	public void setLayerAttributeConverter(I_LayerAttributeConverter layerAttributeConverter) {
		this.layerAttributeConverter = layerAttributeConverter;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}


	public String getSourceProjection() {
		return sourceProjection;
	}

	public void setSourceProjection(String sourceProjection) {
		this.sourceProjection = sourceProjection;
	}

	public boolean isForceAsIs() {
		return forceAsIs;
	}

	public void setForceAsIs(boolean forceAsIs) {
		this.forceAsIs = forceAsIs;
	}

	/**
	 * An unknown layerType name makes LayerType.valueOf throw IllegalArgumentException.
	 * exportAttributes is only replaced when the key is present, so a missing key keeps the
	 * previous array, null for a fresh object.
	 */
	public void loadFromJson(JsonNode n) {
		layerType = LayerType.valueOf(JacksonUtils.optString(n, "layerType", LayerType.LAYER_TYPE_POSTGIS.toString()));
		sourceJdbc = JacksonUtils.optString(n, "sourceJdbc", null);
		sourceOgr = JacksonUtils.optString(n, "sourceOgr", null);
		sourceGdal = JacksonUtils.optString(n, "sourceGdal", null);
		sourceMap = JacksonUtils.optString(n, "sourceMap", null);
		sourcePbf = JacksonUtils.optString(n, "sourcePbf", null);
		sql = JacksonUtils.optString(n, "sql", null);
		minZoom = JacksonUtils.optInt(n,"minZoom", 0);
		maxZoom = JacksonUtils.optInt(n, "maxZoom", 29);
		sourceProjection = JacksonUtils.optString(n, "sourceProjection", null);
		forceAsIs = JacksonUtils.optBoolean(n, "forceAsIs", false);
		if(n.has("exportAttributes")) {
			ArrayNode aea = JacksonUtils.optArray(n, "exportAttributes");
			exportAttributes = new String[aea.size()];
			for(int i = 0; i < aea.size(); i++) {
				// asText turns each element into text, so the number 5 becomes "5".
				exportAttributes[i] = aea.get(i).asText();
			}
		}
	}

	/**
	 * Returns null when sourceOgr is unset or OGR cannot open it. A null bb means no spatial
	 * limit: the SQL gets a world-wide envelope and an always-true condition, and no spatial
	 * filter is set.
	 */
	public OgrOpenResult ogrOpen(BoundingBox bb) {
		// Drivers must be registered before ogr.Open, or it cannot recognise any format.
		ogr.RegisterAll();

		String sourceOgr = getSourceOgr();
		if (sourceOgr == null)
			return null;

		OgrOpenResult or = new OgrOpenResult();
		org.gdal.ogr.DataSource datasource;

		// read data source
		datasource = org.gdal.ogr.ogr.Open(sourceOgr);
		or.datasource = datasource;
		if (datasource == null)
			return null;

		ArrayList<org.gdal.ogr.Layer> layers = new ArrayList<org.gdal.ogr.Layer>();

		if (getSql() != null) {
			String bb_wkt; // envelope expression
			String bb_cond; // SQL condition
			if (bb == null) {
				bb_wkt = "ST_MakeEnvelope(-180, -90, 180, 90, 4326)";
				bb_cond = "1=1";
			} else {
				// Locale.US keeps '.' as the decimal mark, and %f prints six decimals:
				// minLongitude 5.5 and minLatitude 47.2 give "ST_MakeEnvelope(5.500000, 47.200000,
				// ...".
				bb_wkt = String.format(Locale.US, "ST_MakeEnvelope(%f, %f, %f, %f, 4326)", bb.minLongitude,
						bb.minLatitude, bb.maxLongitude, bb.maxLatitude);

				// The condition names a column called geom, so the query must expose a column by
				// that name.
				bb_cond = "geom && " + bb_wkt;
			}

			// "!bbox!" is replaced first without touching "!bbox_cond!", because that placeholder
			// has '_' rather than '!' after "bbox".
			String sql = getSql().replace("!bbox!", bb_wkt).replace("!bbox_cond!", bb_cond);

			if (getLayerType() == LayerType.LAYER_TYPE_POSTGIS)
				sql = "SELECT * FROM (" + sql + ") t WHERE " + bb_cond;

			org.gdal.ogr.Layer layer = datasource.ExecuteSQL(sql);
			layers.add(layer);
		} else {
			for (int i = 0; i < datasource.GetLayerCount(); i++) {
				layers.add(datasource.GetLayerByIndex(i));
			}
		}

		// With SQL this filter applies on top of any box condition in the query.
		if (bb != null)
		{
			for (org.gdal.ogr.Layer layer : layers) {

				SpatialReference src = new SpatialReference();
				src.ImportFromEPSG(4326);

				// A fresh EPSG:4326 reference is built for each layer and serves as the source of
				// the transformation.
				SpatialReference tgt = layer.GetSpatialRef();
				boolean noSrs = tgt == null;
				if (noSrs)
					tgt = src;

				CoordinateTransformation t = new CoordinateTransformation(src, tgt);

				// EPSG:4326 takes latitude first; without a layer SRS the box is used as x/y = lon/lat
				double[] minXy = noSrs ? new double[] { bb.minLongitude, bb.minLatitude }
						: t.TransformPoint(bb.minLatitude, bb.minLongitude);
				double[] maxXy = noSrs ? new double[] { bb.maxLongitude, bb.maxLatitude }
						: t.TransformPoint(bb.maxLatitude, bb.maxLongitude);


				// Only the two corners are transformed, and their results are passed as the
				// minimum and maximum x/y of the filter rectangle.
				layer.SetSpatialFilterRect(minXy[0], minXy[1], maxXy[0], maxXy[1]);
			}
		}

		or.layers = layers.toArray(new org.gdal.ogr.Layer[layers.size()]);
		or.layerInfo = this;
		return or;
	}

	/**
	 * An inner, non-static class, so each instance belongs to a LayerInfo; layerInfo is set to
	 * that same object.
	 */
	public class OgrOpenResult {
		public org.gdal.ogr.DataSource datasource;
		public org.gdal.ogr.Layer[] layers;
		public LayerInfo layerInfo;
	}
}
