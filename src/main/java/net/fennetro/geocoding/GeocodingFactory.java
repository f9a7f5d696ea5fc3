package net.fennetro.geocoding;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.UrlBuffer;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Factory for GeocodingInfo objects; the decoder class is looked up by layer key, e.g. "overlay_nominatim" -> GeocodingAddrInfo
 *
 */
public class GeocodingFactory {

	/**
	 * Default separator and assign characters, passed on by every overload that does not take its
	 * own pair.
	 */
	public final static transient                                 char   RESTCSV_SEPARATOR               = ',';
	public final static transient                                 char   RESTCSV_ASSIGNCHAR              = '=';
	public final static transient                                 String KEY_OVERLAY_NOMINATIM           = "overlay_nominatim";
	public final static transient                                 String KEY_OVERLAY_PLOT                = "overlay_plot";
	public final static transient                                 String KEY_OVERLAY_SIB                 = "overlay_sib";
	public final static transient                                 String KEY_OVERLAY_SIBBUILDING         = "overlay_sibbuilding";
	public final static transient                                 String KEY_OVERLAY_SIB2                = "overlay_sib2";
	public final static transient                                 String KEY_OVERLAY_SM                  = "overlay_sm";
	public final static transient                                 String KEY_OVERLAY_FORSTBESTAND        = "overlay_forstbestand";
	public final static transient                                 String KEY_OVERLAY_FORSTBESTAND_FORSTBW= "overlay_forstbestand-forstbw";

	/**
	 * Canonical layer key to decoder class name; a name without a dot is later prefixed with this
	 * class's package.
	 */
	private Map<String/* layerkey */, String/*class name*/> layerKeyClassMap = new TreeMap<>();
	/**
	 * Any registered name (layer key, internal attribute or CSV key) to its canonical layer key;
	 * all lookups are TreeMap gets, which throw on a null key, so callers check for null first.
	 */
	private Map<String/*any name*/, String/*canonical layerKey*/>     layerKeyLookupMap      = new TreeMap<>();
	/**
	 * Layer key or internal attribute to the gps_data.csv key registered with it.
	 */
	private Map<String/*any name*/, String/*gps_data.csv key*/>       gpsDataCsvKeyLookupMap      = new TreeMap<>();
	/**
	 * Layer key, internal attribute or CSV key to the internal attribute; a later add for the same
	 * key overwrites an earlier entry.
	 */
	private Map<String/*any name*/, String/*internal rest attrib*/>   internalAttribLookupMap = new TreeMap<>();
	/**
	 * Exact registered CSV keys and internal attributes, checked by the is*Key methods before they
	 * fall back to naming patterns.
	 */
	private Set<String>/*gps_data.csv full keys*/               gpsDataCsvKeySet = new TreeSet<>();
	private Set<String>/*internal rest*/                        internalAttribSet     = new TreeSet<>();	
	/**
	 * Host used for forward geocoding; the instance getter returns this static constant.
	 */
	public final static transient                                 String serverNameReverseGeocode = "gis-root.mapsrv.example";
	public String getServerNameReverseGeocode() { return serverNameReverseGeocode; }

	/**
	 * Registers 8 entries covering 7 distinct layer keys; a second add for the same layer key
	 * replaces that key's entries in the class and attribute maps.
	 */
	protected GeocodingFactory() {
				// nominatim - e.g. "postcode", "_immediate_road", "region", "country_code"
				add(KEY_OVERLAY_NOMINATIM, "_address"/*e.g."addr"*/, "_address", "GeocodingAddrInfo");
				// Second nominatim entry: after it, internalAttribLookupMap maps
				// "overlay_nominatim" to "addr", while both "addr" and "_address" still resolve to
				// the layer key.
				add(KEY_OVERLAY_NOMINATIM, "addr", "_address", "GeocodingAddrInfo");

				// buildingCluster, plot etc
				add(KEY_OVERLAY_PLOT, "plotNumber", "plotNumber", "GeocodingPlotInfo");
				
				// sibDetails = "HNO" (number and street, alt.: "PLZ")
				add(KEY_OVERLAY_SIB, GpsData.KEY_SIBDETAILS, GpsData.KEY_SIBDETAILS, "GeocodingSibInfo");
				// SIB2 reuses the SIB decoder class under its own layer key and attribute names.
				add(KEY_OVERLAY_SIB2, "sibDetails2", "sibDetails2", "GeocodingSibInfo");

				add(KEY_OVERLAY_SM, "overlay_sm_humanReadableLabel", "overlay_smCsv", "GeocodingStrassenmeistereiInfo");

				add(KEY_OVERLAY_FORSTBESTAND, "overlay_forstbestand_humanReadableLabel", "overlay_forstbestandCsv", "GeocodingForstbestandInfo");
				add(KEY_OVERLAY_FORSTBESTAND_FORSTBW, KEY_OVERLAY_FORSTBESTAND_FORSTBW + "_humanReadableLabel", KEY_OVERLAY_FORSTBESTAND_FORSTBW + "Csv", "GeocodingForstbestandInfo");
	}
	/**
	 * Lazy singleton; the lock on the class object means concurrent first calls still create only
	 * one instance.
	 */
	public static GeocodingFactory instance() {
		synchronized(GeocodingFactory.class) {
			if (theInstance == null) {
				theInstance = new GeocodingFactory();
			}
			return theInstance;
		}
	}
	protected static GeocodingFactory theInstance;

