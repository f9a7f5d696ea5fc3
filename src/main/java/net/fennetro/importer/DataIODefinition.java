/*
 * Represents an import mapping whose name and target POI type id live in a backing GpsData,
 * together with a list of field mappings. importData passes the file to GeoToolsHelper, which
 * calls importFeature once for each placemark it reads. importFeature builds a new GpsData for the
 * configured POI type and adds the placemark geometry to its extended data under "_geometry". For
 * each extended-data key, every field whose foreign id matches the key writes its value through a
 * shared replace-variable context. The finished record is then handed to the callback.
 */
package net.fennetro.importer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.PoiReplaceGenericObjectBean;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.PathId;
import net.fennetro.util.FennetroRtException;

public class DataIODefinition
{
	private static final PathId PATHID_NAME = PathId.POI("name");
	private static final PathId PATHID_POIUNIQUEID = PathId.POI("metaList_poiUniqueId");

	private GpsData gpsData;
	/**
	 * Field mappings in insertion order; several may share one foreign id, and then each of them
	 * is applied.
	 */
	private List<DataIODefinitionField> fields = new ArrayList<>();

	public interface ImportCallback
	{
		void importData(GpsData gpsdata) throws Exception;
	}

	public DataIODefinition(GpsData gpsData)
	{
		this.gpsData = gpsData;
	}

	public String getGuid()
	{
		return gpsData.getGuid();
	}

	public DataIODefinition setName(String name)
	{
		gpsData.put(PATHID_NAME, name);
		return this;
	}

	public String getName()
	{
		return gpsData.get(PATHID_NAME, "");
	}

	public String getTargetPoiUniqueId()
	{
		return gpsData.get(PATHID_POIUNIQUEID, "");
	}

	public void setTargetPoiUniqueId(String poiUniqueId)
	{
		gpsData.put(PATHID_POIUNIQUEID, poiUniqueId);
	}

	public void addField(DataIODefinitionField field)
	{
		fields.add(field);
	}

	public void addField(GpsData gpsdata)
	{
		addField(new DataIODefinitionField(gpsdata));
	}

	public Stream<DataIODefinitionField> findFieldByForeignFieldId(String srcFieldId)
	{		
		// Matching ignores case, so the key "HEIGHT" selects a field whose foreign id is "height";
		// the stream is lazy and reads the list only when consumed.
		return this.fields.stream().filter( (field) -> { return field.getForeignFieldId().toLowerCase().equals(srcFieldId.toLowerCase()); });
	}

	public void importData(File file, PoiConfig poiConfig, I_FennetroResolver poiResolver, ImportCallback callback) throws Exception
	{
		GeoToolsHelper helper = new GeoToolsHelper();
		try {
			// readAllFeatures logs a failure inside one file and moves on, so errors reach the
			// catch below only when sources can't be listed or no file was read at all.
			helper.readAllFeatures(file, placemark -> importFeature(placemark, poiConfig, poiResolver, callback));
		}
		catch (Throwable e) {
			throw new FennetroRtException(ErrorCode.INTERNAL, "Failed to import data", e);
		}
	}

	private void importFeature(KmlPlacemark placemark, PoiConfig poiConfig, I_FennetroResolver resolver, ImportCallback callback) throws Exception
	{
		GpsData gpsData = new GpsData(true);

		gpsData.setPoiUniqueId(poiConfig.getPoiUniqueId());
		
		// Add geometry to extendedData
		Map<String, Object> extendedData = placemark.getExtendedData();
		if (placemark.mGeometry != null) {
			// The geometry becomes an ordinary source key, so a field with foreign id "_geometry"
			// or a "${_geometry}" transformation can map it.
			extendedData.put("_geometry", placemark.mGeometry);
		}
		
		PoiReplaceOptions options = new PoiReplaceOptions();
		PoiReplaceGenericObjectBean rootObject = new PoiReplaceGenericObjectBean(extendedData, resolver, options);
		// The bean and the replacer share one options object, so the replacer resolves variables
		// against this placemark's extended data.
		PoiReplaceVariable2 replVar = new PoiReplaceVariable2(resolver, rootObject, options);

		for (Map.Entry<String, Object> entry : extendedData.entrySet()) {
			// Keys with no matching field are ignored, and target attributes with no matching key
			// stay unset.
			findFieldByForeignFieldId(entry.getKey()).forEach( (field) -> { field.toGpsData(gpsData, poiConfig, replVar, entry.getValue()); } );
		}
		
		// Called once per placemark, even if no field matched.
		callback.importData(gpsData);
	}

}
