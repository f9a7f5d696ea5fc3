/*
 * Defines the shared keys, fixed values and attribute configs used to read and write geocoding
 * results and requests. Most numeric attributes are declared twice: as a PoiAttribConfig built by
 * the factory, and as a String holding that config's id. This lets callers address a value by its
 * plain key or fetch its config. FORMATTERS gathers those configs by id for lookup. The RESOURCE_
 * and COMPUTED_BY_ strings are values for KEY_RESOURCE and KEY_COMPUTED_BY.
 */
package net.fennetro.geocoding;

import static net.fennetro.genui.PoiAttribConfigFactory.createPoiAttribConfigDouble;
import static net.fennetro.genui.PoiAttribConfigFactory.createPoiAttribConfigInt;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.GnssInfoKeys;

public interface GeocodingInfoKeys {
	
	double FORCE_ERRROR_LAT = -34_566_999;
	
	/**
	 * Latitude and longitude keys reuse the GNSS configs' ids, so geocoding data and GNSS data
	 * name coordinates the same way.
	 */
	String KEY_LAT = GnssInfoKeys.KEY_LAT__.getId();
	String KEY_LON = GnssInfoKeys.KEY_LON__.getId();
	
	String KEY_COUNTRY_CODE = "countryCode";
	
	String KEY_LAYER_KEY = "layerKey";
	String KEY_LAYER_NAME = "layerName";
	
	/**
	 * Each String key below is read from the config declared just before it. Java rejects forward
	 * references in these initializers, so a config must stay above the id that reads it.
	 */
	PoiAttribConfig KEY_LAT_SNAPIN__ = createPoiAttribConfigDouble("latSnapin", -90, 90, 9, Double.NaN);
	String KEY_LAT_SNAPIN = KEY_LAT_SNAPIN__.getId();
	
	PoiAttribConfig KEY_LON_SNAPIN__ = createPoiAttribConfigDouble("lonSnapin", -180, 180, 9, Double.NaN);
	String KEY_LON_SNAPIN = KEY_LON_SNAPIN__.getId();
	
	PoiAttribConfig KEY_HTTPCODE__ = createPoiAttribConfigInt("httpCode", 0, 999, 0);
	String KEY_HTTPCODE = KEY_HTTPCODE__.getId();
	
	PoiAttribConfig KEY_MAXDIST__ = createPoiAttribConfigInt("maxDist", 0, 999999, 350);
	String KEY_MAXDIST = KEY_MAXDIST__.getId();
	
	PoiAttribConfig KEY_SIBDISTANCEM__ = createPoiAttribConfigDouble("distanceM", 0, 999, 3, 0);
	String KEY_SIBDISTANCEM = KEY_SIBDISTANCEM__.getId();
	
	PoiAttribConfig KEY_LENGTHM__ = createPoiAttribConfigDouble("lengthM", 0, Double.MAX_VALUE, 3, 0);
	String KEY_LENGTHM = KEY_LENGTHM__.getId();
	
	PoiAttribConfig KEY_AREASQM__ = createPoiAttribConfigDouble("areaSQM", 0, Double.MAX_VALUE, 5, 0);
	String KEY_AREASQM = KEY_AREASQM__.getId();
	
	PoiAttribConfig KEY_ACCURACY__ = createPoiAttribConfigDouble("accuracy", -1, Integer.MAX_VALUE, 3, 0);
	String KEY_ACCURACY = KEY_ACCURACY__.getId();

	PoiAttribConfig KEY_SIB_STATION_OFFSETM__ = createPoiAttribConfigDouble("stationOffsetM", 0, Integer.MAX_VALUE, 3, 0);
	String KEY_SIB_STATION_OFFSETM = KEY_SIB_STATION_OFFSETM__.getId();

	/**
	 * Deprecated configs stay registered in FORMATTERS, so values stored under "offset" and
	 * "station" still resolve to a config.
	 */
	@Deprecated
	PoiAttribConfig KEY_SIB_OFFSET__ = createPoiAttribConfigDouble("offset", 0, Integer.MAX_VALUE, 3, 0);
	@Deprecated
	String KEY_SIB_OFFSET = KEY_SIB_OFFSET__.getId();

	PoiAttribConfig KEY_SIB_STATIONM__ = createPoiAttribConfigDouble("stationM", 0, Double.MAX_VALUE, 3, 0);
	String KEY_SIB_STATIONM = KEY_SIB_STATIONM__.getId();

	PoiAttribConfig KEY_BAUWERK_VONSTATIONM__ = createPoiAttribConfigDouble("vonstation", 0, Double.MAX_VALUE, 3, 0);
	String KEY_BAUWERK_VONSTATIONM = KEY_BAUWERK_VONSTATIONM__.getId();