	/**
	 * Links the three names of one layer in every direction, e.g. add("overlay_plot",
	 * "plotNumber", "plotNumber", ...) makes toLayerKey("plotNumber") return "overlay_plot" and
	 * toGpsDataCsvKey return "plotNumber" for either name.
	 */
	private void add(String layerKey, String internalIsasmallAttribRealQuickAndDitry__TODO, String gpsDataCsvAttrib, String decoderClass) {
		layerKeyClassMap.put(layerKey, decoderClass);
		layerKeyLookupMap.put(layerKey, layerKey); // "obvious" known layerKey
		layerKeyLookupMap.put(internalIsasmallAttribRealQuickAndDitry__TODO, layerKey);
		layerKeyLookupMap.put(gpsDataCsvAttrib, layerKey);
		gpsDataCsvKeyLookupMap.put(layerKey, gpsDataCsvAttrib);
		gpsDataCsvKeyLookupMap.put(internalIsasmallAttribRealQuickAndDitry__TODO, gpsDataCsvAttrib);
		internalAttribLookupMap.put(layerKey, internalIsasmallAttribRealQuickAndDitry__TODO);
		internalAttribLookupMap.put(internalIsasmallAttribRealQuickAndDitry__TODO, internalIsasmallAttribRealQuickAndDitry__TODO);
		internalAttribLookupMap.put(gpsDataCsvAttrib, internalIsasmallAttribRealQuickAndDitry__TODO);
		internalAttribSet.add(internalIsasmallAttribRealQuickAndDitry__TODO);
		gpsDataCsvKeySet.add(gpsDataCsvAttrib);
	}
	/**
	 * Reads geocoding settings from an account property whose key carries the layer key in its
	 * second '&' token, e.g. "x&overlay_plot.reverseGeocode" gives
	 * GeocodingMeta.parse("overlay_plot", value).
	 */
	public GeocodingMeta getMetaFromAccountProperty(PropertyPair pp) {
		// Empty tokens are kept, so "&&" still yields a second token, which is then an empty
		// string without ".reverseGeocode" and returns null.
		String[] split = StringUtils.splitPreserveAllTokens(pp.getKey(), "&");
		if (split.length < 2) return null;
		int index = split[1].indexOf(".reverseGeocode");
		if (index < 0) return null;
		// The part before ".reverseGeocode" is the layer key, and the property value is the text
		// GeocodingMeta parses.
		GeocodingMeta geocodingMeta = GeocodingMeta.parse(split[1].substring(0, index), pp.getValue());
		geocodingMeta.setInfoLabelTransient(pp.getInfo());
		return geocodingMeta;
	}
	/**
	 * Resolves through the lookup map first and otherwise derives the key from the name:
	 * "overlay_fooCsv" and "overlay_foo_humanReadableLabel" both give "overlay_foo", while an
	 * unregistered "plotNo" gives null.
	 */
	public String toLayerKey(String nameOrKey) {
		if (nameOrKey == null || nameOrKey.length() == 0) return null;
		String ret = layerKeyLookupMap.get(nameOrKey);
		if (ret != null) return ret;
		// Without the prefix, a name that is not in the map cannot be turned into a layer key.
		if (!nameOrKey.startsWith("overlay_")) return null; // nameOrKey is no "overlay_" attribute -> not a known reverse geocoding key
		// Every occurrence of the suffix is removed, not only a trailing one.
		ret = nameOrKey.replace("_humanReadableLabel", "");
		if (ret.endsWith("Csv")) {
			ret = ret.substring(0, ret.length() - "Csv".length()); // cut off
		}
		return ret;
	}
	/**
	 * The layer key or second name wins over key; for an unregistered key, e.g. ("overlay_foo",
	 * null), "Csv" is appended to give "overlay_fooCsv", and a key already ending in "Csv" is
	 * returned unchanged.
	 */
	public String toGpsDataCsvKey(String key, String layerKeyOrKey) {
		String ret = null;
		if (layerKeyOrKey != null && layerKeyOrKey.length() > 0) {
			ret = gpsDataCsvKeyLookupMap.get(layerKeyOrKey);
			if (ret != null) return ret;
		}
		// The second name is checked before this guard, so a registered layer key still resolves
		// when key is null.
		if (key == null || key.length() <= 0) return null;
		ret = gpsDataCsvKeyLookupMap.get(key);
		if (ret != null) return ret;
		if (!key.endsWith("Csv")) {
			return key + "Csv";
		} else {
			return key;
		}
	}
	/**
	 * A key counts as known when it matches either the CSV naming or the internal attribute
	 * naming, registered or not.
	 */
	public boolean isKnownGeocodingKey(String key) {
		if (isGpsDataCsvKey(key)) return true;
		if (isInternalReverseGeocodeKey(key)) return true;
		return false;
	}
	/** 
	 * @return true: e.g. for "sibDetails", "overlay_sibCsv" - CAN return true for STILL UNKNOWN pieces!
	 */
	public boolean isGpsDataCsvKey(String key) {
		// The guard also keeps a null key away from the TreeSet lookup, which would throw.
		if (key == null || key.length() == 0) return false;
		if (gpsDataCsvKeySet.contains(key)) return true;
		
		// not (yet) listed?
		if (key.startsWith("overlay_") && key.endsWith("Csv")) return true; // würde auch noch nicht bekannte akzeptieren
		return false;
	}
	
