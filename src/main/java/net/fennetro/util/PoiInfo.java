/*
 * Holds a poi's attribute values together with the GpsData they belong to, and writes them as one
 * JSON object. Copies made by the copy constructor or clone get cloned attribute values but share
 * the same gpsData reference. When writing, a formatter table is picked from the poi config id:
 * the explicit id of gpsData first, otherwise a guess from gpsData, otherwise a guess from this
 * object's own values. A lazily created set records migrated attribute names.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;

public class PoiInfo extends GpsDataObjectValue {
	
	/**
	 * Transient, so neither this set nor gpsData is part of Java serialization.
	 */
	transient Set<String> migratedAttrNames = null;
	
	transient GpsData gpsData;
	
	
	public PoiInfo(Map<String, ? extends Object> valueMap, GpsData gpsData) {
		super(valueMap);
		setGpsData(gpsData);
	}
	
	public PoiInfo(GpsData gpsData) {
		super();
		setGpsData(gpsData);
	}	

	/**
	 * Entries with a null value are skipped, so the copy has no key for them.
	 */
	public PoiInfo(PoiInfo other) {
		gpsData = other.gpsData;
		for(Map.Entry<String, GpsDataAttribValue> entry : other.getValueMap().entrySet()) {
			GpsDataAttribValue val = entry.getValue();
			if (val != null) {
				getValueMap().put(entry.getKey(), val.clone());
			}
		}
	}	
		
	
	public void setGpsData(GpsData gpsData)  {
		this.gpsData = gpsData; 
	}

	@Override
	public GpsDataAttribValue clone() {
		return new PoiInfo(this);
	}
	/**
	 * This adds the given attribute to the set of migrated attribute names.
	 *
	 * @param name attribute name
	 */
	protected void addMigratedAttrName(String name) {
		if (migratedAttrNames == null) {
			migratedAttrNames = new HashSet<>();
		}
		migratedAttrNames.add(name);
	}


	protected Collection<String> getMigratedAttrNames() {
		// With nothing recorded, a fresh empty set is returned; adding to it records nothing here.
		return migratedAttrNames != null ? migratedAttrNames : new HashSet<>();
	}


	protected void clearMigratedAttrNames() {
		migratedAttrNames =  null;
	}

 
   /**
    * @return the poi config id of the gpsData, explicit or guessed, or null without gpsData
    */
	private String getPoiConfigId() {
		String poiConfigId = null;
		if (gpsData == null) {
			poiConfigId = null;
		} else {
			// always prefer the explcit one
			if (gpsData.hasPoiUniqueIdValid()) {
				// we have an explicit poi type
				poiConfigId = gpsData.getPoiUniqueId();

			} else {
				poiConfigId = GpsDataKeys.guessPoiConfigId(gpsData, null);
			}
		}
		return poiConfigId;
	}
	
	private Map<String, PoiAttribConfig> getFormatter() {
		new GpsData();

		Map<String, PoiAttribConfig> formatTarget = null;


		String poiConfigId = getPoiConfigId();

		if (poiConfigId == null) {
			// Reached with no gpsData or when guessing from gpsData gives null; guesses again from
			// this object's own value map.
			poiConfigId = GpsDataKeys.guessPoiConfigId(this.getValueMap(), null, "global/gp_telematic", true);
		}
				
		// Empty and unrecognised ids both fall back to FORMATTERS_POI; for example
		// "global/gp_telematic_sd" selects FORMATTERS_SD_FULL.
		if (poiConfigId == null || poiConfigId.length() == 0) {
			formatTarget = GpsDataKeys.FORMATTERS_POI;
		} else if ("global/gp_telematic_wd".equals(poiConfigId)) {
			formatTarget = GpsDataKeysTelematicWd.FORMATTERS_WD_FULL ;
		} else if ("global/gp_telematic".equals(poiConfigId)) {
			formatTarget = GpsDataKeysTelematic.FORMATTERS_TELEMATIC;
		} else if ("global/gp_telematic_sd".equals(poiConfigId)) {
			formatTarget = GpsDataKeysTelematicSd.FORMATTERS_SD_FULL;
		} else {
			formatTarget = GpsDataKeys.FORMATTERS_POI;
		}			
		return formatTarget;
	}
	    
	
	 @Override
	 public void writeValue(JsonGenerator jsonGen, GpsDataSerializationOptions opts) throws IOException {
		jsonGen.writeStartObject();
		// Chosen anew on every write, so a later setGpsData or change to the values affects the
		// next output.
		Map<String, PoiAttribConfig> formatter = getFormatter();
		GpsDataAttribFactory.getInstance().writeMap(jsonGen, getValueMap(), opts, formatter);
		jsonGen.writeEndObject();
	 }
	 
	 

}
