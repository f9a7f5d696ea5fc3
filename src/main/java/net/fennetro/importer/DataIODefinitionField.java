/*
 * Maps one source attribute (the foreign field id) to one target POI attribute, keeping its
 * settings in a backing GpsData under POI paths. getTargetPath picks the destination: the local
 * path id if it parses as a path, otherwise the attribute config found by attribute id or by path
 * id. toGpsData evaluates the transformation template with the replace-variable context, and an
 * empty template defaults to "${foreignId}". A template that is exactly one macro keeps the
 * source's typed value. Any other template is rendered to text and converted with
 * GpsDataAttribFactory.
 */
package net.fennetro.importer;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.poireplacevariable.PoiReplaceBean;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.PathId;

import org.apache.commons.lang3.StringUtils;

public class DataIODefinitionField
{
	private static final PathId PATHID_FOREIGNFIELD = PathId.POI("foreignFieldId");
	private static final PathId PATHID_POIATTRIBID = PathId.POI("poiAttribId");
	private static final PathId PATHID_POIPATHID = PathId.POI("poiPathId");
	private static final PathId PATHID_TRANSFORMATION = PathId.POI("transformation");
	
	private GpsData gpsData;

	public DataIODefinitionField(GpsData gpsData)
	{
		this.gpsData = gpsData;
	}

	public GpsData getGpsData()
	{
		return this.gpsData;
	}

	public String getForeignFieldId()
	{
		return gpsData.get(PATHID_FOREIGNFIELD, "");
	}

	public DataIODefinitionField setForeignFeildId(String foreignFieldId)
	{
		gpsData.put(PATHID_FOREIGNFIELD, foreignFieldId);
		return this;
	}

	public String getLocalFieldId()
	{
		return gpsData.get(PATHID_POIATTRIBID, "");
	}

	public DataIODefinitionField setLocalFieldId(String localId)
	{
		gpsData.put(PATHID_POIATTRIBID, localId);
		return this;
	}

	public String getlocalPathId()
	{
		return gpsData.get(PATHID_POIPATHID, "");
	}

	public DataIODefinitionField setLocalPathId(String localPathId)
	{
		gpsData.put(PATHID_POIPATHID, localPathId);
		return this;
	}

	public String getTransformation()
	{
		return gpsData.get(PATHID_TRANSFORMATION, "");
	}

	public DataIODefinitionField setTransformation(String transformation)
	{
		gpsData.put(PATHID_TRANSFORMATION, transformation);
		return this;
	}

	/**
	 * The lookup tries the attribute id first and then the path id. It returns null when poiConfig
	 * is null or neither lookup finds a config.
	 */
	private PoiAttribConfig getLocalPoiAttribConfig(PoiConfig poiConfig)
	{
		if (poiConfig != null) {
			String attribId = getLocalFieldId();
			PoiAttribConfig attribConfig;
			if (attribId != null && attribId.length() > 0) {
				attribConfig = poiConfig.getPoiAttribConfig(attribId);
				if (attribConfig != null) {
					return attribConfig;
				}
			}
			String pathIdString = getlocalPathId();
			if (pathIdString != null && pathIdString.length() > 0) {
				attribConfig = poiConfig.getPoiAttribConfig(new PathId(pathIdString));
				if (attribConfig != null) {
					return attribConfig;
				}
			}
		}
		return null;
	}

	public PathId getTargetPath(PoiConfig poiConfig)
	{
		String pathElem = getlocalPathId();
		// A local path id that isn't a valid path is not used directly; the lookup below tries it
		// again as the key of an attribute config.
		if (pathElem.length() > 0 && PathId.isPath(pathElem)) {
			return new PathId(pathElem);
		}
		PoiAttribConfig attribConfig = getLocalPoiAttribConfig(poiConfig);
		if (attribConfig != null) {
			return attribConfig.getGpsDataPathId(null);
		}
		return null;
	}

	/**
	 * Translate attribute in source file into fennetro attribute value
	 * @param gpsData Target gpsData
	 * @param poiConfig Target gpsData poiConfig
	 * @param replVar Replace variable manager for transformation
	 * @param srcValue Input value
	 */
	public void toGpsData(GpsData gpsData, PoiConfig poiConfig, PoiReplaceVariable2 replVar, Object srcValue)
	{
		if (srcValue != null) { // Don't translate "null" attributes
			PathId pathId = getTargetPath(poiConfig);
			// Without a resolvable target the value is dropped without any error.
			if (pathId != null) {
				PoiAttribConfig attribConfig = getLocalPoiAttribConfig(poiConfig);
				String transformation = getTransformation();
				// If transformation is a single macro, do not treat it as string but as value
				if (transformation == null || transformation.length() == 0) {
					// For foreign id "HEIGHT" this gives "${HEIGHT}", a single macro, so the typed
					// source value is kept and not stringified.
					transformation = "${" + getForeignFieldId() + "}";
				}
				if (!isSingleValueTransform(transformation)) {
					// For example "${A} m" with A=12 renders to the text "12 m", which is then
					// converted for the local attribute id.
					gpsData.put(pathId, toAttribValue(attribConfig, replVar.replace(transformation)));
				}
				else {
					// Stripping the markers turns "${HEIGHT}" into the variable name "HEIGHT"; if
					// no bean or no value comes back, nothing is written.
					PoiReplaceBean replBean = replVar.getUntranslated(transformation.replace("${", "").replace("}", ""));
					if (replBean != null) {
						GpsDataAttribValue destValue = replBean.toAttribValue();
						if (destValue != null) {
							gpsData.put(pathId, destValue);
						}
					}
				}
			}
		}
	}

	private boolean isSingleValueTransform(String transformation)
	{
		// "${A}" passes; "${A}${B}" starts and ends correctly but holds two "${", so it is
		// rendered as text instead.
		return transformation.startsWith("${") && transformation.endsWith("}") && StringUtils.countMatches(transformation, "${") == 1;
	}

	private GpsDataAttribValue toAttribValue(PoiAttribConfig attribConfig, Object value)
	{
		// The conversion is keyed by the local attribute id, so an empty id gives the factory an
		// empty key.
		return GpsDataAttribFactory.getInstance().toValue(getLocalFieldId(), value);
	}

}