	/**
	 * Registered internal attributes match exactly; otherwise any "overlay_" key not ending in
	 * "Csv" matches, so "overlay_foo" is accepted even though no layer registers it.
	 */
	public boolean isInternalReverseGeocodeKey(String key) {
		if (key == null || key.length() == 0) return false;
		if (internalAttribSet.contains(key)) return true;
		
		// not (yet) listed?
		
		if (key.startsWith("overlay_") && !key.endsWith("Csv")) return true; // CAUTION: this also would accept still unknown pieces!
		// For keys that contain "overlay_" without starting with it, both searches start at index
		// 8 (the prefix length) of the whole key: a '/' from there on rejects, and otherwise an
		// '_' from there on accepts.
		if (!key.contains("overlay_")) return false;
		if (-1 != key.indexOf('/', "overlay_".length())) return false;
		if (-1 != key.indexOf('_', "overlay_".length())) return true;
		return false;
	}
	
	/**
	 * Uses the same lookup order as toGpsDataCsvKey but falls back to the label suffix, e.g.
	 * ("overlay_foo", null) gives "overlay_foo_humanReadableLabel" and ("overlay_nominatim", null)
	 * gives "addr".
	 */
	public String toInternalAttribName(String key, String layerKeyOrKey) {
		String ret = null;
		if (layerKeyOrKey != null && layerKeyOrKey.length() > 0) {
			ret = internalAttribLookupMap.get(layerKeyOrKey);
			if (ret != null) return ret; 
		}
		if (key == null || key.length() <= 0) return null;
		ret = internalAttribLookupMap.get(key);
		if (ret != null) return ret;
		return "" + key + "_humanReadableLabel";
	}
	
