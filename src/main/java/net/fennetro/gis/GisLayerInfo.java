package net.fennetro.gis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.util.FennetroConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * All mandatory information to download a GIS layer from its KML URL
 */
public class GisLayerInfo  {
	public static final String LAYER_KEY_GOOGLE_SATELLITE = "GOOGLE_SAT";
	public static final String LAYER_KEY_GOOGLE_STREET = "GOOGLE_STREET";
	/**
	 * Mime type of the layer, e.g. "application/vnd.google-earth.kml+xml" or "application/vnd.google-earth.kmz"
	 */
	private String layerMimeType = "application/vnd.google-earth.kml+xml";
	/** A easy reference for this layer */
	private String layerKey = "";
	/** What to show the user, keyed by locale */
	private Map<String, String> layerNames = new TreeMap<String, String>();
	/** The field names of the KML file add GIS attributes to the ballon popup */
	private String[] labelAttributeNames = new String[0];
	/** -1 if not set */
	private int zoomMax = -1;
	private String layerType = GisLayerInfoManager.LAYER_TYPE_KACHEL;
	private boolean batchDownloadable = true;
	private boolean allowed = true;           // Default is true.
	private int cacheTimeoutSeconds = -1; // -1 if not set
	private String layerUrl;
	private double[] mapBoundingBox;
	private boolean baseLayer;
	private boolean visible;
    private boolean trySaveOnMicroSd; 
    private Object userData;
    private Map<String, String> layerParams;

    private GisLayerInfoTimeDependence timeDependence;
    private Map<String, GisLayerInfoVariant> layerVariants;
    private GisLayerInfoBalloon balloon;
    
    private GisLayerInfoManager gisLayerInfoManager;
	
	public GisLayerInfo() {
	}
	
	/**
	 * Basic constructor
	 * @param layerKey
	 * @param layerName in English
	 * @param layerUrl 
	 * @param batchDownloadable
	 * @param isBaseLayer
	 * @param layerType
	 */
	public GisLayerInfo(String layerKey, String layerName, String layerUrl, boolean batchDownloadable, boolean isBaseLayer, String layerType) {
		this.layerKey = layerKey;
		// The single name is stored under "en", the last fallback before any name or the key.
		this.layerNames.put("en", layerName);
		this.layerUrl = layerUrl;
		this.batchDownloadable = batchDownloadable;
		this.baseLayer = isBaseLayer;
		this.layerType = layerType;
	}

	/**
	 * The layer name to be displayed in the layer control.
	 * @param The locale "en", "de", ...
	 * @return The name for the locale, falling back to the country-stripped locale, "en", any name or the layer key
	 */
	public String getLayerNameHtml(String locale) {
		// A null locale is looked up as "", matching how addLayerName stores it.
		if (locale == null) locale = "";
		synchronized (this.layerNames) {
			String ret = this.layerNames.get(locale);
			if (ret == null) {
				locale = FennetroConstants.stripCountry(locale, "en");
				ret = this.layerNames.get(locale);
			}
			if (ret == null) {
				ret = this.layerNames.get("en");
			}
			if (ret == null) {
				// layerNames is a TreeMap, so "any name" means the one with the alphabetically
				// smallest locale key.
				if (this.layerNames.size() > 0) {
					ret = this.layerNames.values().iterator().next();
				}
				else
					ret = this.layerKey;
			}
			return ret;
		}
	}

	/**
	 * The layer name without markup tags.
	 * @param The locale "en", "de", ...
	 * @return e.g. "Abc"
	 */
	public String getLayerNamePlain(String locale) {
		return FennetroConstants.trimMarkupTags(getLayerNameHtml(locale));
	}
	
	/**
	 * @param locale The locale, can be null, then "" takes place. "en", "de", ...
	 * @param name The layer name to be displayed in the layer control.
	 */
	public void addLayerName(String locale, String name) {
		if (locale == null) locale = "";
		synchronized (this.layerNames) {
			this.layerNames.put(locale, name);
		}
	}
	
	/**
	 * All URLs in this layer to be loaded (no substition of GET parameter)
	 * @return The layer URL, else the one guessed by the manager, else null
	 */
	public String getLayerUrl() {
		// A stored URL is returned unchanged. Otherwise the manager guesses one from the layerKey,
		// and without a manager the result is null.
		if (this.layerUrl != null) {
			return this.layerUrl;
		}
		if (this.gisLayerInfoManager != null) {
			return this.gisLayerInfoManager.guessLayerUrl(this.getLayerKey());
		}
		return null;
	}
	