	PoiAttribConfig KEY_BAUWERK_BISSTATIONM__ = createPoiAttribConfigDouble("bisstation", 0, Double.MAX_VALUE, 3, 0);
	String KEY_BAUWERK_BISSTATIONM = KEY_BAUWERK_BISSTATIONM__.getId();

	PoiAttribConfig KEY_BAUWERK_ABLAENGE__ = createPoiAttribConfigDouble("ab_laenge", 0, Double.MAX_VALUE, 3, 0);
	String KEY_BAUWERK_ABLAENGE = KEY_BAUWERK_ABLAENGE__.getId();

	@Deprecated
	PoiAttribConfig KEY_SIB_STATION__ = createPoiAttribConfigInt("station", 0, Integer.MAX_VALUE, 0);
	@Deprecated
	String KEY_SIB_STATION = KEY_SIB_STATION__.getId();
	
	String KEY_COMPANY_TOKEN = "companyToken";
	
	/**
	 * Values for KEY_COMPUTED_BY.
	 */
	String COMPUTED_BY_ANDROID = "mapsforge";
	String COMPUTED_BY_SERVER = "server";
	String KEY_COMPUTED_BY = "computedBy";
	
	/**
	 * Values for KEY_RESOURCE.
	 */
	String RESOURCE_NETWAKE = "netwake";
	String RESOURCE_NETWAKE_REST = "nwRest";
	String RESOURCE_NETWAKESIB = "netwakeSIB";
	String RESOURCE_NETWAKESM = "netwakeSM";
	String RESOURCE_NETWAKEPLOT = "netwakePLOT";
	String RESOURCE_NETWAKENOMINATIM = "netwakeNominatim";
	String RESOURCE_FENNETRO_GOOGLEV3 = "watcheeREST/GoogleV3";
	String RESOURCE_OSMNOMINATIM = "OSMNominatim";
	String RESOURCE_MAPQUESTNOMINATIM = "MapquestNominatim";
	String RESOURCE_YAHOO = "Yahoo";
	String KEY_RESOURCE = "resource";
	
	//Pattern
	String KEY_HUMANREADABLE_TEMPLATE = "humanReadableTemplate";
	
	String LABEL_FORMAT_SHORT = "SHORT";
	String LABEL_FORMAT_MEDIUM = "MEDIUM";
	String LABEL_FORMAT_LONG = "LONG";
	String LABEL_FORMAT_FULL = "FULL";
	
	//Behaviour, when RG has no gis data
	String KEY_ON_NO_GIS_DATA_RETURN = "onNoGisDataCode";
	int VALUE_ON_NO_GIS_DATA_RETURN = 204; //no content
	
	/**
	 * An anonymous HashMap subclass filled by an instance initializer when the interface is
	 * initialized. It holds every PoiAttribConfig declared here plus the GNSS latitude and
	 * longitude configs, keyed by id. The field is final but the map stays mutable, so a put from
	 * any caller changes it for every user. If two configs ever shared an id, the later put would
	 * replace the earlier one.
	 */
	Map<String, PoiAttribConfig> FORMATTERS = new HashMap<String, PoiAttribConfig>() {
		{
			put(GnssInfoKeys.KEY_LAT__.getId(), GnssInfoKeys.KEY_LAT__);
			put(GnssInfoKeys.KEY_LON__.getId(), GnssInfoKeys.KEY_LON__);
			put(KEY_LAT_SNAPIN__.getId(), KEY_LAT_SNAPIN__);
			put(KEY_LON_SNAPIN__.getId(), KEY_LON_SNAPIN__);
			put(KEY_HTTPCODE__.getId(), KEY_HTTPCODE__);
			put(KEY_SIB_STATION_OFFSETM__.getId(), KEY_SIB_STATION_OFFSETM__);
			put(KEY_SIB_STATIONM__.getId(), KEY_SIB_STATIONM__);
			put(KEY_SIB_OFFSET__.getId(), KEY_SIB_OFFSET__);
			put(KEY_SIB_STATION__.getId(), KEY_SIB_STATION__);
			put(KEY_SIBDISTANCEM__.getId(), KEY_SIBDISTANCEM__);
			put(KEY_BAUWERK_VONSTATIONM__.getId(), KEY_BAUWERK_VONSTATIONM__);
			put(KEY_BAUWERK_BISSTATIONM__.getId(), KEY_BAUWERK_BISSTATIONM__);
			put(KEY_BAUWERK_ABLAENGE__.getId(), KEY_BAUWERK_ABLAENGE__);
			put(KEY_MAXDIST__.getId(), KEY_MAXDIST__);
			put(KEY_ACCURACY__.getId(), KEY_ACCURACY__);
			put(KEY_LENGTHM__.getId(), KEY_LENGTHM__);
			put(KEY_AREASQM__.getId(), KEY_AREASQM__);
		}
	};
	
}