	/**
	 * True for every registered name and for any unregistered "overlay_" name, because toLayerKey
	 * derives a key for those.
	 */
	public boolean isReverseGeocode(String extendedKey) {
		String layerKey = toLayerKey(extendedKey);
		return layerKey != null;
	}
	private static Logger log = LoggerFactory.getLogger("GeocodingFactory");
	/**
	 * A direct hit needs the canonical layer key; any other registered or "overlay_"-pattern name
	 * is resolved first, and a derived key that has no class gives null.
	 */
	public String toClazzLegacy(String layerKey) {
		if (layerKey == null) return null;
		String ret = layerKeyClassMap.get(layerKey);
		if (ret != null) return ret;
		layerKey = toLayerKey(layerKey);  // resolve key/name
		if (layerKey == null) return null;
		return layerKeyClassMap.get(layerKey);
	}
	
	/**
	 * Deprecated overloads wrap a bare layer key in a new GeocodingMeta and delegate; the
	 * non-deprecated ones fill in no inputId and the default separators.
	 */
	@Deprecated public GeocodingInfo getGeocodingInfo(String layerKey, String requestData, boolean allowCreate, ReverseOptions opt_options) {
		return getGeocodingInfo(new GeocodingMeta(layerKey), requestData, allowCreate, opt_options);
	}
	public GeocodingInfo getGeocodingInfo(GeocodingMeta geocodingMeta, String requestData, boolean allowCreate, ReverseOptions opt_options) {
		return getGeocodingInfo(geocodingMeta, null, requestData, allowCreate, RESTCSV_SEPARATOR, RESTCSV_ASSIGNCHAR, opt_options);
	}
	@Deprecated public GeocodingInfo getGeocodingInfo(String layerKey, String inputId, String requestData, boolean allowCreate, ReverseOptions opt_options) {
		return getGeocodingInfo(new GeocodingMeta(layerKey), inputId, requestData, allowCreate, opt_options);
	}
	public GeocodingInfo getGeocodingInfo(GeocodingMeta geocodingMeta, String inputId, String requestData, boolean allowCreate, ReverseOptions opt_options) {
		return getGeocodingInfo(geocodingMeta, inputId, requestData, allowCreate, RESTCSV_SEPARATOR, RESTCSV_ASSIGNCHAR, opt_options);
	}