	/**
	 * All URLs in this layer to be loaded (substituted with base URL)
	 * @param baseUrl The base URL, a trailing "/" is added if missing
	 * @return baseUrl + layerUrl for local layers or baseUrl + layerUrl with escapes for crossSite layer
	 */
	public String getLayerUrl(String baseUrl) {
		if (baseUrl == null) baseUrl = "";
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		// Both the "http" and "ftp" prefixes are matched case-insensitively, so "https" and "ftps"
		// URLs take the cross-site path too. All other URLs are treated as paths relative to
		// baseUrl.
		String url = this.getLayerUrl();
		if (url.toLowerCase().indexOf("http") == 0 || url.toLowerCase().indexOf("ftp") == 0) {
	        String layerUrl = url;
	        if (layerUrl.indexOf("&") != -1 && url.indexOf("%26") == -1)
	            // but not already escaped layerUrls
	            layerUrl = ReplaceVariable.replaceAll(layerUrl, "&", "%26");
		    return baseUrl + "?browserWindowId=android&ActionType=crossSite&crossSiteUrl=" + layerUrl;
		}
		else {
			return baseUrl + url; // e.g. .../downloads/my_logo.png
		}
	}

	/**	
	 * @return The bounding box to which the map should be set when the user clicks on the layer switch button.
	 *         If null is returned this bounding box is unknown and the map is not set to any position. 
	 */
	public double[] getMapBoundingBox() {
		return this.mapBoundingBox;
	}
	
	/**
     * @see #getMapBoundingBox()
     */
    public void setMapBoundingBox(double[] mapBoundingBox) {
		this.mapBoundingBox = mapBoundingBox;
	}
    
	/**
	 * @return The application/mime type of the KML layer, mostly "application/vnd.google-earth.kml+xml" (or "application/vnd.google-earth.kmz")
	 */
	public String getLayerMimeType() {
		return this.layerMimeType;
	}

	/**
	 * @return The unique identifier for this layer e.g. "GOOGLE_SAT"
	 */
	public String getLayerKey() {
		return this.layerKey;
	}
	
	public int getZoomMax() {
		// Zero or a negative value counts as unset. The default is then 25 for mapsforge layer
		// types and 21 for all others.
		if (this.zoomMax > 0) {
			return this.zoomMax;
		}
		if (GisLayerInfoManager.LAYER_TYPE_MAPSFORGE.equals(this.getLayerType()) ||
				GisLayerInfoManager.LAYER_TYPE_MAPSFORGE_LOCAL.equals(this.getLayerType())) {
			return 25;
		}
		else {
			return 21;
		}
	}
	
	public void setZoomMax(int zoomMax) {
		this.zoomMax = zoomMax;
	}

	/**
	 * @return True if this layer is allowed
	 */
	public boolean getAllowed() {
		return this.allowed;
	}
	
	/**
	 * @return True if this layer can automatically be downloaded by a batch job
	 */
	public boolean getBatchDownloadable() {
		return this.batchDownloadable;
	}

	/**
	 * @return e.g. "kmz", never null
	 */
	public String getLayerType() {
		return (this.layerType==null) ? "" : this.layerType;
	}

	/**
	 * @return The layer names, the key is the locale and the value is the human readable layer label
	 */
	public Map<String, String> getLayerNames() {
		return this.layerNames;
	}

	/**
	 * Here you can specify GIS attribute names which are rendered in the ballon popup window
	 * if the user clicks on a GIS object.
	 * @return The names of the GIS object attributes. Zero length array is possible but never null
	 */
	public String[] getLabelAttributeNames() {
		return this.labelAttributeNames;
	}
	
	/**
	 * @return If the layer shall be displayed to the user as default layer
	 */
	public boolean isVisible() {
		return this.visible;
	}
	
	/**
	 * @return If this layer is a base layer
	 */
	public boolean isBaseLayer() {
		return this.baseLayer;
	}
	
	public GisLayerInfoManager getGisLayerInfoManager() {
		return this.gisLayerInfoManager;
	}
	