	/**
	 * Returns the registered decoder built from the rest-csv requestData; an unregistered layer
	 * yields a generic info only when allowCreate is set, otherwise null.
	 */
	public GeocodingInfo getGeocodingInfo(GeocodingMeta geocodingMeta, String inputId, String requestData, boolean allowCreate, char separator, char assignChar, ReverseOptions opt_options) {
		String clazz = toClazzLegacy(geocodingMeta.getTargetLayerKey());
		if (clazz == null) {
			if (allowCreate) {
				GeocodingInfo ret = createGeocodingGenericInfo(geocodingMeta, requestData, separator, assignChar, opt_options);
				if (inputId != null && inputId.length() > 0) {
					ret.setInputId(inputId);
				}
				return ret;
			}
			return null;
		}
		// E.g. "GeocodingPlotInfo" becomes "net.fennetro.geocoding.GeocodingPlotInfo", while fully
		// qualified names are loaded as given.
		if (!clazz.contains(".")) clazz = "net.fennetro.geocoding." + clazz;			// default package
		GeocodingInfo ret = null;
		
		{
			try {
				// sub classes like GeocodingAddrInfo are created with (String requestData, char separator, char assignChar, ReverseOptions options)
				ret = (GeocodingInfo) Class.forName(clazz)
						.getConstructor(String.class/*rest-csv*/, char.class, char.class, ReverseOptions.class)
						.newInstance(requestData, separator, assignChar, opt_options);
				// An empty inputId is not set, so whatever the constructor left stays in place.
				if (inputId != null && inputId.length() > 0) {
					ret.setInputId(inputId);
				}
			} catch (Throwable e) {
				// Missing classes, a missing constructor with that signature, or an exception
				// thrown by the constructor all end up here as a logged error and a null result.
				log.error("Can't create class " + clazz + ", layerKey=" + geocodingMeta + ", csvRest=" + requestData + ": " +  e.toString()); 
				return null; // ### RET ###
			}
		}
		return ret;
	}
	@Deprecated
	public GeocodingGenericInfo createGeocodingGenericInfo(String layerKey, String value) {
		GeocodingGenericInfo genericInfo = createGeocodingGenericInfo(GeocodingMeta.parse(layerKey, null), value, RESTCSV_SEPARATOR, RESTCSV_ASSIGNCHAR, null);
		return genericInfo;
	}
	/**
	 * Parsing is done by GeocodingGenericInfo for the meta's target layer key; the meta's other
	 * settings are not used here.
	 */
	public GeocodingGenericInfo createGeocodingGenericInfo(GeocodingMeta geocodingMeta, String requestData, char separator, char assignChar, ReverseOptions opt_options) {
		GeocodingGenericInfo genericInfo = GeocodingGenericInfo.parseCsv(geocodingMeta.getTargetLayerKey(), requestData, separator , assignChar, opt_options);
		return genericInfo;
	}	
	/**
	 * Deprecated: wraps the layer key in a GeocodingMeta; the last argument is handed back
	 * unchanged as the callback's second argument.
	 */
	@Deprecated
	public GeocodingInfo getReverseGeocoding(String layerKey, String inputId, double lati, double longi, ReverseOptions options, I_GeocodingRestCb llConnector, Object theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex) {
		return getReverseGeocoding(new GeocodingMeta(layerKey), inputId, lati, longi, options, llConnector, theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex);
	}
	/** Runs in a separate thread if options.isSeparateThread(), otherwise synchronously; the callback (if any) gets the result, or null on failure. */
	public GeocodingInfo getReverseGeocoding(GeocodingMeta geocodingMeta, String inputId, double lati, double longi, ReverseOptions options, I_GeocodingRestCb llConnector, Object theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex) {
		// A null options object means synchronous execution with default settings.
		if (options == null) options = new ReverseOptions();
		try {
			// In the threaded case the return value is the async method's null, and the result
			// reaches the caller only through llConnector.
			if (options.isSeparateThread()) {
				return getReverseGeocodingAsync(geocodingMeta, inputId, lati, longi, options, llConnector, theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex);
			} else {
				GeocodingInfo ret = getReverseGeocodingSync(geocodingMeta, inputId, lati, longi, options);
				if (llConnector != null) {
					llConnector.onGeocodingResult(ret, theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex);
				}
				return ret; // optional result
			}
		} catch (Throwable e) {
			if (llConnector != null) {
				llConnector.onGeocodingResult(null, theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex);
			}
			return null;
		}
	}
	/**
	 * Returns null at once; the worker thread does the blocking request and reports the result, or
	 * null after any Throwable, to llConnector, so with no callback the result is dropped.
	 */
	@Deprecated
	public GeocodingInfo getReverseGeocodingAsync(final GeocodingMeta metaInfos, final String inputId, final double lat, final double lon, final ReverseOptions opt_options, final I_GeocodingRestCb llConnector, final Object theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex) {
		// Blocking synchronous HttpRequest -- running into timeouts if connection is slow...
		new Thread(new Runnable() {
			public void run() {
				try {
					GeocodingInfo geocodingInfo = getReverseGeocodingSync(metaInfos, inputId, lat, lon, opt_options);
					if (llConnector != null) {
						llConnector.onGeocodingResult(geocodingInfo, theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex); // optional result
					}
				} catch (Throwable e) {
					if (llConnector != null) {
						llConnector.onGeocodingResult(null, theOriginatorWhichFunnyLlConnectorCanUseAsKeyKeyValueLookupIndex);
					}
				}
			}
		}).start();
		return null;
	}	
	@Deprecated
	public GeocodingInfo getReverseGeocodingSync(String layerKey, String inputId, double lati, double longi, ReverseOptions opt_options) {
		return getReverseGeocodingSync(new GeocodingMeta(layerKey), inputId, lati, longi, opt_options);
	}
	/**
	 * The string literal is compared against getMethod, so a null or unknown method is logged and
	 * yields null instead of throwing.
	 */
	public GeocodingInfo getReverseGeocodingSync(GeocodingMeta metaInfos, String inputId, double lati, double longi, ReverseOptions opt_options) {
		if ("mapsrv".equals(metaInfos.getMethod())) {
			return getReverseGeocodingMapsrv(metaInfos, inputId, lati, longi, opt_options);
		}
		if ("getfeatureinfo".equals(metaInfos.getMethod())) {
			return getReverseGeocodingWMSFeatureInfo(metaInfos, inputId, lati, longi, opt_options);
		}
		log.error("Geocoding method " + metaInfos.getMethod() + " not implemented");
		return null;
	}
	/**
	 * Queries a WMS server for the features at one point and copies the attributes of the first
	 * FIELDS element into a generic info; it returns null when only both coordinates are null
	 * markers, or on a bad meta, an HTTP error or a parse failure.
	 */
	public GeocodingInfo getReverseGeocodingWMSFeatureInfo(GeocodingMeta metaInfos, String inputId, double lati, double longi, ReverseOptions opt_options) {
		if (FennetroConstants.isNull(lati) && FennetroConstants.isNull(longi)) return null;
		if (opt_options == null) opt_options = new ReverseOptions();

		// WMS GetFeatureInfo request; the result attributes are read from the "FIELDS" element of the XML response

		String server =    metaInfos.getServer();
		List<String> layers =    metaInfos.getLayers();
		String labelTemplate = metaInfos.getLabelTemplate();
		// All of server, a non-empty layer list and the label template are needed before a request
		// is sent.
		if (server == null || layers == null || layers.size() == 0 || labelTemplate == null) {
			log.error("Invalid GeocodingMeta for GetFeatureInfo " + metaInfos);
			return null;
		}
		try {
			UrlBuffer sb = new UrlBuffer(64);
			sb.appendRaw(server);               																// server URL without "?"
			sb.append("SERVICE", "WMS");
			sb.append("VERSION", "1.1.0");
			sb.append("REQUEST", "GetFeatureInfo");
			sb.append("LAYERS", String.join(",", layers));
			sb.append("QUERY_LAYERS", String.join(",", layers));
			sb.append("SRS", "EPSG:4326");
			// BBOX params are in lon-lat order (x-y)
			sb.append("BBOX", "" + (longi-0.00045045045045045046) + "," + (lati-0.00045045045045045046) + "," + (longi + 0.00045045045045045046) + "," + (lati + 0.00045045045045045046));
			// The feature is queried at pixel (128,128), the centre of a 256x256 image whose BBOX
			// spans 0.00045045… degrees on each side of the point, e.g. lat 48, lon 9 gives
			// roughly "8.99955,47.99955,9.00045,48.00045".
			sb.append("X", "128");
			sb.append("Y", "128");
			sb.append("WIDTH", "256");
			sb.append("HEIGHT", "256");
			sb.append("FORMAT", "image/png");
			sb.append("INFO_FORMAT", "text/xml");

			RestHttpRequestData httpReq = new RestHttpRequestData(sb.toString(), opt_options.getTimeoutMillis());
			// With this off, error statuses come back as a response and are handled by the isOk
			// check below instead of as exceptions.
			httpReq.setThrowExceptionOnHttpStatusError(false);
			RestHttpResponseData httpResp = RestClientFactory.getRestClient().invokeServer(httpReq);
			if (httpResp.isOk()) {

				GeocodingGenericInfo ret = new GeocodingGenericInfo(metaInfos.getTargetLayerKey());
				ret.setHumanReadableTemplate(labelTemplate);

				// The response bytes are parsed as XML through the factory defined below.
				Document doc = newSecureDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(httpResp.getResponse()));
				// Only the first FIELDS element is read; any further matches are ignored.
				Node itNode = doc.getElementsByTagName("FIELDS").item(0);
				if (itNode == null) {
					// yes, this is not a real error (if result is empty)
					return new GeocodingGenericInfo(metaInfos.getTargetLayerKey()); // ### RET ### tag "FIELDS" missing because feature missing at layer
				}
				NamedNodeMap atts = itNode.getAttributes();
				// Each XML attribute name becomes a property key holding its raw string value.
				for (int i = 0; i < atts.getLength(); ++i) {
					Node att = atts.item(i);

					String key = att.getNodeName();
					ret.putDirect(key, new GpsDataTrivialValue(att.getNodeValue()));
				}

				return ret; // ### RET ###
			} else {
				log.warn("GetFeatureInfo failed for " + metaInfos + ": " + httpResp.getStatusCode());
			}
		} catch (Throwable e) {
			log.warn("ReverseGeocode failed for " + metaInfos + ": " + e.getMessage()); // fail = log + noop
		}