	public void setGisLayerInfoManager(GisLayerInfoManager gisLayerInfoManager) {
		this.gisLayerInfoManager = gisLayerInfoManager;
	}
	
	/**
	 * For a list of name/values return the value for name using the attributeNames as preference.
	 * @return The values of the configured label attributes, separated by a blank
	 */
	public String getAttributeLabel(Map<String, String> attributes) {
		final int len = this.labelAttributeNames.length;
		String ret = "";
		for (int i=0; i < len; i++) {
			final String name = this.labelAttributeNames[i];
			if (attributes.containsKey(name)) {
				String value = attributes.get(name);
				// Values follow the order of labelAttributeNames, joined by one blank. If no name
				// matches, the result is "".
				if (ret.length() > 0) ret += " ";
				ret += value;
			}
		}
		return ret;
	}

	/**
	 * If this layer shall try to be saved on microSD card, if available. 
	 */
	public boolean isTrySaveOnMicroSd() {
		return trySaveOnMicroSd;
	}
	
	/**
	 * @return -1 if not set.
	 */
	public int getCacheTimeoutSeconds() {
		return cacheTimeoutSeconds;
	}
	
	/**
	 *
	 * @param url e.g. http://maps.example/myKmlLoader?q=false&r=GEOMET_BaseDaten_Paar%26g%3D1234&javaScriptUrl=1&adventureUrl=1
	 * @return The layer name, e.g. "GEOMET_BaseDaten_Paar"
	 */
	public static String guessLayerKey(String url) {
		if (url == null) {
			return "";
		}
		String tocken = "r=";
		// The first "r=" anywhere in the string is used. Without one, the whole URL is returned.
		// Example: "...&r=GEOMET_BaseDaten_Paar%26g%3D1234&..." gives "GEOMET_BaseDaten_Paar"
		// because of the cut at the first "%".
		int start = url.indexOf(tocken);
		if (start != -1) {
			url = url.substring(start+tocken.length());
			int end = url.indexOf("%"); // the text encoded style
			if (end == -1) {
				end = url.indexOf("&"); // the normal text style
			}
			if (end != -1) {
				url = url.substring(0, end);
			}
		}
		return url;
	}

	/**
	 * @param layerTypeFromLayersList Maybe null, you should specify the layerType which was used to download this layerConfigStr
	 * @return New GisLayerInfo instance or null if it could not be parsed
	 */
	public static GisLayerInfo parseJson(String layerConfigStr, String layerTypeFromLayersList) {
		try {
			JSONObject json = new JSONObject(layerConfigStr);
			return parseJson(json, layerTypeFromLayersList);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * @param json
	 * @param layerTypeFromLayersList Maybe null, you should specify the layerType which was used to download this layerConfigStr
	 * @return New GisLayerInfo instance
	 */
	public static GisLayerInfo parseJson(JSONObject json, String layerTypeFromLayersList) {
	    GisLayerInfo layerInfo = new GisLayerInfo();
	    if (layerTypeFromLayersList != null) {
	        layerInfo.layerType = layerTypeFromLayersList.toLowerCase();
	    }
	    else {
	    	layerTypeFromLayersList = GisLayerInfoManager.LAYER_TYPE_KACHEL; 
	    }
	    
	    layerInfo.layerUrl = json.optString("layerUrl", null);
	    layerInfo.layerKey = json.optString("layerKey", "");
	    layerInfo.allowed = json.optBoolean("allowed", true);
	    // This overwrites the lowercased type set above. Without a JSON "layerType", the argument
	    // is used as passed, or LAYER_TYPE_KACHEL when it was null.
	    layerInfo.layerType = json.optString("layerType", layerTypeFromLayersList);
	    layerInfo.visible = json.optBoolean("visible", false);
	    layerInfo.batchDownloadable = json.optBoolean("batchDownloadable", true);
	    layerInfo.zoomMax = json.optInt("zoomMax", -1);
	    layerInfo.trySaveOnMicroSd = json.optBoolean("trySaveOnMicroSd", false);
	    layerInfo.cacheTimeoutSeconds = json.optInt("cacheTimeoutSeconds", -1);
	    
        JSONObject layerParams = json.optJSONObject("layerParams");
        if (layerParams != null) {
            layerInfo.layerParams = new HashMap<String, String>();
            for (String key : layerParams.keySet()) {
                layerInfo.layerParams.put(key, layerParams.getString(key));
            }
        }
        
        // An explicit "isBaseLayer" wins. Otherwise a layerKey starting with "base_" marks a base
        // layer.
        layerInfo.baseLayer = json.optBoolean("isBaseLayer", layerInfo.layerKey.startsWith("base_"));
        if (json.has("layerName"))
            layerInfo.getLayerNames().put("en", json.getString("layerName"));
        if (json.has("layerNamesLocalized")) {
            JSONObject layerNamesLocalized = json.getJSONObject("layerNamesLocalized");
            for (String locale : layerNamesLocalized.keySet()) {
                layerInfo.getLayerNames().put(locale, layerNamesLocalized.getString(locale));
            }
        }
        
        if (json.has("mapBoundingBox")) {
            JSONArray coords = json.getJSONArray("mapBoundingBox");
            // A bounding box is ignored unless it has exactly four numbers.
            if (coords.length() == 4)
                layerInfo.mapBoundingBox = new double[] { coords.getDouble(0), coords.getDouble(1), coords.getDouble(2), coords.getDouble(3) };
        }
        
        layerInfo.timeDependence = GisLayerInfoTimeDependence.parseJson(json.optJSONObject("timeDependence"));
        if (layerInfo.timeDependence == null) {
        	layerInfo.timeDependence = GisLayerInfoTimeDependence.tryParseFromLayerUrl(layerInfo.layerUrl);
            // The match stops at the first "}" after the placeholder. Example:
            // "t={ISO-8601:yyyy}&z={zoom}" becomes "t={timeDependence}&z={zoom}".
            if (layerInfo.timeDependence != null) layerInfo.layerUrl = layerInfo.layerUrl.replaceAll("\\{ISO-8601[^}]*\\}", "{timeDependence}");
        }
        
        JSONObject variants = json.optJSONObject("layerVariants");
        if (variants != null) {
            layerInfo.layerVariants = new HashMap<String, GisLayerInfoVariant>();
            
            for (String varName : variants.keySet()) {
                // Entries whose value is not a JSON object are skipped.
                JSONObject varJson = variants.optJSONObject(varName);
                if (varJson != null) {
                    GisLayerInfoVariant var = GisLayerInfoVariant.parseJson(varJson);
                    layerInfo.layerVariants.put(varName,  var);
                }
            }
        }
        
        layerInfo.balloon = GisLayerInfoBalloon.parseJson(json.optJSONObject("balloon"));
        
	    return layerInfo;
	}

	/**
	 * Parses a JSON layer configuration or a ';' separated list of key:value pairs.
	 * @return New GisLayerInfo or null if the JSON could not be parsed
	 */
	public static GisLayerInfo parse(String layerConfigStr, String layerTypeFromLayersList) {
		GisLayerInfo layerInfo = new GisLayerInfo();
		
		String trimmed = layerConfigStr.trim();
		// Only text longer than two characters that starts with '[' or '{' is handed to the JSON
		// parser.
		if (trimmed.length() > 2 && (trimmed.charAt(0) == '[' || trimmed.charAt(0) == '{')) {
			return parseJson(layerConfigStr, layerTypeFromLayersList);
		}

		if (layerTypeFromLayersList != null) {
            layerInfo.layerType = layerTypeFromLayersList.toLowerCase();
        }

		boolean baseLayerHasBeenSet = false;
	        Map<String, String> params = StringPairTokenizer.CSVToMap(layerConfigStr, ';', '"', ':');
	        if (params.containsKey("layerUrl")) {
	        	layerInfo.layerUrl = params.get("layerUrl");
	        }
	        if (params.containsKey("layerKey")) {
	        	layerInfo.layerKey = params.get("layerKey");
	        }
	        if (params.containsKey("allowed")) {
	        	layerInfo.allowed = FennetroConstants.toBooleanRelaxed(params.get("allowed"), true);
	        }
	        // The layerKey is guessed from the URL only when it is absent or empty. This must
	        // happen before the "base_" checks below, which read layerKey.
	        if (layerInfo.layerKey == null || layerInfo.layerKey.length() == 0) {
	            layerInfo.layerKey = guessLayerKey(layerInfo.layerUrl);
	        }
	        Iterator<String> it = params.keySet().iterator();
	        while (it.hasNext()) {
	        	String key = it.next();
	        	if (!key.startsWith("layerName")) {
	        		continue;
	        	}
	        	// key = "layerName[De]"
	        	String value = params.get(key);
	        	int start = key.indexOf("[");
	        	int end = key.indexOf("]");
	        	if (start > 0 && end > start) {
	        		key = key.substring(start+1, end);
	        		layerInfo.layerNames.put(key, value);
	        	}
	        	
	            if (params.get("layerName") != null) layerInfo.layerNames.put("en", params.get("layerName"));
	        }
	        if (params.containsKey("labelAttributeNames") && params.get("labelAttributeNames") != null) {
	            layerInfo.labelAttributeNames = params.get("labelAttributeNames").split("\\|");
	        }
	        if (params.containsKey("isBaseLayer")) {
	        	baseLayerHasBeenSet = true;
	        	layerInfo.baseLayer = FennetroConstants.toBooleanRelaxed(params.get("isBaseLayer"), false);
	        }
	        if (params.containsKey("visible")) {
	        	boolean defaultVisible = (layerInfo.layerKey.indexOf("base_") == 0) ? true : false;
	        	layerInfo.visible = FennetroConstants.toBooleanRelaxed(params.get("visible"), defaultVisible);
	        }
	        boolean layerTypeWasParsed = false;
	        if (params.containsKey("layerType")) {
	            layerTypeWasParsed = true;
	            layerInfo.layerType = params.get("layerType");
	        }
	        
	        if (layerInfo.layerNames.size() == 0 && layerInfo.layerUrl != null) {
	        	final String delim = "/";
	        	int start = layerInfo.layerUrl.lastIndexOf(delim);
	        	final String dot = ".";
	        	int end = layerInfo.layerUrl.lastIndexOf(dot);
	        	if (end > start) {
	        		layerInfo.layerNames.put("en", layerInfo.layerUrl.substring(start+delim.length(), end));
	        	}
	        	else {
	        		layerInfo.layerNames.put("en", layerInfo.layerUrl);
	        	}
	        }

		        // ".kmz" anywhere in the URL sets the KMZ mime type. An explicit layerType still
		        // wins over the type "kmz".
		        if (layerInfo.layerUrl != null && layerInfo.layerUrl.toLowerCase().indexOf(".kmz") != -1) {
			if (!layerTypeWasParsed)
				layerInfo.layerType = "kmz";
	    	layerInfo.layerMimeType = "application/vnd.google-earth.kmz";
	    }
	    else if ("osm".equals(layerInfo.layerType)) {
	       layerInfo.layerMimeType = "application/osm";
	    }
		// Runs last, so it sees the guessed layerKey.
		if (!baseLayerHasBeenSet) {
			layerInfo.baseLayer = (layerInfo.layerKey.indexOf("base_") == 0) ? true : false;
		}
	    return layerInfo;
	}
	
	/**
	 * @return A JSON string of this layer configuration
	 */
	public String toJson() {
	    JSONObject json = new JSONObject();
	    if (this.layerType != null) json.put("layerType", this.layerType);
	    // This may be a URL guessed by the manager rather than the stored one.
	    json.put("layerUrl", this.getLayerUrl());
	    json.put("layerKey", this.getLayerKey());
	    // Values equal to the parseJson defaults are omitted, and parseJson restores them on read.
	    // visible and isBaseLayer are always written.
	    if (this.allowed != true) json.put("allowed", this.allowed);
	    json.put("visible", this.visible);
	    
	    if (this.batchDownloadable != true) json.put("batchDownloadable", this.batchDownloadable);
	    if (this.zoomMax != -1) json.put("zoomMax", this.zoomMax);
	    
        json.put("isBaseLayer", this.isBaseLayer());
        
        // layerNames is a TreeMap, so the first entry is the alphabetically smallest locale. An
        // "en" entry then replaces it.
        final Map<String, String> layerNames = this.getLayerNames();
        if (layerNames.size() > 0) {
            json.put("layerName", layerNames.entrySet().iterator().next().getValue());
        }
        if (layerNames.containsKey("en")) {
            json.put("layerName", layerNames.get("en"));
        }
        
        // Sample German, French: "layerNamesLocalized":{"de":"Google Satellit","fr":"Google Satellite"}}
        if (layerNames.size() > 1) {
            JSONObject layerNamesLocalized = new JSONObject();
            for (Map.Entry<String, String> entry : layerNames.entrySet()) {
                layerNamesLocalized.put(entry.getKey(), entry.getValue());
            }
            json.put("layerNamesLocalized", layerNamesLocalized);
        }
        
        if (this.trySaveOnMicroSd) json.put("trySaveOnMicroSd", true);

        if (this.cacheTimeoutSeconds >= 0) json.put("cacheTimeoutSeconds", this.cacheTimeoutSeconds);

        double[] bbox = this.getMapBoundingBox();
        if (bbox != null && bbox.length == 4) {
            JSONArray coords = new JSONArray();
            for (int i = 0; i < 4; i++)
                coords.put(bbox[i]);
            
            json.put("mapBoundingBox", coords);
        }
        
        if (this.timeDependence != null) {
            json.put("timeDependence", this.timeDependence.toJsonObject());
        }
        if (this.balloon != null) {
            json.put("balloon", this.balloon.toJsonObject());
        }
        
        if (this.layerVariants != null) {
            JSONObject variants = new JSONObject();
            
            for (Map.Entry<String, GisLayerInfoVariant> var : this.layerVariants.entrySet()) {
                variants.put(var.getKey(), var.getValue().toJsonObject());
            }
            
            json.put("layerVariants", variants);
        }
        
	    return json.toString();
	}
	
	/**
	 * @param gisLayerInfo The changes which overwrite the existing layer info
	 */
	public void update(GisLayerInfo gisLayerInfo) {
		// getLayerType never returns null, so the type is always taken over.
		if (gisLayerInfo.getLayerType() != null) this.layerType = gisLayerInfo.getLayerType();
		if (gisLayerInfo.getLabelAttributeNames().length != 0) this.labelAttributeNames = gisLayerInfo.getLabelAttributeNames();
		if (gisLayerInfo.layerUrl != null) this.layerUrl = gisLayerInfo.layerUrl;
		// The other instance's map and label array are assigned as they are, so both instances
		// share them afterwards.
		if (gisLayerInfo.layerNames.size() > 0) this.layerNames = gisLayerInfo.layerNames;
		if (gisLayerInfo.layerMimeType != null) this.layerMimeType = gisLayerInfo.layerMimeType;
		// allowed and batchDownloadable can only change from true to false here.
		if (!gisLayerInfo.allowed) this.allowed = gisLayerInfo.allowed;
		if (!gisLayerInfo.batchDownloadable) this.batchDownloadable = gisLayerInfo.batchDownloadable;
		if (gisLayerInfo.mapBoundingBox != null) this.mapBoundingBox = gisLayerInfo.mapBoundingBox;
		
		// These fields are copied unconditionally, including their unset values such as -1.
		this.baseLayer = gisLayerInfo.isBaseLayer();
		this.visible = gisLayerInfo.visible;

		this.trySaveOnMicroSd = gisLayerInfo.trySaveOnMicroSd;
		
		this.zoomMax = gisLayerInfo.zoomMax;
		this.cacheTimeoutSeconds = gisLayerInfo.cacheTimeoutSeconds;
	}

    public void setBaseLayer(boolean baseLayer) {
        this.baseLayer = baseLayer;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * A handle where to store the corresponding KML Layer
     */
    public Object getUserData() {
        return this.userData;
    }

    /**
     * Store a handle where to store the corresponding KML Layer
     * @param userData
     */
    public void setUserData(Object userData) {
        this.userData = userData;
    }
	
	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(this.layerKey).append("[").append(this.layerType).append("]");
		return ret.toString();
	}
	
	public boolean isTimeDependentLayer() {
	    return this.timeDependence != null;
	}
	
    public GisLayerInfoTimeDependence getTimeDependence() {
        return this.timeDependence;
    }

    public GisLayerInfoBalloon getBalloon() {
        return this.balloon;
    }

    public Map<String, String> getLayerParams() {
        return this.layerParams;
    }

    public Map<String, GisLayerInfoVariant> getLayerVariants() {
        return this.layerVariants;
    }

    public GisLayerInfoVariant getLayerVariant(String varName) {
        // Null both when no variants were parsed and when varName is unknown.
        if (this.layerVariants == null)
            return null;
        
        return this.layerVariants.get(varName);
    }
}