		return null;
	}

	// keeps the parser from resolving external entities and DTDs of server responses
	public static DocumentBuilderFactory newSecureDocumentBuilderFactory() {
		// Each feature that the parser rejects is skipped on its own, so the others are still
		// turned off and the factory is returned either way.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setXIncludeAware(false);
		String[] features = { "http://xml.org/sax/features/external-general-entities", "http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
		}
		return factory;
	}

	/**
	 * Builds an empty decoder for the layer to get its request URL, sends the request, and on
	 * success replaces it with a decoder filled from the response body.
	 */
	public GeocodingInfo getReverseGeocodingMapsrv(GeocodingMeta metaInfos, String inputId, double lati, double longi, ReverseOptions opt_options) {
		if (FennetroConstants.isNull(lati) && FennetroConstants.isNull(longi)) return null;
		if (opt_options == null) opt_options = new ReverseOptions();
		try {
			// requestData is null here, so this instance only supplies getGeocodingUrl and serves
			// as the fallback result.
			GeocodingInfo geocoding = getGeocodingInfo(metaInfos, inputId, null, true, opt_options);
			if (geocoding == null) {
				log.warn("Reverse geocode failed, GeocodingInfo is null for layerKey=" + metaInfos.getTargetLayerKey());
				return null;
			}
			// The URL is kept so that it can be stored on the result and logged on failure.
			String geocodingUrl = geocoding.getGeocodingUrl(lati, longi, opt_options).toString();

			RestHttpRequestData httpRequestData = new RestHttpRequestData(geocodingUrl, opt_options.getTimeoutMillis());
			// The token is sent as a Bearer header only when the options report an access key.
			if (opt_options.hasAccessKey()) {
				httpRequestData.addHeader("Authorization", "Bearer " + opt_options.getAccessToken());
			}
			httpRequestData.setThrowExceptionOnHttpStatusError(false);

			RestHttpResponseData response = RestClientFactory.getRestClient().invokeServer(httpRequestData);
			if (response.isOk()) {
				// Address layers get XML in the response, and parseFromOsmXml receives the
				// options' country code and the coordinates as strings; every other layer is
				// re-created from the body read as rest-csv.
				if (!(geocoding instanceof GeocodingAddrInfo)) {
					// plot etc. parsing
					geocoding = getGeocodingInfo(metaInfos, response.getResponseStr(), true, opt_options);
				} else {
					geocoding = GeocodingAddrInfo.parseFromOsmXml(
							opt_options.getCountryCode()/*!*/, "" + lati, "" + longi, "xml",
							response.getResponse());
				}

				if (inputId != null && inputId.length() > 0) {
					geocoding.setInputId(inputId);
				}
				// A fixed country code from the options overrides whatever the response contained.
				String countryCodeFixed = opt_options.getCountryCodeFixed();
				if (countryCodeFixed != null && countryCodeFixed.length() > 0) {
					geocoding.setCountryCode(countryCodeFixed); // not from remote
				}
				geocoding.setReverseOptions(opt_options);
				geocoding.setHttpCode(response.getStatusCode());
				geocoding.setUrl(geocodingUrl);
				return geocoding; // ### RET ###
			} else {
				log.info("Reverse Geocoding lookup: " +  geocodingUrl + " --> httpCode=" + response.getStatusCode());
			}
			// On a non-OK status the empty decoder from the first step is returned with that
			// status and URL, so callers get an object rather than null.
			geocoding.setHttpCode(response.getStatusCode());
			geocoding.setUrl(geocodingUrl);
			return geocoding;
		} catch (FennetroException e) {
			log.warn("Reverse geocode failed: " + e.toString());
			// A fresh empty decoder is built so the error can be reported like a server reply.
			GeocodingInfo geocoding = getGeocodingInfo(metaInfos, inputId, null, true, opt_options);
			if (geocoding == null) {
				return null;
			} else { // analog "real webserver objection"
				// Communication errors are reported like a server answer with code 503 on an empty
				// info. Any other FennetroException yields null.
				if (e.getErrorCode().isCommunication()) {
					// Communication errors appear as status 503 on the empty info; any other
					// FennetroException yields null.
					geocoding.setHttpCode(503); // "503 Service Unavailable"
					return geocoding; // ### RET ###
				} else {
					// other errors, e.g. auth, unauthorized etc
					return null; // ### RET ###
				}
			}
		} catch (Throwable e) {
			// Unexpected errors are printed and logged, and the caller gets null without any
			// status information.
			e.printStackTrace();
			log.error("Reverse geocode failed: " + e.toString());
			return null;
		}
	}

	/**
	 * The callback receives the result list with a null exception, or an empty list with the
	 * FennetroRtException; the options must be non-null and request a separate thread for the work
	 * to leave the caller's thread.
	 */
	public void getForwardGeocoding(GeocodingMeta metaInfos, Map<String/*property*/, String/*value*/> query, ReverseOptions opt_options, final I_ForwardGeocodingCb callback) {
		Runnable runnable = () -> {
			try {
				callback.onGeocodingResult(getForwardGeocodingMapsrvSync(metaInfos, query, opt_options), null);
			} catch (FennetroRtException e) {
				callback.onGeocodingResult(new ArrayList<GeocodingInfo>(), e);
			}
		};
		if ((opt_options != null) && opt_options.isSeparateThread()) {
			new Thread(runnable).start();
		} else {
			runnable.run();
		}
	}

	/**
	 * Returns an empty list when the server answers with an empty JSON array; any other failure is
	 * thrown as a COMMUNICATION FennetroRtException.
	 */
	@SuppressWarnings({ "unused", "null" })
	public List<GeocodingInfo> getForwardGeocodingMapsrvSync(GeocodingMeta metaInfos, Map<String/*property*/, String/*value*/> query, ReverseOptions opt_options) throws FennetroRtException {
		List<GeocodingInfo> search = new ArrayList<GeocodingInfo>();
		if (opt_options == null) opt_options = new ReverseOptions();
		try {
			String geocodingUrl = null;
			UrlBuffer sb = new UrlBuffer(64);
			// The target layer is always the first query parameter, followed by the entries in the
			// map's iteration order.
			sb.appendHost(getServerNameReverseGeocode());
			sb.appendPath("/gis/geocode");
			sb.append("layerKey", metaInfos.getTargetLayerKey());
			for (Map.Entry<String, String> e : query.entrySet()) {
				sb.append(e.getKey(), e.getValue());
			}
			geocodingUrl = sb.toString();

			RestHttpRequestData httpRequestData = new RestHttpRequestData(geocodingUrl, opt_options.getTimeoutMillis());
			httpRequestData.setThrowExceptionOnHttpStatusError(false);
			if (opt_options.hasAccessKey()){
				httpRequestData.addHeader("Authorization", "Bearer " + opt_options.getAccessToken());
			}

			RestHttpResponseData response = RestClientFactory.getRestClient().invokeServer(httpRequestData);
			if (response.isOk()) {
				String body = response.getResponseStr();
				// A body that is not a JSON array fails the cast and is rethrown below as a
				// COMMUNICATION error.
				ArrayNode arrayJSON = (ArrayNode) JacksonUtils.parseJson(body);
				for (int i=0; i < arrayJSON.size(); ++i) {
					ObjectNode obj = (ObjectNode) arrayJSON.get(i);
					// the concrete type is taken from the JSON; only GeocodingInfo results are kept
					GpsDataAttribValue fromJsonStr = GpsDataAttribFactory.getInstance().createObjectFromJsonStr(null, obj.toString());
					// Elements that the factory turns into some other GpsDataAttribValue are
					// dropped.
					if (fromJsonStr instanceof GeocodingInfo) {
						search.add((GeocodingInfo) fromJsonStr);
					}
				}
			} else {
				// The status code and the response body become the message text of the exception.
				throw new FennetroRtException(ErrorCode.COMMUNICATION, "forward geocode failed for " + metaInfos + ": " + response.getStatusCode() + " " + response.getResponseStr());
			}
		} catch (FennetroRtException e) {
			// The exception thrown above for an error status passes through unchanged rather than
			// being wrapped a second time.
			throw e;
		} catch (Throwable e) { // fail = log + rethrow
			// Parse, cast and network errors are logged and wrapped, keeping the original as the
			// cause.
			log.warn("Forward geocode failed: " + e.getMessage());
			throw new FennetroRtException(ErrorCode.COMMUNICATION, "forward geocode failed: " + e.getMessage(), e);
		}
		return search;
	}

	/**
	 * Class names come from a TreeMap in key order and may repeat, e.g. GeocodingSibInfo appears
	 * for both SIB layers.
	 */
	public String toString() {
		return "" + getServerNameReverseGeocode() + ": " + layerKeyClassMap.values();
	}
}
