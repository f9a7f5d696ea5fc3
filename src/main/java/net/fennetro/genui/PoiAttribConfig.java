/*
 * Holds the configuration of one attribute of a POI form: owning POI and id, type, label, comment
 * and description translations, flags, numeric and length limits, a current value item, optional
 * list items and per-UI settings in PoiAttribUiConfig objects. Most settings live in the inherited
 * key-value store through put and get, while list managers, the parent PoiConfig and the value
 * item are transient fields. Instances come from parse, parseCSV, parseXml, parseFromMap or
 * parseFromJsonObject and go back out through toPropertyCollection, toCSVsimple or toJsonObject;
 * clone and equals also use the CSV form. List items come from an embedded manager or from
 * listsync managers registered per blob URL.
 */
package net.fennetro.genui;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.schema.SchemeParser;
import net.fennetro.util.Base64;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataKeys;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.account.AccountTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * <p>Description PoiAttribConfig of a POI.</p>
 */
public class PoiAttribConfig extends GpsDataObjectValue implements PoiAttribConfigKeys, Comparable <PoiAttribConfig>
{
	private static Logger log = LoggerFactory.getLogger("PoiAttribConfig");
	private static volatile int countLogs;
	
	/**
	 * Parent form, set by parseRootAttribs or setPoiConfig; getPoiUniqueId falls back to its id,
	 * getMimeIconUrl to its icon and getGpsDataPathId walks its parents. Null for standalone
	 * instances, so every use checks it first.
	 */
	private transient PoiConfig poiConfig;

	/**
	 * Embedded list manager, guarded by this. The first manager given to
	 * setPoiListItemManagerCached becomes this instance, and later ones are merged into it, so
	 * anyone holding the reference keeps seeing current items.
	 */
	private transient PoiListItemManager poiListItemManagerEmbeddedItems;

	/**
	 * Holds the current value as a key or a key/label tuple; getValue, hasDefaultValue and
	 * setValue read and write through it, and setPoiListItem mirrors it into the stored "value"
	 * key.
	 */
	private transient PoiListItem poiListItem;

	/** Listsync managers, keyed by the blob url */
	private transient Map<String, PoiListItemManager> poiListItemManagerListsync;
	
	/**
	 * Flags from the "flag" entry, consulted by getFlag before the direct values. Replaced as a
	 * whole by setFlags, parseRootAttribs and parseFromJsonObject; getFlags and addFlag create it
	 * on demand.
	 */
	private Map<String, Object> flagMap;

	/**
	 * Explicitly configured list blob; while null, getPoiListItemBlobAutoDetect may build one from
	 * the attribute id and the company token.
	 */
	private transient BlobInfo poiListItemBlob;

	/**
	 * Prefix list for list auto detection, filled once by getConfigureAutoDetectPrefixIdArr and
	 * then reused.
	 */
	private String[] _poiListAutoDetectPrefix;
	
	/**
	 * Only changed through setWellknownId; getMimeIconUrl uses it to choose the map icon.
	 */
	private transient boolean wellknownId;
	private transient Object userObject;

	/** The default value, can be a String or a Float for example */
	private transient Object defaultValueTransientNative;

	/**
	 * When true, format answers a parse failure with the native default instead of the raw input.
	 */
	private transient boolean enforceTypeOnParseError;
	
	private transient char listSeparator = ';'; // can be set by listSep=
	/**
	 * Separates value from label inside one list item, e.g. "a:Apple"; toPropertyCollection writes
	 * it only when it is not ':'.
	 */
	private transient char listLabelSeparator = ':';
	
	/**
	 * Each attribute can have several UI specific configurations:
	 * Use a TreeMap, it sorts natural -> ui.android is before ui.web
	 */
	private Map<String /*uiKey*/, PoiAttribUiConfig> uiSpecificHashtable;

	public final boolean csvParseGenericFieldsSince_2024_06_20 = true;
	public final boolean csvDumpGenericFieldsSince_2024_06_20 = false;

	/**
	 * We have translations of label, comment and description
	 */
	private PoiConfigTranslations labelTranslations;
	private PoiConfigTranslations commentTranslations;
	private PoiConfigTranslations descriptionTranslations;
	private String languageStr; // specifies a language string ("de", "de-AT", "en")
	
	/**
	 * Same text as getValue, so a numeric attribute without a value answers "0".
	 */
	public String getDefaultValue() {
		return getValue();
	}
	
	/**
	 * Get the default value of this attrib of the PoiConfig.
	 * <br />
	 * This is only a call wrapper to interface the GpsDataAttribValue object
	 * @return Never null
	 */
	public GpsDataAttribValue getDefaultValueParsed() {
		// A blank default yields a GpsDataTrivialValue holding null rather than asking the
		// factory, which keeps the result non-null; otherwise the text is typed by
		// GpsDataAttribFactory using this attribute's POI key string.
		String defV = getValue();
		if (defV == null || defV.trim().length() == 0) {
			return new GpsDataTrivialValue(null);
		}
		return GpsDataAttribFactory.getInstance().toValue(getGpsDataPoiKeyStr(), defV, true);
	}
	
	/**
	 * Get an integer value of the default value.
	 * @param defaultOnException
	 * @return
	 */
	public int getDefaultValue(int defaultOnException) {
		return FennetroConstants.toInteger(getDefaultValue(), defaultOnException);
	}

	/**
	 * Get a double value of the default value.
	 * @param defaultOnException
	 * @return
	 */
	public double getDefaultValue(double defaultOnException) {
		return FennetroConstants.toDouble(getDefaultValue(), defaultOnException);
	}

	public Object getDefaultValueNative() {
		return this.defaultValueTransientNative;
	}

	public void setDefaultValueNative(Object defaultValueNative) {
		this.defaultValueTransientNative = defaultValueNative;
	}
	
	/**
	 * Only for internal attributes like "_date", "_loginName", "_latlon", "_address", "_transferCsv", "modifiedBy" and "mts"
	 * @param poiUniqueId
	 * @param attribId
	 * @return A new instance
	 * @throws IllegalArgumentException for unknown attribId
	 */
	@Deprecated
	public static PoiAttribConfig createInternal(String poiUniqueId, String attribId) {
		if (attribId == null)
			throw new IllegalArgumentException("Invalid call to PoiAttribConfig createInternal(null)");
		PoiAttribConfig attrib = new PoiAttribConfig();
		attrib.setId(attribId);
		attrib.setPoiUniqueId(poiUniqueId);
		attrib.setType("string");
		// Each known id gets a fixed negative row, keeping these internal attributes apart from
		// configured rows, plus an English default label and a German translation.
		if (attribId.equals("_date")) {
			attrib.setRow(-1000);
			attrib.setLabel("Timestamp");
			attrib.setLabel("Zeitstempel", "de");
			return attrib;
		}
		if (attribId.equals("_loginName")) {
			attrib.setRow(-999);
			attrib.setLabel("Buddy Name");
			attrib.setLabel("Gruppenmitglied", "de");
			return attrib;
		}
		if (attribId.equals("_latlon")) {
			attrib.setRow(-998);
			attrib.setType("html");
			attrib.setLabel("Lat / Lon");
			attrib.setLabel("Breite/L\u00e4nge", "de");
			return attrib;
		}
		if (attribId.equals("_address")) {
			attrib.setRow(-997);
			attrib.setLabel("Address");
			attrib.setLabel("Adresse", "de");
			return attrib;
		}
		if (attribId.equals("_transferCsv")) {
			attrib.setRow(-995);
			attrib.setLabel("Transfer");
			attrib.setLabel("\u00dcbertragung", "de");
			return attrib;
		}
		if (attribId.equals("modifiedBy")) {
			attrib.setRow(-994);
			attrib.setLabel("Changed by");
			attrib.setLabel("Ge\u00e4ndert von", "de");
			return attrib;
		}
		// Any id other than the seven handled ones, e.g. "foo", reaches this check and throws;
		// only "mts" continues to the last block.
		if (!attribId.equals("mts")) {
			throw new IllegalArgumentException("Invalid call to PoiAttribConfig createInternal(" + attribId + ")");
		}
		attrib.setRow(-993);
		attrib.setLabel("Modified Timestamp");
		attrib.setLabel("\u00c4nderungsdatum", "de");
		return attrib;
	}
	
	/**
	 * Converts the given value to the type of this attribute, limited by min/max/maxLen.
	 * @param value Can be null, then the native default value is used
	 * @return The typed value, or the given value if parsing failed and type is not enforced
	 */
	public Object format(Object value) {
		// String types: a null or empty input takes the text of the native default, longer input
		// is cut to maxLen, e.g. maxLen 5 turns "abcdefg" into "abcde".
		if (isString()) {
			if (value == null)
				return getDefaultValueNative().toString();
			String str = value.toString();
			if (str.length() == 0)
				return getDefaultValueNative().toString();
			return str.length() > getMaxLen() ? str.substring(0, getMaxLen()) : str;
		}
		// Integer branch: null, blank or the literal text "null" return the native default, which
		// then has to be an Integer.
		if ("int".equals(getType())) {
			if (value == null)
				return ((Integer) getDefaultValueNative()).intValue();
			if (value instanceof String) {
				String str = (String) value;
				if (str.trim().length() == 0)
					return ((Integer) getDefaultValueNative()).intValue();
				if ("null".equals(str))
					return ((Integer) getDefaultValueNative()).intValue();
			}
			int intVal;
			try {
				// A parse failure keeps the raw input unless enforceTypeOnParseError is set, so a
				// caller can get a String back from an int attribute.
				intVal = FennetroConstants.toIntegerThrow(value);
			}
			catch (Throwable ex) {
				log.info(getLogId() + ": Parsing Int for '" + value + "' failed: " + ex.toString());
				if (isEnforceTypeOnParserError())
					return ((Integer) getDefaultValueNative()).intValue();
				return value;
			}
			// Clamped to the rounded limits, e.g. max 100 turns 150 into 100; with the default max
			// Double.MAX_VALUE getMaxInt caps at Integer.MAX_VALUE so nothing is cut.
			if (intVal > getMaxInt())
				intVal = getMaxInt();
			else if (intVal < getMinInt())
				intVal = getMinInt();
			return intVal;
		}
		if ("long".equals(getType())) {
			if (value == null)
				return ((Long) getDefaultValueNative()).longValue();
			if (value instanceof String && ((String) value).trim().length() == 0)
				return ((Long) getDefaultValueNative()).longValue();
			long longVal;
			try {
				longVal = FennetroConstants.toLongThrow(value);
			}
			catch (Throwable ex) {
				log.info(getLogId() + ": Parsing Long for '" + value + "' failed: " + ex.toString());
				if (isEnforceTypeOnParserError())
					return ((Long) getDefaultValueNative()).longValue();
				return value;
			}
			// getMaxLong rounds the double max; for the default Double.MAX_VALUE Math.round
			// saturates at Long.MAX_VALUE, so no clamping happens.
			if (longVal > getMaxLong())
				longVal = getMaxLong();
			else if (longVal < getMinLong())
				longVal = getMinLong();
			return longVal;
		}
		if (isDouble()) {
			if (value == null)
				return ((Double) getDefaultValueNative()).doubleValue();
			if (value instanceof String && ((String) value).trim().length() == 0)
				return ((Double) getDefaultValueNative()).doubleValue();
			double doubleVal;
			try {
				// A Float goes through its decimal text, so 0.1f becomes 0.1 instead of the
				// widened binary value 0.10000000149011612.
				if (value instanceof Float)
					doubleVal = Double.valueOf(value.toString());
				else
					doubleVal = FennetroConstants.toDoubleThrow(value);
			}
			catch (Throwable ex) {
				log.info(getLogId() + ": Parsing Double '" + value + "' failed: " + ex.toString());
				if (isEnforceTypeOnParserError())
					return ((Double) getDefaultValueNative()).doubleValue();
				return value;
			}
			// Clamped to [min, max]; when parseRootAttribs found no "min" it stored 0.0, so -3.5
			// becomes 0.0.
			if (doubleVal > getMax())
				doubleVal = getMax();
			else if (doubleVal < getMin())
				doubleVal = getMin();
			// Rounded by FennetroConstants.round to maximumFractionDigits, which is 2 unless set.
			return FennetroConstants.round(doubleVal, getMaximumFractionDigits());
		}
		if (isFloat()) {
			if (value == null)
				return ((Float) getDefaultValueNative()).floatValue();
			if (value instanceof String && ((String) value).trim().length() == 0)
				return ((Float) getDefaultValueNative()).floatValue();
			float floatVal;
			try {
				floatVal = FennetroConstants.toFloatThrow(value);
			}
			catch (Throwable ex) {
				log.info(getLogId() + ": Parsing Float '" + value + "' failed: " + ex.toString());
				if (isEnforceTypeOnParserError())
					return ((Float) getDefaultValueNative()).floatValue();
				return value;
			}
			// getMinFloat and getMaxFloat limit the double bounds to plus or minus
			// Float.MAX_VALUE, so the default max does not turn into infinity.
			if (floatVal > getMaxFloat())
				floatVal = getMaxFloat();
			else if (floatVal < getMinFloat())
				floatVal = getMinFloat();
			return FennetroConstants.round(floatVal, getMaximumFractionDigits());
		}
		// bool: a null input returns the native default when that is a Boolean; any other
		// non-Boolean input, including null without a Boolean default, is converted from its text
		// by toBooleanRelaxed with false as fallback.
		if (isBoolean()) {
			if (value == null && getDefaultValueNative() instanceof Boolean)
				return ((Boolean) getDefaultValueNative()).booleanValue();
			if (!(value instanceof Boolean))
				value = FennetroConstants.toBooleanRelaxed("" + value, false);
		}
		// Types not handled above, e.g. date or list, pass through unchanged.
		return value;
	}
	
	public boolean hasDefaultValue() {
		// A default exists only when a value item is present and its getKeyLabel("") text is not
		// empty.
		return this.poiListItem == null ? false : this.poiListItem.getKeyLabel("").length() > 0;
	}
	
	public String getValue() {
		String val = this.poiListItem != null ? this.poiListItem.getKeyLabel("") : "";
		if (val == null)
			val = "";
		// Numeric attributes never answer an empty value: "" becomes "0", so the numeric overloads
		// below parse successfully.
		if (val.length() == 0 && isNumeric())
			return "0";
		return val;
	}

	public boolean getValue(boolean defaultOnException) {
		return FennetroConstants.toBooleanRelaxed(getValue(), defaultOnException);
	}

	public double getValue(double defaultOnException) {
		return FennetroConstants.toDouble(getValue(), defaultOnException);
	}

	public int getValue(int defaultOnException) {
		return FennetroConstants.toInteger(getValue(), defaultOnException);
	}

	public void setValue(String value) {
		// The first call creates the item from the raw value; the branches below then store the
		// normalized key, except on a numeric parse failure, where the raw value stays in that new
		// item.
		if (this.poiListItem == null)
			this.poiListItem = new PoiListItem(value);
		if (isString() || isStringMultiLine()) {
			if (value == null) value = "";
			// Truncated to maxLen, e.g. maxLen 3 turns "hello" into "hel"; null becomes "".
			if (value.length() > getMaxLen())
				value = value.substring(0, getMaxLen());
		}
		else if (isNumeric()) { // NUMERIC TYPE
			if (value == null || value.length() == 0)
				value = "0";
			try {
				// float values are clamped as doubles and stored through string concatenation,
				// e.g. max 2 and "3.7" store "2.0".
				if ("float".equals(getType())) {
					double val = Double.parseDouble(value);
					double maxVal = getMax();
					double minVal = getMin();
					if (val > maxVal)
						val = maxVal;
					else if(val < minVal)
						val = minVal;
					this.poiListItem.setKey("" + val);
					return;
				}
				// int and long are parsed with Long.parseLong, so "1.5" fails and is logged; e.g.
				// max 100 and "150" store "100". A double type matches neither branch and reaches
				// the plain setKey below.
				if ("int".equals(getType()) || "long".equals(getType())) {
					long val = Long.parseLong(value);
					double maxVal = getMax();
					double minVal = getMin();
					if (val > maxVal)
						val = (long)maxVal;
					else if(val < minVal)
						val = (long)minVal;
					this.poiListItem.setKey("" + val);
					return;
				}
			}
			catch (NumberFormatException ex) {
				log.error("Number parsing value=" + value + ": '" + toCSVsimple() + "' fails: " + ex.toString());
				return;
			}
		}

		// List types store a value:label tuple, all other types the plain key.
		if (isListOrMultiListType())
			this.poiListItem.setKeyLabelTuple(value);
		else
			this.poiListItem.setKey(value);
	}

	/**
	 * What you enter here becomes the list
	 * @param manager Is referenced
	 */
	public void setPoiListItemsEmbeddedStr(PoiListItemManager manager) {
		setPoiListItemManagerCached(manager);
	}

	/**
	 * What you enter here becomes the list
	 * @param pois Is ignored if null
	 */
	public void setPoiListItemsEmbeddedStr(String pois) {
		if (pois == null) {
			return;
		}
		// We need to tuple listLabelSeparator etc
		PoiListItemManager man = PoiListItemManager.parse(pois.trim(), (LIST_MIME_TYPE)null, this.listSeparator, this.listLabelSeparator, this);
		setPoiListItemManagerCached(man);
	}

	/**
	 * @return The first listsync manager, else the embedded one, else a new empty instance
	 */
	@Deprecated
	public PoiListItemManager getPoiListItemManagerCached() {
		synchronized (this) {
			try {
				throw new FennetroRtException(ErrorCode.INTERNAL, "FIXME: use getPoiListItemManagerCached(companyId) to be multi-user safe!");
			}
			catch (Throwable th) {
				th.printStackTrace();
			}
			// With several listsync managers registered, HashMap iteration order decides which one
			// is returned, whatever company registered it.
			if (!this.poiListItemManagerListsync.isEmpty())
				return this.poiListItemManagerListsync.values().iterator().next();
			
			// Otherwise the embedded manager when it has serialized items, else a fresh empty
			// manager that is not stored.
			if (hasPoiListItemsEmbeddedStr()) {
				return getPoiListItemManagerEmbedded();
			}
			return new PoiListItemManager();
		}
	}

	public void setPoiListItemsEmbeddedFromCache() {
	}
	
	public boolean hasPoiListItemManagerCached() {
		synchronized (this) {
			// True only when an embedded manager exists and reports data; toPropertyCollection
			// writes the list only in that case.
			return this.poiListItemManagerEmbeddedItems != null && this.poiListItemManagerEmbeddedItems.hasData();
		}
	}
	
	public PoiListItemManager setPoiListItemManagerCached(PoiListItemManager man) {
		synchronized (this) {
			// The first manager becomes the embedded one and is linked back via addAttributes;
			// later managers are copied into that instance with setSelectBoxItems, keeping its
			// identity. A null argument on the first call leaves the field null.
			if (this.poiListItemManagerEmbeddedItems == null) {
				this.poiListItemManagerEmbeddedItems = man;
				if (man != null)
					man.addAttributes(this);
			} else {
				this.poiListItemManagerEmbeddedItems.setSelectBoxItems(man);
			}
			return this.poiListItemManagerEmbeddedItems;
		}
	}
	
	/**
	 * @return A valid mgr instance, never null
	 */
	public PoiListItemManager getPoiListItemManagerEmbedded() {
		synchronized (this) {
			// Creates the embedded manager on first use, links it via addAttributes and stores it,
			// so later calls return the same object.
			if (this.poiListItemManagerEmbeddedItems != null)
				return this.poiListItemManagerEmbeddedItems;
	
			if (hasPoiListItemsEmbeddedStr()) {
				// We need to tuple listLabelSeparator etc
				this.poiListItemManagerEmbeddedItems = PoiListItemManager.parse(getPoiListItemsEmbeddedStr(), (LIST_MIME_TYPE)null, this.listSeparator, this.listLabelSeparator, this);
				this.poiListItemManagerEmbeddedItems.addAttributes(this);
				return this.poiListItemManagerEmbeddedItems;
			}
			this.poiListItemManagerEmbeddedItems = new PoiListItemManager();
			this.poiListItemManagerEmbeddedItems.addAttributes(this);
			return this.poiListItemManagerEmbeddedItems;
		}
	}
	
	/**
	 * @param companyToken
	 * @return maybe null if nothing registered for the blob
	 */
	public synchronized PoiListItemManager getPoiListItemManagerCached(String companyToken) {
		// Without a list blob, explicit or auto detected, the embedded manager is used; otherwise
		// the listsync manager stored under the blob URL, which is null until
		// registerPoiListItemBlob has created it.
		final BlobInfo blobAutoDetect = getPoiListItemBlobAutoDetect(companyToken);
		if (blobAutoDetect == null) {
			return getPoiListItemManagerEmbedded();
		}
		// An auto detected blob is rebuilt on every call, but its URL depends only on the company
		// token and the stripped id, so the same token finds the same map entry.
		final String listsyncToken = blobAutoDetect.getUrl();
		PoiListItemManager poiListItemManagerCached = this.poiListItemManagerListsync.get(listsyncToken);
		return poiListItemManagerCached;
	}
	
	/**
	 * Waits up to 2 seconds for a listsync manager, falls back to the embedded list
	 * @param companyToken
	 * @return The manager
	 */
	public PoiListItemManager getPoiListItemManagerBlocking(BlobCacheManagerBase blobCacheManager, String companyToken, boolean saveFile) {
		// The latch and result list are handed to the callback, which may run later on another
		// thread or right away inside registerPoiListItemBlob.
		final CountDownLatch latch = new CountDownLatch(1);
		final List <PoiListItemManager> literal_PoiListItemManager = new ArrayList<PoiListItemManager>();
		// Attributes that are not listsync capable never wait and use the embedded list.
		if (!isListSyncFromGatewayAutoDetect()) {
			return getPoiListItemManagerEmbedded();
		}
		PoiListItemManager poiListItemManagerCached = getPoiListItemManagerCached(companyToken);
		// A registered manager with items is returned at once; an empty one goes through
		// registration, whose callback is then invoked immediately with that same manager.
		if (poiListItemManagerCached != null && poiListItemManagerCached.size() > 0)
			return poiListItemManagerCached;
		
		registerPoiListItemBlob(blobCacheManager, companyToken, saveFile, new IPoiListItemManagerCallback() {
			@Override
			public void onListItemManagerInitialized(PoiListItemManager manager) {
				literal_PoiListItemManager.add(manager);
				latch.countDown();
			}
		});
		try {
			// The boolean result of await is ignored; whether the result list got filled decides
			// below.
			latch.await(2L, TimeUnit.SECONDS);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		// After the timeout the embedded list is the fallback, so a slow subscription shows the
		// inline items instead of nothing.
		if (literal_PoiListItemManager.size() == 0) {
			log.warn("PoiListItemManager could not be fetched within 2 seconds: " + companyToken + " -> " + getIdComplete());
			return getPoiListItemManagerEmbedded();
		}
		return literal_PoiListItemManager.get(0);
	}
	
	public String getPoiListItemsEmbeddedStr() {
		return getPoiListItemsEmbeddedStr(LIST_MIME_TYPE.CSV_SIMPLE);
	}
	
	public String getPoiListItemsEmbeddedStr(LIST_MIME_TYPE mimeType) {
		// Empty when there is no embedded manager, so hasPoiListItemsEmbeddedStr stays false until
		// a manager has been set.
		if (this.poiListItemManagerEmbeddedItems == null) return "";
		return this.poiListItemManagerEmbeddedItems.toListSerialized(mimeType);
	}
	
	public boolean hasPoiListItemsEmbeddedStr() {
		return getPoiListItemsEmbeddedStr().length() > 0;
	}
	
	/**
	 * Sets the type "list" if the blob has no type
	 * @return Can be null
	 */
	public BlobInfo getPoiListItemBlob() {
		BlobInfo blob = this.poiListItemBlob;
		// Changes the stored blob on read: a missing type becomes "list".
		if (blob != null && !blob.hasType())
			blob.setType("list");
		return blob;
	}
	
	/**
	 * Auto detects a blob if list is of conventional naming
	 * @param companyToken
	 * @return Can be null of not from gw detectable
	 */
	public BlobInfo getPoiListItemBlobAutoDetect(String companyToken) {
		BlobInfo blob = getPoiListItemBlob();
		// Only list types whose id matches an auto detect prefix get a generated blob; an explicit
		// blob always wins.
		if (blob == null && isListOrMultiListType() && isListSyncFromGatewayAutoDetect()) {
			// Without a company token no topic can be built, so a stack trace is dumped for
			// diagnosis and null returned.
			if (companyToken == null || companyToken.length() == 0) {
				Thread.dumpStack();
				log.warn("Missing companyToken, no schemeSubscribe with auto detect is possible: " + getPoiUniqueId());
				return null;
			}
			// The topic id combines the company token and the stripped attribute id, so the
			// listsync map key depends on both.
			blob = generatePoiListItemBlob("zenviVex://DEFAULT/subscribe/" + SchemeParser.createTopicId(companyToken, getIdStripped()) + "?_filter_DropIfNotDeliverableUniqueOnly=_", null);
		}
		return blob;
	}
	
	public boolean isListSyncFromGatewayAutoDetect() {
		if (!isListOrMultiListType())
			return false;
		if (getPoiListItemBlob() != null)
			return true; // A blob is defined (not autodetected)
		// Example: id "form/listsync_colors" strips to "listsync_colors", which starts with the
		// always present prefix "listsync_", so the list is synced; "form/colors" is not.
		final String myIdStripped = getIdStripped();
		final String[] prefixArr = getConfigureAutoDetectPrefixIdArr();
		if (prefixArr == null)
			return false;
		for (String listAutoDetectPrefix : prefixArr) {
			// Empty prefixes are skipped, since every id starts with the empty string.
			if (listAutoDetectPrefix == null || listAutoDetectPrefix.length() == 0)
				continue;
			if (myIdStripped.startsWith(listAutoDetectPrefix)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @param blobCacheManager
	 * @param companyToken
	 */
	public void registerPoiListItemBlob(BlobCacheManagerBase blobCacheManager, String companyToken) {
		// Defaults: inclusiveCache true and no callback.
		registerPoiListItemBlob(blobCacheManager, companyToken, true, (IPoiListItemManagerCallback)null);
	}
	
	/**
	 * Register the (auto detected) list blob and create its listsync manager if not yet known.
	 * Without blob the callback gets the embedded list manager.
	 *
	 * @param blobCacheManager
	 * @param companyToken
	 * @param inclusiveCache Returned by the update decider of a newly created manager
	 * @param callback Can be null
	 */
	public void registerPoiListItemBlob(BlobCacheManagerBase blobCacheManager, String companyToken, final boolean inclusiveCache, IPoiListItemManagerCallback callback) {
		// Without a blob the caller gets the embedded manager synchronously and nothing is
		// registered.
		BlobInfo blob = getPoiListItemBlobAutoDetect(companyToken);
		if (blob == null) {
			if (callback != null)
				callback.onListItemManagerInitialized(getPoiListItemManagerEmbedded());
			return;
		}
		PoiListItemManager cached = this.poiListItemManagerListsync.get(blob.getUrl());
		// Only the first registration per URL creates a manager; its callback goes to
		// PoiListItemManager.create as listener instead of being invoked here.
		if (cached == null) {
			try {
				// A null callback is replaced by a no-op listener, so create always receives one.
				IPoiListItemManagerCallback listener = (callback == null) ? (manager -> {}) : callback;
				// The update decider ignores its sourcePathId and always answers inclusiveCache.
				PoiListItemManager man = PoiListItemManager.create(this, companyToken, blobCacheManager, sourcePathId -> inclusiveCache, listener, false, true);
				poiListItemManagerListsync.put(blob.getUrl(), man);
			}
			catch (Throwable ex) {
				log.error("Failed to perform SchemeParser subscribe for blobInfo=" + blob.toJsonStr());
				ex.printStackTrace();
			}
			return;
		}
		else {
			// For an existing manager the callback is added as update listener and then called at
			// once with it; unregisterPoiListItemBlob removes it again.
			if (callback != null) {
				cached.addListsyncUpdateListener(callback);
				callback.onListItemManagerInitialized(cached);
			}
		}
	}
	
	/**
	 * Remove a callback, formerly called by registerPoiListItemBlob()
	 * @param blobCacheManager
	 * @param companyToken
	 * @param callback
	 */
	public void unregisterPoiListItemBlob(BlobCacheManagerBase blobCacheManager, String companyToken, IPoiListItemManagerCallback callback) {
		// The blob is recomputed the same way as at registration, so the same URL key is found; a
		// null callback or an unknown URL does nothing.
		if (callback != null) {
			BlobInfo blob = getPoiListItemBlobAutoDetect(companyToken);
			if (blob == null)
				return;
			PoiListItemManager cached = this.poiListItemManagerListsync.get(blob.getUrl());
			if (cached == null)
				return;
			else {
				cached.removeListsyncUpdateListener(callback);
			}
		}
	}
	
	public String[] getConfigureAutoDetectPrefixIdArr() {
		// Double-checked lazy setup: the config property "poiListAutoDetectPrefix" is read once,
		// "listsync_" is appended when missing and the comma separated result cached, e.g. "lst_"
		// becomes "lst_,listsync_". If PoiConfigManager.instance() is null nothing is cached and
		// null returned, so the next call tries again.
		if (this._poiListAutoDetectPrefix == null) {
			synchronized (this) {
				PoiConfigManager persDevelop = PoiConfigManager.instance();
				if (persDevelop != null && this._poiListAutoDetectPrefix == null) {
					String listAutoDetectPrefix = persDevelop.getProperty("poiListAutoDetectPrefix", "");
					if (!listAutoDetectPrefix.contains("listsync_")) {
						if (listAutoDetectPrefix.length() > 0)
							listAutoDetectPrefix += ",";
						listAutoDetectPrefix += "listsync_";
					}
					this._poiListAutoDetectPrefix = StringPairTokenizer.parseLine(listAutoDetectPrefix, ',');
				}
			}
		}
		return this._poiListAutoDetectPrefix;
	}
	
	/**
	 * @param blob Can be null
	 */
	public void setPoiListItemBlob(BlobInfo blob) {
		this.poiListItemBlob = blob;
	}
	
	/**
	 * Creates a new BlobInfo of type "list"
	 * @param blobUrl Can be null
	 * @param mimeType Can be null
	 * @return null if blobUrl is empty
	 */
	public BlobInfo generatePoiListItemBlob(String blobUrl, String mimeType) {
		// Empty or null URL gives null; the mime type is only set when non-empty, and the type is
		// always "list".
		if (blobUrl == null || blobUrl.length() == 0) return null;
		BlobInfo blob = new BlobInfo();
		blob.getGuidNotNull();
		blob.setUrl(blobUrl);
		if (mimeType != null && mimeType.length() > 0) {
			blob.setMimeType(mimeType);
		}
		blob.setType("list");
		return blob;
	}
	
	/**
	 * @see GeocodingFactory
	 * @return true if it has a layerKey for reverse geocoding
	 */
	public boolean isReverseGeocodeable() {
		// True when getGeocodingMeta(null) is active and yields a target layer key, see
		// getLayerKey(AccountTO).
		return getLayerKey() != null;
	}
	
	/**
	 * @deprecated The layerKey is part of the geocoding meta
	 * @see #getGeocodingMeta(AccountTO)
	 * @return Can be null
	 */
	@Deprecated
	public String getLayerKey() {
		return getLayerKey((AccountTO)null);
	}
	
	public void setLayerKey(String layerKey) {
		// Stored as a flag, which getGeocodingMeta reads only for type "GeocodingInfo".
		addFlag("layerKey", layerKey);
	}
	
	/**
	 * @deprecated The layerKey is part of the geocoding meta
	 * @see #getGeocodingMeta(AccountTO)
	 * @param acc A non-null account enforces validation with the account settings
	 * @return Can be null
	 */
	@Deprecated
	public String getLayerKey(AccountTO acc) {
		GeocodingMeta meta = getGeocodingMeta(acc);
		// A missing or inactive meta yields null, which makes isReverseGeocodeable and
		// isGeocodingType false.
		if (meta == null || !meta.isActive())
			return null;
		return meta.getTargetLayerKey();
	}
	
	/**
	 * Read the flag "layerKey" and parse it
	 *
	 * @param acc A non-null account enforces validation with the
	 * account settings.
	 * @return Can be null
	 */
	public GeocodingMeta getGeocodingMeta(AccountTO acc) {
		String layerKey;
		// GeocodingInfo attributes carry the layer key in their flag; other attributes derive it
		// from the stripped id via GeocodingFactory and are not geocodeable when no mapping
		// exists.
		if ("GeocodingInfo".equals(getType()))
			layerKey = getFlag("layerKey", null);
		else {
			final String idStripped = getIdStripped();
			layerKey = GeocodingFactory.instance().toLayerKey(idStripped);
			if (layerKey == null)
				return null;
		}

		if (acc == null) {
			// Without an account the meta is parsed as active with "true".
			return GeocodingMeta.parse(layerKey, "true");
		}

		// The account may override per layer key, e.g. layer "addr" is looked up as attribute
		// "&addr.reverseGeocode"; without that attribute the default active meta applies.
		final PropertyPair targetLayerKeyAccount = acc.getAccountAttribute("&" + layerKey + ".reverseGeocode");
		if (targetLayerKeyAccount == null) {
			return GeocodingMeta.parse(layerKey, "true");
        }

		return GeocodingFactory.instance().getMetaFromAccountProperty(targetLayerKeyAccount);
	}
	
    public boolean isAccountTORef() {
        final String id = getId();
        return "loginName".equals(id) || "accountlogin".equals(id);
    }
	
	public PoiAttribConfig() {
		// Every constructor sets up the same transient containers; uiSpecificHashtable is a
		// TreeMap, so UI configs iterate in key order, e.g. ui.android before ui.web, which fixes
		// their order in CSV and JSON output.
		super();
		this.labelTranslations = new PoiConfigTranslations("label");
		this.commentTranslations = new PoiConfigTranslations("comment");
		this.descriptionTranslations = new PoiConfigTranslations("description");
		// Label, comment and description lookups use the JVM default locale until setLanguage or
		// setLocale change it.
		this.languageStr = Locale.getDefault().toString();
		this.poiListItemManagerListsync = new HashMap<String /*url*/, PoiListItemManager>();
		this.enforceTypeOnParseError = false;
        this.uiSpecificHashtable = new TreeMap<String /*uiKey*/, PoiAttribUiConfig>();
	}

	public static String getKeySeparator() {
		return "-";
	}
	
	public static String getKeyPrefixContainer() {
		return "GUIC" + getKeySeparator();
	}
	public static String getKeyPrefix() {
		return "GUI" + getKeySeparator();
	}
	
	/**
	 * @param nameSpace
	 * @param containerId POI ID, may be null
	 * @param attribId Can be null for container keys (windows)
	 * @return GUIC-{nameSpace} | GUI-{nameSpace}-{containerId}-{attribId}
	 */
	public static String toUniqueKey(String nameSpace, String containerId, String attribId) {
		// Example: ("ns", "c1", "a1") gives "GUI-ns-c1-a1", while a null or empty attribId gives
		// the container key "GUIC-ns"; a null containerId becomes an empty segment, "GUI-ns--a1".
		if (containerId == null) containerId = "";
		return attribId == null || "".equals(attribId) ? getKeyPrefixContainer() + nameSpace : getKeyPrefix() + nameSpace + getKeySeparator() + containerId + getKeySeparator() + attribId;
	}
	
	/**
	 * Use for logging
	 * @return Like PoiAttribConfig[poiUniqueId][idComplete] Label
	 */
	public String getLogId() {
		// Builds e.g. "PoiAttribConfig[user/form][user/form/color] Color"; the plain id replaces
		// the complete id when that is empty, and empty parts are left out.
		StringBuilder buf = new StringBuilder(56);
		buf.append("PoiAttribConfig");
		String poiUniqueIdNotNull = getPoiUniqueIdNotNull();
		if (poiUniqueIdNotNull != null && poiUniqueIdNotNull.length() > 0)
			buf.append("[").append(getPoiUniqueIdNotNull()).append("]");
		String idComplete = getIdComplete();
		if (idComplete != null && idComplete.length() > 0)
			buf.append("[").append(idComplete).append("]");
		else {
			final String id = getId();
			if (id != null && id.length() > 0)
				buf.append("[").append(getId()).append("]");
		}
		final String attrLabel = getLabel();
		if (attrLabel != null && attrLabel.length() > 0)
			buf.append(" ").append(attrLabel);
		return buf.toString();
	}
	
	@Override
	public String toString() {
		// Returns the full CSV serialization, which equals and clone also build on.
		return toCSVsimple();
	}
	
	public static PoiAttribConfig parseFromJsonObjectStr(PoiConfig root, PoiAttribConfig poiAttribConfig, String jsonArrayStr) {
		return parseFromJsonObject(root, poiAttribConfig, new JSONObject(jsonArrayStr));
	}
	
	public static PoiAttribConfig parseFromJsonObject(PoiConfig root, PoiAttribConfig poiAttribConfig, JSONObject json) {
		// Fills the given instance or a new one; keys present in the JSON overwrite earlier
		// values.
		PoiAttribConfig poiAttr = poiAttribConfig;
		if (poiAttr == null) {
			poiAttr = new PoiAttribConfig();
		}

		for (String key : json.keySet()) {
			// Keys starting with "ui_" hold one UI config each, stored under the uiKey that config
			// reports.
			if (key.startsWith("ui_")) { // UI specific settings
				PoiAttribUiConfig uiConfig = PoiAttribUiConfig.parseFromJsonObject(json.getJSONObject(key));
				if (uiConfig != null)
					poiAttr.uiSpecificHashtable.put(uiConfig.getUiKey(), uiConfig);
				continue;
			}
			Object val = json.opt(key);
			// "id" is stored as attribId, matching toJsonObject, which writes the id under
			// "attribId"; getId falls back to attribId when "id" is empty.
			if (key.equals("id") && val != null) {
				poiAttr.setAttribId(val.toString());
			} else if (key.equals("label") || key.equals("comment") || key.equals("description")) {
				// ignore, see translations below
			} else {
				// Other keys, including "value", "flag" and "list", are stored raw first; the
				// specific handling below then takes over for them.
				poiAttr.put(key, val);
			}
		}
		// The value is applied to the value item through setValue, so maxLen truncation and
		// min/max clamping apply.
		String val = poiAttr.get("value", null);
		if (val != null)
			poiAttr.setValue(val.toString());
		
		// Translation maps set the label, comment and description texts; a missing key hands null
		// to fromMap.
		poiAttr.labelTranslations.fromMap(json.opt("label"));
		poiAttr.commentTranslations.fromMap(json.opt("comment"));
		poiAttr.descriptionTranslations.fromMap(json.opt("description"));
		JSONObject flag = json.optJSONObject("flag");
		// The flag map is rebuilt from the JSON object, replacing any previous flags.
		poiAttr.flagMap = PoiConfig.toMapObj(null, flag, 0);

		if (json.has("blobCsvList")) {
			poiAttr.poiListItemBlob = BlobInfo.parseFromJsonObject(json.getJSONObject("blobCsvList"));
		}
		
		PoiListItemManager man = null;
		// A JSON list may be an array or an object; the manager is stored, then its JSON array
		// form is passed to setPoiListItemsEmbeddedStr, which parses it with the separators and
		// merges it into the same embedded manager.
		if (json.has("list")) {
			synchronized (poiAttr) {
				final Object list = json.get("list");
				if (list instanceof JSONArray) {
					man = PoiListItemManager.parseFromJsonArray(null, (JSONArray)list);
				}
				else if (list instanceof JSONObject) {
					man = PoiListItemManager.parseFromJsonObject(null, (JSONObject)list);
				}
				poiAttr.setPoiListItemManagerCached(man);
				poiAttr.setPoiListItemsEmbeddedStr(man.toJsonArrayStr(1));
			}
		}
		if (json.has("voiceActivationKeys")) {
			// Here voiceActivationKeys is a JSON array, joined into a comma list by
			// setVoiceActivationKeys.
			JSONArray jA = json.getJSONArray("voiceActivationKeys");
			String[] keys = new String[jA.length()];
			for (int i=0; i<keys.length; i++) {
				keys[i] = jA.getString(i);
			}
			poiAttr.setVoiceActivationKeys(keys);
		}
		if (json.has("pathId")) {
			String pathId = json.optString("pathId");
			// Setting pathId also sets attribId from the path when no id is known yet.
			if (pathId != null && pathId.length() > 0)
				poiAttr.setGpsDataPathId(pathId);
		}
		return poiAttr;
	}

	/**
	 * @param csvStr A JSON object string
	 * @return A new instance, never null
	 */
	public static PoiAttribConfig parse(String csvStr) {
		// csvStr is parsed as a JSON object string, not as CSV.
		return parseFromJsonObjectStr(null, null, csvStr);
	}
	
	public static PoiAttribConfig parseCSV(PoiConfig root, String csvStr) {
		// CSV form as produced by toCSVsimple, e.g. "containerId=inout,id=in2,type=bool" (see
		// main).
		return parse(root, PropertyCollection.parseCSVsimple(csvStr));
	}
	
	public static PoiAttribConfig parseXml(PoiConfig root, String xmlStr) {
        return parse(root, PropertyCollection.parse(xmlStr));
	}

	public static PoiAttribConfig parse(PoiConfig root, PropertyCollection all) {
		// Root attributes go first, so listSep, listLabelSep and listMimeType are known when
		// parseDependendsCsv parses the list.
		PoiAttribConfig poiAttr = new PoiAttribConfig();
		PoiAttribConfig.parseRootAttribs(root, poiAttr, all);
		PoiAttribConfig.parseDependendsCsv(root, poiAttr, all);
		return poiAttr;
	}
	
	public static PoiAttribConfig parseRootAttribs(PoiConfig root, PoiAttribConfig poiAttr, PropertyCollection prop) {
		if (poiAttr == null) {
			poiAttr = new PoiAttribConfig();
		}
		poiAttr = Objects.requireNonNull(poiAttr);
		// Copies every non-empty pair whose key is not yet set directly, except the translatable
		// texts; the explicit setters below then overwrite the known keys with typed values and
		// defaults.
		for (PropertyPair propPair : prop.getPropertyPairArr()) {
			String key = propPair.getKey();
			if (poiAttr.getDirect(key) == null) {
				String val = propPair.getValue();
				if (val == null || val.length() == 0) {
					continue;
				}
				if (!key.equals("label") && !key.equals("comment") && !key.equals("description"))
					poiAttr.put(key, val);
			}
		}
		// listSep falls back to the current separator, ';' for a new instance; it is read before
		// the flags below, which are split with it.
		poiAttr.listSeparator = prop.getValue("listSep", poiAttr.listSeparator); // ';'
		// A root form supplies the owning POI id and becomes the parent link.
		if (root != null) {
			poiAttr.setPoiUniqueId(root.getPoiUniqueId());
			poiAttr.poiConfig = root;
		}
		// Without a root, the owning POI comes from "poiUniqueId", else from the legacy namespace,
		// containerId and containerSubId combined via PoiKey; if all are missing it stays empty.
		if (!poiAttr.hasPoiUniqueId()) {
			poiAttr.setPoiUniqueId(prop.getValueTrimmed("poiUniqueId", null));
			if (!poiAttr.hasPoiUniqueId()) { // The legacy attribute values ...
				String namespace = prop.getValueTrimmed("namespace", null);
				String containerId = prop.getValueTrimmed("containerId", null);
				String containerSubId = prop.getValueTrimmed("containerSubId", null);
				if (namespace != null || containerId != null || containerSubId != null) {
					PoiKey poiKey = new PoiKey(namespace, containerId, containerSubId, null);
					poiAttr.setPoiUniqueId(poiKey.toPoiUniqueId());
				}
			}
		}
		// id falls back to attribId and then to "".
		String id = prop.getValueTrimmed("id", prop.getValueTrimmed("attribId", ""));
		poiAttr.setId(id);
		poiAttr.setObjectIdentifier(prop.getValue("objectId", poiAttr.isObjectIdentifier()));
		poiAttr.setUniqueKey(prop.getValue("unique", poiAttr.isUniqueKey()));
        String flagCsvEncoded = prop.getValue("flag", (String)null);
        // Flags are split with listSeparator between pairs, ':' between key and value, and
        // "base64//" values decoded, the reverse of getFlagCsv.
        poiAttr.flagMap = toFlagMap(flagCsvEncoded, poiAttr.listSeparator);
        final String pathId = prop.getValue("pathId", (String)null);
        if (pathId != null && pathId.length() > 0) {
        	poiAttr.setGpsDataPathId(pathId);
        }
		poiAttr.setLabelOnly(prop.getValue("labelOnly", false));
		// The row defaults to the KEY_ROW default, which hasRow treats as unset.
		poiAttr.setRow(prop.getValue(PoiAttribConfigEnum.KEY_ROW.getKeyName(), Integer.valueOf(PoiAttribConfigEnum.KEY_ROW.getDefaultInt())));
		String label = prop.getValue("label", (String)null);
		if (label != null && label.length() > 0)
			poiAttr.setLabel(label);
		// Keys starting with "label_" are added as label translations under the keys
		// getStartingWith returns; description_ and comment_ below work the same way.
		PropertyCollection labelVariants = prop.getStartingWith("label_", true);
		if (labelVariants.size() > 0) {
			for (PropertyPair pair : labelVariants.getPropertyPairArr()) {
				String locKey = pair.getKey();
				String labelTranslation = pair.getValue();
				poiAttr.labelTranslations.addTranslation(locKey, labelTranslation);
			}
		}
		String desc = prop.getValue("description", "");
		poiAttr.setDescription(desc);
		PropertyCollection descVariants = prop.getStartingWith("description_", true);
		if (descVariants.size() > 0) {
			for (PropertyPair pair : descVariants.getPropertyPairArr()) {
				String locKey = pair.getKey();
				String descTranslation = pair.getValue();
				poiAttr.descriptionTranslations.addTranslation(locKey, descTranslation);
			}
		}
		String comment = prop.getValue("comment", "");
		poiAttr.setComment(comment);
		PropertyCollection commentVariants = prop.getStartingWith("comment_", true);
		if (commentVariants.size() > 0) {
			for (PropertyPair pair : commentVariants.getPropertyPairArr()) {
				String locKey = pair.getKey();
				String commentTranslation = pair.getValue();
				poiAttr.commentTranslations.addTranslation(locKey, commentTranslation);
			}
		}
		poiAttr.setLabelFontStr(prop.getValueTrimmed("labelFontAttr", (String)null));
		poiAttr.setLabelIconUrl(prop.getValueTrimmed("labelIconUrl", (String)null));
		poiAttr.setType(prop.getValueTrimmed(PoiAttribConfigEnum.KEY_TYPE.getKeyName(), PoiAttribConfigEnum.KEY_TYPE.getDefaultStr()));
		poiAttr.setPostEditJavascript(prop.getValueTrimmed("postEditJavascript", (String)null));
		poiAttr.listLabelSeparator = prop.getValue("listLabelSep", poiAttr.listLabelSeparator);
		// An unknown listMimeType name is rejected by setListMimeType and the previous setting
		// kept.
		poiAttr.setListMimeType(prop.getValue("listMimeType", poiAttr.getListMimeTypeStr()));
		String val = prop.getValue("value", "");
		// The value item is replaced without clamping; setPoiListItem also stores the typed value
		// under "value".
		poiAttr.setPoiListItem(new PoiListItem(val));
		poiAttr.setValueFont(prop.getValueTrimmed("valueFontAttr", (String)null));
		// valueEditable only touches the ui.android config when present, so otherwise that config
		// keeps its own default.
		if (prop.contains("valueEditable"))
			poiAttr.setValueEditable(prop.getValue("valueEditable", poiAttr.isValueEditable()));
		poiAttr.setTimeMinuteInterval(prop.getValue("timeMinuteInterval", Integer.valueOf(poiAttr.getTimeMinuteInterval())));
		poiAttr.setMaximumFractionDigits(prop.getValue("maximumFractionDigits", Integer.valueOf(2)));
		// min 0.0, max Double.MAX_VALUE and maxLen 64000 are exactly the values hasMin, hasMax and
		// hasMaxLen treat as unset, so these defaults are not written back by
		// toPropertyCollection.
		poiAttr.setMin(prop.getValue("min", Double.valueOf(0.0)));
		poiAttr.setMax(prop.getValue("max", Double.valueOf(Double.MAX_VALUE)));
		poiAttr.setMaxLen(prop.getValue("maxLen", Integer.valueOf(64000)));
		// A missing textConstraintStr leaves any earlier constraint untouched, since
		// setTextConstraint ignores null.
		poiAttr.setTextConstraint(prop.getValueTrimmed("textConstraintStr", (String)null));
		return poiAttr;
	}
	
	public static PoiAttribConfig parseFromMap(PoiConfig root, PoiAttribConfig poiAttr, Map<Object, Object> json) {
		if (poiAttr == null) {
			poiAttr = new PoiAttribConfig();
		}
		PropertyCollection prop = new PropertyCollection();

		for (Map.Entry<Object, Object> entry : json.entrySet()) {
			// Only String keys are used; others are skipped.
			if (!(entry.getKey() instanceof String)) continue;
			String key = (String)entry.getKey();
			Object val = entry.getValue();
			// Map values under "ui." keys become UI configs; their own key is added as "uiKey" so
			// PoiAttribUiConfig.parse knows which UI it belongs to.
			if (key.startsWith("ui.") && val instanceof Map) { // UI specific settings, e.g. ui.android
				Map<String, String> uiValues = new HashMap<>();
				for (Map.Entry<Object, Object> uiEntry : ((Map<Object, Object>)val).entrySet()) {
					uiValues.put(uiEntry.getKey().toString(), uiEntry.getValue().toString());
				}
				uiValues.put("uiKey", key);
				PoiAttribUiConfig uiConfig = PoiAttribUiConfig.parse(uiValues);
				poiAttr.uiSpecificHashtable.put(key, uiConfig);
				continue;
			}
			// Every other value goes through toString into the property collection.
			prop.put(key, val.toString());
		}
		// Only root attributes are parsed here, so "list", "blobCsvList" and "voiceActivationKeys"
		// are kept as plain stored strings rather than turned into list managers or key lists.
		parseRootAttribs(root, poiAttr, prop);
		return poiAttr;
	}

	public static PoiAttribConfig parseDependendsCsv(PoiConfig root, PoiAttribConfig poiAttr, PropertyCollection prop) {
		// Each value whose key starts with "ui." is one UI config in CSV form, like
		// "uiKey:ui.web;editable:false".
		for (final String csvStr : prop.getValuesStartingWith("ui.")) { // UI specific settings, e.g. ui.android
			PoiAttribUiConfig uiConfig = PoiAttribUiConfig.parseCSV(csvStr);
			if (uiConfig != null)
				poiAttr.uiSpecificHashtable.put(uiConfig.getUiKey(), uiConfig);
		}
		
		String blobCsvList = prop.getValue("blobCsvList", (String) null);
		// blobCsvList configures a listsync source, which makes isListSyncFromGatewayAutoDetect
		// true for list types.
		if (blobCsvList != null && blobCsvList.length() > 0) {
			poiAttr.poiListItemBlob = BlobInfo.parseCsvFromGpsData(blobCsvList);
		}
		
		String listCsvList = prop.getValue("list", "");
		// The list text is parsed twice under the instance lock: via setPoiListItemsEmbeddedStr
		// without a mime type, then with the configured listMimeType; the second result is merged
		// into the same embedded manager.
		if (listCsvList.length() > 0) {
    		synchronized (poiAttr) {
	    		poiAttr.setPoiListItemsEmbeddedStr(listCsvList);
	    		final PoiListItemManager man = PoiListItemManager.parse(listCsvList, poiAttr.getListMimeType(), poiAttr.listSeparator, poiAttr.listLabelSeparator, poiAttr);
				poiAttr.setPoiListItemManagerCached(man);
    		}
		}
		String keys = prop.getValue("voiceActivationKeys", "");
		// toPropertyCollection writes the keys as a JSON array string, so they are read back with
		// JSONArray.
		if (keys.length() > 0) {
			JSONArray jA = new JSONArray(keys);
			String[] keyArr = new String[jA.length()];
			for (int i=0; i<keyArr.length; i++) {
				keyArr[i] = jA.getString(i);
			}
			poiAttr.setVoiceActivationKeys(keyArr);
		}

		return poiAttr;
	}
	
	public boolean isReference() {
		// A reference is a foreignKey or foreignPoiAttribReference type, or an id beginning with
		// "@@".
		boolean r = "foreignKey".equals(getType()) || "foreignPoiAttribReference".equals(getType());
		if (!r)
			r = getId().startsWith("@@");
		return r;
	}
	
	public boolean isReferenceOn(String poiUniqueId) {
		if (!isReference())
			return false;
		// Compares the POI taken from this attribute's key with poiUniqueId; no key means no
		// reference.
		final PoiKey poiKey = getPoiKey();
		if (poiKey == null)
			return false;
		return poiKey.isSamePoi(poiUniqueId);
	}
	
	public boolean isReferenceForeignKey() {
		return "foreignKey".equals(getType());
	}
	
	public boolean isReferenceForeignAttribute() {
		return "foreignPoiAttribReference".equals(getType());
	}
	
	public String getPoiUniqueIdForReferenceGpsData() {
		return GpsData.getPoiUniqueIdForReferenceGpsData(getId());
	}
	
	/**
	 * @param colorThemeCsv Is ignored
	 * @return Always an empty array
	 */
	public static int[] toColorTheme(String colorThemeCsv) {
		return new int[0];
	}
	
	/**
	 * Converse to toColorTheme
	 * @param colorTheme Is ignored
	 * @return Always an empty string
	 */
	public static String toColorThemeStr(int[] colorTheme) {
		return "";
	}
	
	/**
	 * @param textConstraintStr Like "NUMERIC;PASSWORD"
	 * @param sep The list sep char
	 * @return The base type (ANY=0, NUMERIC=2, PHONENUMBER=3, URL=4, DECIMAL=5) ORed with a modifier flag
	 */
	public static int toTextConstraint(final String textConstraintStr, final char sep) {
		// null or empty input gives 0, ANY.
		int r = 0; // ANY
		if (textConstraintStr == null || textConstraintStr.length() == 0)
			return r;
		// Only the first token chooses the base type and only the second a modifier; further
		// tokens are ignored. With ';', "NUMERIC;PASSWORD" gives 2 | 0x10000 = 65538, and
		// "EMAILADDR" gives 0.
		final String[] attrArr = ReplaceVariable.toArray(textConstraintStr, "" + sep);
		if (attrArr.length > 0) {
			if ("ANY".equals(attrArr[0]) || "EMAILADDR".equals(attrArr[0])) {
				r = 0;
			}
			else if ("NUMERIC".equals(attrArr[0])) {
				r = 2;
			}
			else if ("PHONENUMBER".equals(attrArr[0])) {
				r = 3;
			}
			else if ("URL".equals(attrArr[0])) {
				r = 4;
			}
			else if ("DECIMAL".equals(attrArr[0])) {
				r = 5;
			}
		}
		if (attrArr.length > 1) {
			if ("PASSWORD".equals(attrArr[1])) {
				r |= 0x10000;
			}
			else if ("UNEDITABLE".equals(attrArr[1])) {
				r |= 0x20000;
			}
			else if ("SENSITIVE".equals(attrArr[1])) {
				r |= 0x40000;
			}
			else if ("NON_PREDICTIVE".equals(attrArr[1])) {
				r |= 0x80000;
			}
			else if ("INITIAL_CAPS_WORD".equals(attrArr[1])) {
				r |= 0x100000;
			}
			else if ("INITIAL_CAPS_SENTENCE".equals(attrArr[1])) {
				r |= 0x200000;
			}
		}
		return r;
	}
	
	public static String toTextConstraintStr(int textConstraint, char sep) {
		StringBuffer textConstraintStr = new StringBuffer(64);
		// The low 16 bits hold the base type and the bits above the modifier flags, which are
		// appended in a fixed order.
		int basG = 0xffff & textConstraint;
		if (basG == 0)
			textConstraintStr.append(sep).append("ANY");
		else if (basG == 1)
			textConstraintStr.append(sep).append("EMAILADDR");
		else if (basG == 2)
			textConstraintStr.append(sep).append("NUMERIC");
		else if (basG == 3)
			textConstraintStr.append(sep).append("PHONENUMBER");
		else if (basG == 4)
			textConstraintStr.append(sep).append("URL");
		else if (basG == 5)
			textConstraintStr.append(sep).append("DECIMAL");
		
		if ((0x10000 & textConstraint) != 0)
			textConstraintStr.append(sep).append("PASSWORD");
		if ((0x20000 & textConstraint) != 0)
			textConstraintStr.append(sep).append("UNEDITABLE");
		if ((0x40000 & textConstraint) != 0)
			textConstraintStr.append(sep).append("SENSITIVE");
		if ((0x80000 & textConstraint) != 0)
			textConstraintStr.append(sep).append("NON_PREDICTIVE");
		if ((0x100000 & textConstraint) != 0)
			textConstraintStr.append(sep).append("INITIAL_CAPS_WORD");
		if ((0x200000 & textConstraint) != 0)
			textConstraintStr.append(sep).append("INITIAL_CAPS_SENTENCE");
		
		String ret = textConstraintStr.toString();
		// Each part is prefixed with sep, so the leading one is dropped: 65538 with ';' builds
		// ";NUMERIC;PASSWORD" and returns "NUMERIC;PASSWORD".
		if (ret.startsWith("" + sep))
			ret = ret.substring(1);
		return ret;
	}
	
	public String getPoiUniqueIdParent() {
		// Only ids containing '/' have a parent; PoiKey then strips the trailing input id.
		String parPoiUniqueId = getId();
		int sep = parPoiUniqueId.indexOf("/");
		if (sep == -1) return null;
		parPoiUniqueId = PoiKey.toPoiUniqueIdStripInputId(parPoiUniqueId);
		return parPoiUniqueId;
	}
	
	/**
	 * Add or replace the UI specific settings for the uiKey of config
	 * @param config
	 */
	public void addPoiAttribUiConfig(PoiAttribUiConfig config) {
		// uiSpecificHashtable is a TreeMap, so every access locks on it.
		synchronized (this.uiSpecificHashtable) {
			this.uiSpecificHashtable.put(config.getUiKey(), config);
		}
	}
	
	/**
	 * Get the settings from uiKey or null if not existing
	 * @param uiKey
	 * @return Can be null if not set
	 */
	public PoiAttribUiConfig getPoiAttribUiConfig(final String uiKey) {
		synchronized (this.uiSpecificHashtable) {
			return this.uiSpecificHashtable.get(uiKey);
		}
	}
	
	/**
	 * Get the UI settings of uiKey, creating a default instance if not existing.
	 * @param uiKey
	 * @return
	 */
	public PoiAttribUiConfig getOrCreatePoiAttribUiConfig(final String uiKey) {
		synchronized (this.uiSpecificHashtable) {
			// A missing config is created and stored, so even read-only getters add an empty
			// entry; toPropertyCollection and toJsonObject skip entries without data.
			PoiAttribUiConfig uiConfig = this.uiSpecificHashtable.get(uiKey);
			if (uiConfig == null) {
				uiConfig = new PoiAttribUiConfig(uiKey);
				if (log.isDebugEnabled()) {
					log.debug("getOrCreatePoiAttribUiConfig(" + uiKey + ") for " + getId() + " is unknown -> created new default instance");
				}
				this.uiSpecificHashtable.put(uiKey, uiConfig);
			}
			return uiConfig;
		}
	}
	
	public PoiAttribUiConfig[] getPoiAttribUiConfigArr() {
		synchronized (this.uiSpecificHashtable) {
			return this.uiSpecificHashtable.values().toArray(new PoiAttribUiConfig[this.uiSpecificHashtable.size()]);
		}
	}
	
	/*
	 * Delegate to methods of result of getOrCreatePoiAttribUiConfig(uiKey):
	 */
	public String getUiValue(String uiKey, String key, String defaultValue) {
		// A null or empty uiKey means "ui.android", the config that all shortcut accessors below
		// use.
		if (uiKey == null || uiKey.length()==0)
            uiKey = "ui.android";
		return getOrCreatePoiAttribUiConfig(uiKey).getValue(key, defaultValue);
	}
	
	public void setUiValue(String uiKey, String key, String value) {
		if (uiKey == null || uiKey.length()==0)
            uiKey = "ui.android";
		getOrCreatePoiAttribUiConfig(uiKey).setValue(key, value);
	}
	
	public boolean getUiValue(String uiKey, String key, boolean defaultValue) {
		if (uiKey == null || uiKey.length()==0)
            uiKey = "ui.android";
		return getOrCreatePoiAttribUiConfig(uiKey).getValue(key, defaultValue);
	}
	
	public void setUiValue(String uiKey, String key, boolean value) {
		if (uiKey == null || uiKey.length()==0)
            uiKey = "ui.android";
		getOrCreatePoiAttribUiConfig(uiKey).setValue(key, value);
	}
	
	
	public boolean isMandatory() {
		// Shortcut accessors from here on read or write only the ui.android config, creating it on
		// first use.
		return getOrCreatePoiAttribUiConfig("ui.android").isMandatory();
	}

	public String getListDisplayMode() {
		return getOrCreatePoiAttribUiConfig("ui.android").getListDisplayMode();
	}
	
	public boolean isTextFilterExcludeItems() {
		return getOrCreatePoiAttribUiConfig("ui.android").isTextFilterExcludeItems();
	}
	
	public void setTextFilterExcludeItems(boolean textFilterExcludeItems) {
		getOrCreatePoiAttribUiConfig("ui.android").setTextFilterExcludeItems(textFilterExcludeItems);
	}
	
	public int getViewWidth(int currentWidth) {
		return getOrCreatePoiAttribUiConfig("ui.android").getViewWidth(currentWidth);
	}
	
	public int getViewHeight(int currentHeight) {
		return getOrCreatePoiAttribUiConfig("ui.android").getViewHeight(currentHeight);
	}
	public boolean isVisible() {
		return getOrCreatePoiAttribUiConfig("ui.android").isVisible();
	}
	public void setVisible(boolean visible) {
		getOrCreatePoiAttribUiConfig("ui.android").setVisible(visible);
	}

	public boolean isShowHoliday() {
		return getOrCreatePoiAttribUiConfig("ui.android").isShowHoliday();
	}
	public void setShowHoliday(boolean showHoliday) {
		getOrCreatePoiAttribUiConfig("ui.android").setShowHoliday(showHoliday);
	}

	public int getColumnWidth() {
		return getOrCreatePoiAttribUiConfig("ui.android").getColumnWidth();
	}
	
	public boolean isWithQrcCodeScanner() {
		if ("barcode".equals(getType()))
			return true;
		return getOrCreatePoiAttribUiConfig("ui.android").isWithQrcCodeScanner();
	}
	
	public boolean isWithVoiceRecognition() {
		return getOrCreatePoiAttribUiConfig("ui.android").isWithVoiceRecognition();
	}

	public boolean hasVoiceActivationKeys() {
		// Reads the stored comma separated keys, trimmed.
		return getVoiceActivationKeyCsv().length() > 0;
	}

	public String getVoiceActivationKeyCsv() {
		return get("voiceActivationKeys", "").trim();
	}
	public List<String> getVoiceActivationKeys() {
		String keyCsv = getVoiceActivationKeyCsv();
		// split turns "" into one empty element, which maps to an empty list; otherwise the result
		// is a fixed-size list backed by the array, e.g. "hey,go" gives [hey, go].
		String[] keysArr = keyCsv.split(",");
		if (keysArr.length == 1 && keysArr[0].isEmpty()) {
			return new ArrayList<String>();
		}
		return Arrays.asList(keysArr);
	}
	
	public Set<String> getVoiceActivationKeySet() {
		// A sorted copy without duplicates.
		return new TreeSet<String>(getVoiceActivationKeys());
	}

	public void setVoiceActivationKeys(String[] keys) {
		StringBuilder sb = new StringBuilder();
		// Joined with ',' without escaping, the form getVoiceActivationKeys splits again.
		for (String key : keys) {
			if (sb.length()>0) {
				sb.append(",");
			}
			sb.append(key);
		}
		setVoiceActivationKeys(sb.toString());
	}
	public void setVoiceActivationKeys(String voiceActivationKeysCsv) {
		put("voiceActivationKeys", voiceActivationKeysCsv);
	}

	public boolean isMultiSelectCreatesMultiPois() {
		return getOrCreatePoiAttribUiConfig("ui.android").isMultiSelectCreatesMultiPois();
	}

	public boolean isSingleLine() {
		return getOrCreatePoiAttribUiConfig("ui.android").isSingleLine();
	}
	
	public int getLabelWidth() {
		return getOrCreatePoiAttribUiConfig("ui.android").getLabelWidth();
	}

	public boolean isCopyAttribFromLastAdded() {
		return getOrCreatePoiAttribUiConfig("ui.android").isCopyAttribFromLastAdded();
	}
	
	public PropertyCollection toPropertyCollection() {
		return toPropertyCollection(getListMimeType());
	}
	
	
	public PropertyPair toPropertyPair(String keyVal, String value) {
		// An empty key falls back to the id and an empty value to getValue, which gives "0" for
		// empty numeric values.
		final String keyVal2 = (keyVal == null || keyVal.length() == 0) ? getId() : keyVal;
		final String value2 = (value == null || value.length() == 0) ? getValue() : value;
		final PropertyPair propPair = new PropertyPair(keyVal2, value2);
		// Flags, label and type travel with the pair.
		propPair.setFlags(getFlags());
		propPair.setInfo(getLabel());
		propPair.setType(getType());
		return propPair;
	}
	
	/**
	 * @param prop
	 * @param poiAttribConfig
	 * @return The poiAttribConfig if set, or a new instance
	 */
	public static PoiAttribConfig fillFromPropertyPair(PropertyPair prop, PoiAttribConfig poiAttribConfig) {
		if (poiAttribConfig == null) {
			poiAttribConfig = new PoiAttribConfig();
		}
		// A null pair leaves the instance unchanged.
		if (prop == null) return poiAttribConfig;
		prop.getTimestamp();
		prop.getMimeType();
		poiAttribConfig.setId(prop.getKey());
		// The path is always "value" under poi; since setId already ran, attribId is not derived
		// from it.
		poiAttribConfig.setGpsDataPathId(PathId.POI("value"));
		// Pair flags use '|' between entries and '=' inside; they are rewritten to the flag CSV
		// form, e.g. "a=1|b=2" becomes "a:1;b:2" with the default separator.
		String flagCsv = prop.getFlag().replace("|", "" + poiAttribConfig.listSeparator).replace("=", ":");
		poiAttribConfig.setFlags(flagCsv);
		poiAttribConfig.setLabel(prop.getInfo());
		poiAttribConfig.setType(prop.getType());
		return poiAttribConfig;
	}

	/**
	 * @param listMimeType The format of the embedded list
	 * @return All settings as property collection
	 */
	@Deprecated
	public PropertyCollection toPropertyCollection(LIST_MIME_TYPE listMimeType) {
		PropertyCollection prop = new PropertyCollection("PoiAttribConfig", "all");

		// Mostly settings that differ from their defaults are added, keeping the CSV short.
		if (this.hasPoiUniqueId()) {
			prop.add(new PropertyPair("poiUniqueId", getPoiUniqueId()));
			String containerId = getContainerId();
			if (containerId != null && containerId.length() > 0)
				prop.add(new PropertyPair("containerId", containerId));
		}
		if (hasId()) {
			prop.add(new PropertyPair("id", getId()));
		}
		if (isObjectIdentifier()) {
			prop.add(new PropertyPair("objectId", Boolean.valueOf(isObjectIdentifier())));
		}
		if (isUniqueKey()) {
			prop.add(new PropertyPair("unique", Boolean.valueOf(isUniqueKey())));
		}
		if (hasFlag()) {
			String flagCsv = getFlagCsv();
			if (flagCsv != null)
				prop.add(new PropertyPair("flag", flagCsv));
		}	
		if (this.hasGpsDataPathId()) {
			String pathId = getGpsDataPathIdStr();
			if (pathId.length() > 0)
				prop.add(new PropertyPair("pathId", pathId));
		}
		if (this.hasLabelOnly()) {
			prop.add(new PropertyPair("labelOnly", Boolean.valueOf(isLabelOnly())));
		}
		if (hasRow()) {
			prop.add(new PropertyPair(PoiAttribConfigEnum.KEY_ROW.getKeyName(), Integer.valueOf(getRow())));
		}
		if (labelTranslations != null) {
			// The "default" translation is written under the bare key, others as key_locale, e.g.
			// "label_de", the form parseRootAttribs reads back.
			for (Map.Entry<String, String> entry : labelTranslations.getTranslations().entrySet()) {
				String locCode = entry.getKey();
				String label = entry.getValue();
				if (label != null && label.length() != 0) {
					String fieldName = "default".equals(locCode) ? "label" : "label_" + locCode;
					prop.add(new PropertyPair(fieldName, label));
				}
			}
		}
		if (hasDescription()) {
			prop.add(new PropertyPair("description", getDescription()));
		}
		if (descriptionTranslations != null) {
			for (Map.Entry<String, String> entry : descriptionTranslations.getTranslations().entrySet()) {
				String locCode = entry.getKey();
				String description = entry.getValue();
				if (description != null && description.length() != 0) {
					String fieldName = "default".equals(locCode) ? "description" : "description_" + locCode;
					prop.add(new PropertyPair(fieldName, description));
				}
			}
		}
		if (hasComment()) {
			prop.add(new PropertyPair("comment", getComment()));
		}
		if (commentTranslations != null) {
			for (Map.Entry<String, String> entry : commentTranslations.getTranslations().entrySet()) {
				String locCode = entry.getKey();
				String comment = entry.getValue();
				if (comment != null && comment.length() != 0) {
					String fieldName = "default".equals(locCode) ? "comment" : "comment_" + locCode;
					prop.add(new PropertyPair(fieldName, comment));
				}
			}
		}
		
		if (hasLabelFont()) {
			prop.add(new PropertyPair("labelFontAttr", getLabelFontStr()));
		}
		if (hasLabelIconUrl()) {
			prop.add(new PropertyPair("labelIconUrl", getLabelIconUrl()));
		}
		if (hasType()) {
			prop.add(new PropertyPair(PoiAttribConfigEnum.KEY_TYPE.getKeyName(), getType()));
		}
		if (this.hasPostEditJavascript()) {
			prop.add(new PropertyPair("postEditJavascript", getPostEditJavascript()));
		}
		// The value is written as its key label only when the item has a usable value.
		if (this.poiListItem != null && this.poiListItem.hasUsableValue()) {
			prop.add(new PropertyPair("value", this.poiListItem.getKeyLabel("")));
		}
		if (hasValueFont()) {
			prop.add(new PropertyPair("valueFontAttr", getValueFontStr()));
		}
		// List, its mime type and separator are written only when the embedded manager has data,
		// under the lock that guards that manager.
		synchronized (this) {
			if (hasPoiListItemManagerCached()) {
				String listSerialized = this.poiListItemManagerEmbeddedItems.toListSerialized(listMimeType);
				prop.add(new PropertyPair("listMimeType", listMimeType.toString()));
				prop.add(new PropertyPair("listSep", "" + this.listSeparator));
				prop.add(new PropertyPair("list", listSerialized));
			}
		}
		if (this.poiListItemBlob != null) {
			prop.add(new PropertyPair("blobCsvList", this.poiListItemBlob.toCsvGpsData()));
		}
		
		// timeMinuteInterval only matters for time and datetime types, and only values above 1 are
		// written.
		if ((isTime() || isDateTime()) && getTimeMinuteInterval() > 1) {
			prop.add(new PropertyPair("timeMinuteInterval", Integer.valueOf(getTimeMinuteInterval())));
		}
		if(isFloat() && hasMaximumFractionDigits()) {
			prop.add(new PropertyPair("maximumFractionDigits", Integer.valueOf(getMaximumFractionDigits())));
		}
		if (isIntegral() || isFloat()) {
			if (hasMin())
				prop.add(new PropertyPair("min", Double.valueOf(getMin())));
			if (hasMax())
				prop.add(new PropertyPair("max", Double.valueOf(getMax())));
		}
		// maxLen is written for string types except single-select lists.
		if ((isString() || isStringMultiLine()) && !isListSingleSelect()) {
			if (hasMaxLen())
				prop.add(new PropertyPair("maxLen", Integer.valueOf(getMaxLen())));
		}
		if (hasTextConstraint()) {
			prop.add(new PropertyPair("textConstraintStr", getTextConstraintStr()));
		}
		if (hasVoiceActivationKeys()) {
			// Keys as a JSON array string, parsed back by parseDependendsCsv.
			JSONArray jA = new JSONArray(getVoiceActivationKeys());
			prop.add(new PropertyPair("voiceActivationKeys", jA.toString()));
		}
		
		// UI configs come in TreeMap key order, one CSV-valued pair per UI key.
		for (PoiAttribUiConfig aUiConfig : getPoiAttribUiConfigArr()) {
			if (aUiConfig.hasData()) {
				final String uiCsvConfig = aUiConfig.toCSV();
				prop.add(new PropertyPair(aUiConfig.getUiKey(), uiCsvConfig));
			}
		}
		
		if (':' != getListLabelSeparator())
			prop.add(new PropertyPair("listLabelSep", "" + getListLabelSeparator()));
		return prop;
	}
	
	/**
	 * Returns a mime type icon path depending on the attribute type.
	 * @param size 8 to 256, clamped to this range
	 * @param iconUrl Used as fallback for unknown types, a leading "images/" is stripped
	 * @return For example 32/apps/calligrawords.png
	 */
	public String getMimeIconUrl(int size, String iconUrl) {
		// Clamps size to 8..256, e.g. 4 becomes 8 and 300 becomes 256.
		size = size >= 8 ? (size > 256 ? 256 : size) : 8;
		
		String poiId = getAttribId();
		String url;
		// The first matching test decides, so order matters: a foreignKey attribute with id "guid"
		// gets the key icon, not the password icon.
		if (isForeignKeyReference()) {
			url = "hicolor/" + size + "x" + size + "/actions/document-export-key.png";
		}
		else if (isGuid()) {
			url = size + "/status/dialog-password.png";
		}
		else if (isObjectId()) {
			url = size + "/status/dialog-password.png";
		}
		else if (isDate() || "_date".equals(poiId) || "ts".equals(poiId) || "rts".equals(poiId) || "mts".equals(poiId)) {
			url = size + "/actions/view-pim-calendar.png";
		}
		else if (isTime()) {
			url = size + "/apps/yast-ntp-client.png";
		}
		else if (isDateTime()) {
			url = size + "/apps/preferences-clock.png";
		}
		else if (isDateOrTime()) {
			url = size + "/apps/preferences-clock.png";
		}
		else if (isAudio()) {
			url = size + "/statusLine/telephone.png";
 		}
		else if (isBoolean()) {
			url = size + "/actions/checkbox.png";
		}
		else if (isButton()) {
			url = size + "/actions/media-record.png";
		}
		else if (isGeocodingType()) {
			url = size + "/apps/preferences-web-browser-shortcuts.png";
		}
		else if (isDocument()) {
			url = size + "/apps/yast-license.png";
		}
 		else if (isSignature()) {
 			url = size + "/poi/media-signature.png";
 		}
		else if (isAudio()) {
			url = size + "/poi/mic.png";
		}
		else if (isImage()) {
			url = size + "/devices/camera-photo.png";
		}
		else if (isFloat()) {
			url = "hicolor/" + size + "x" + size + "/apps/package_office_spreadsheet.png";
		}
		else if (isIntegral()) {
			url = "hicolor/" + size + "x" + size + "/apps/package_office_spreadsheet.png";
		}
		else if (isNumeric()) {
			url = "hicolor/" + size + "x" + size + "/apps/package_office_spreadsheet.png";
		}
		else if (isVCardContact()) {
			url = size + "/devices/secure-card.png";
		}
		else if (isVectorOverlay()) {
			url = size + "/apps/baloo.png";
		}
		else if (isListOrMultiListType()) {
			url = "hicolor/" + size + "x" + size + "/apps/calligrasheets.png";
		}
		else if (isBlobtype()) {
			url = size + "/devices/media-optical-data.png";
		}
		else if (isLoginName()) {
			url = size + "/apps/preferences-accessibility.png";
		}
		else if (isWellknownId() || isWebAdditionalInputId() || "locationInfo".equals(poiId)) {
			url = "hicolor/" + size + "x" + size + "/apps/marble.png";
		}
		else if (isStringType()) {
			url = size + "/apps/calligrawords.png";
		}
		else {
			// Unknown types prefer the caller's icon, returned without size and with a leading
			// "images/" removed, e.g. "images/a.png" gives "a.png"; otherwise the parent form's
			// icon if it has one, else a folder.
			if (iconUrl != null && iconUrl.length() > 0) {
				if (iconUrl.startsWith("images/")) {
					iconUrl = iconUrl.substring("images/".length());
				}
				return iconUrl;
			}
			url = "icon/" + size + "/places/folder.png";
			if (poiConfig != null && poiConfig.hasIconUrl()) {
				url = poiConfig.getIcon();
			}
		}
		return url;
	}

	public boolean hasLabel() {
		String label = getLabel();
		// The placeholder text "Label" counts as no label.
		return label != null && label.length() > 0 && !"Label".equals(label);
	}
	public String getLanguage() {
		return this.languageStr;
	}

	public void setLanguage(String language) {
		// The language is pushed into all three translations, the value item and the embedded
		// list; listsync managers are not touched.
		this.languageStr = language;
		labelTranslations.setLanguage(language);
		descriptionTranslations.setLanguage(language);
		commentTranslations.setLanguage(language);
		if (this.poiListItem != null)
			this.poiListItem.setLanguage(language);
		if (this.poiListItemManagerEmbeddedItems != null)
			this.poiListItemManagerEmbeddedItems.setLanguage(language);
	}
	public void setLocale(Locale locale) {
		if (locale == null)
			return;
		// Locale.toString gives forms like "de_AT".
		setLanguage(locale.toString());
	}

	/**
	 * Current label
	 * @return Can be null
	 */
	public String getLabel() {
		return getLabelTranslated(getLanguage());
	}

	/**
	 * Translation for language, if not set the default is returned
	 * @param language The language specifier, "de", "de_DE", ...
	 * @return can be null
	 */
	public String getLabelTranslated(String language) {
		return getLabelTranslated(language, "");
	}

	/**
	 * Translation for language, if not set a fallback is returned
	 * @param language The language specifier, "de", "de_DE", ...
	 * @param fallback can be null
	 * @return can be null
	 */
	public String getLabelTranslated(String language, String fallback) {
		return labelTranslations.getTranslation(language, fallback);
	}

	/**
	 * @deprecated use getLabelTranslated()
	 * @param language
	 * @return
	 */
	@Deprecated
	public String getLabelTranslation(String language) {
		return getLabelTranslated(language);
	}
	
	/**
	 * @param language
	 * @return true if a translation for language is set
	 */
	public boolean hasLabelTranslation(String language) {
		return labelTranslations.hasTranslation(language);
	}
	
	public String getComment() {
		// Comment and description pass "" as fallback, while getLabel passes "" through
		// getLabelTranslated(language).
		return getCommentTranslated(getLanguage());
	}
	
	public String getCommentTranslated(String language) {
		return commentTranslations.getTranslation(language, "");
	}

	public boolean hasComment() {
		return getComment().length() > 0;
	}

	public void setComment(String newComment) {
		commentTranslations.setText(newComment);
	}

	public void setComment(String newComment, String language) {
		commentTranslations.addTranslation(language, newComment);
	}
	
	public String getDescription() {
		return getDescriptionTranslated(getLanguage());
	}
	
	public String getDescriptionTranslated(String language) {
		return descriptionTranslations.getTranslation(language, "");
	}

	public boolean hasDescription() {
		return getDescription().length() > 0;
	}
	
	public void setDescription(String newDescription) {
		descriptionTranslations.setText(newDescription);
	}

	public void setDescription(String newDescription, String language) {
		descriptionTranslations.addTranslation(language, newDescription);
	}
	
	/**
	 * @param listValue From given list valueKey
	 * @param blobCacheManager
	 * @param companyToken
	 * @param defaultTo What to return if not a list type or listValue is null
	 * @param formatUrlStr Passed to the list manager for the display format
	 * @return The labels for display
	 */
	public String getListItemLabelReplaced(String listValue, BlobCacheManagerBase blobCacheManager, String companyToken, String defaultTo, String formatUrlStr) {
		// Non-list types or a null value return defaultTo unchanged.
		if (this.isListOrMultiListType() == false || listValue == null)
			return defaultTo;
		// The value is split at the list separator, each part mapped to its displayed label and
		// the labels joined with the same separator.
		String[] listValueArr = listValue.split("" + this.getListSeparator());
		StringBuilder txt = new StringBuilder(128);
		
		// May wait up to two seconds for a listsync manager before using the embedded list.
		final PoiListItemManager man = getPoiListItemManagerBlocking(blobCacheManager, companyToken, true);
		for (String listItem : listValueArr) {
			if (listItem == null) continue;
			if (!isListMultiSelect()) {
				String[] lvArr = listValue.split("" + this.getListLabelSeparator());
				if (lvArr.length > 1) // value:label tuple
					listItem = lvArr[0];
			}
			if (txt.length() > 0)
				txt.append(this.getListSeparator());
			// The item itself is passed both as key and as fallback text to getLabelDisplayed,
			// with the ui.android display mode.
			txt.append(man.getLabelDisplayed(this.getListDisplayMode(), listItem, listItem, formatUrlStr));
		}
		return txt.toString();
	}
	
	public boolean isEnforceTypeOnParserError() {
		return this.enforceTypeOnParseError;
	}

	public void setEnforceTypeOnParserError(boolean enforceTypeOnParseError) {
		this.enforceTypeOnParseError = enforceTypeOnParseError;
	}

	public void setLabel(String label) {
		labelTranslations.setText(label);
	}

	public void setLabel(String label, String language) {
		labelTranslations.addTranslation(language, label);
	}
	
	/**
	 * Set the localized labels of given key from translations.
	 * @param translations utility for label translation
	 * @param key where label is configured for different locales (i18n)
	 * @param defaultLabel
	 */
	public void setLabelAllLanguages(Translations translations, String key, String defaultLabel) {
		for (String lang : translations.getSupportedTranslationLanguages()) {
			// Only non-empty labels are set; English becomes the default text, other languages
			// become translations.
			String label = translations.getTranslation(lang, key, defaultLabel);
			if (label != null && label.length() > 0) {
				if ("en".equals(lang))
					setLabel(label);
				else
					setLabel(label, lang);
			}
		}
	}
	
	/**
	 * List items may also contain a value like
	 * <pre>poi_a:poi a label;poi_b:poi b label</pre>
	 * @return The separator used between value and label, default ':'
	 */
	public char getListLabelSeparator() {
		return this.listLabelSeparator;
	}
	
	/**
	 * @param dateDayShortStr
	 * @return 0 (FULL), 1 (LONG), 2 (MEDIUM) or 3 (SHORT), 0 on null or unknown
	 */
	public static int toDateFormat(String dateDayShortStr) {
		// Matches by suffix, ignoring case: "dateDayMedium" gives 2 and "timeShort" 3; unknown
		// text falls back to 0 like FULL.
		if (dateDayShortStr == null)
			return 0;
		String dateDayShortStrUpper = dateDayShortStr.toUpperCase();
		if (dateDayShortStrUpper.endsWith("SHORT"))
			return 3;
		if (dateDayShortStrUpper.endsWith("MEDIUM"))
			return 2;
		if (dateDayShortStrUpper.endsWith("LONG"))
			return 1;
		if (dateDayShortStrUpper.endsWith("FULL"))
			return 0;
		return 0;
	}
	
	public int getDateFormat() {
		return toDateFormat(getDateFormatStr());
	}
	
	public String getDateTimeFormatModifier(String dateFormatKey) {
		return getOrCreatePoiAttribUiConfig("ui.android").getDateTimeFormatModifier(dateFormatKey);
	}
	
	public String getDateFormatStr() {
		// The three format getters pass "dateDayMedium", "timeShort" and "timestampMedium" as keys
		// to the ui.android config.
		return getDateTimeFormatModifier("dateDayMedium");
	}
	
	public int getTimeFormat() {
		return toDateFormat(getTimeFormatStr());
	}
	
	public String getTimeFormatStr() {
		return getDateTimeFormatModifier("timeShort");
	}

	public int getTimestampFormat() {
		return toDateFormat(getTimestampFormatStr());
	}
	public String getTimestampFormatStr() {
		return getDateTimeFormatModifier("timestampMedium");
	}
	
	public boolean isPoiInputId() {
		if (!hasId())
			return false;
		// Ids starting with '@' count as input ids; "@@" ids are also references, see isReference.
		return getId().startsWith("@");
	}
	/**
	 * @return The type, like "string", "barcode" is returned as "string"
	 */
	public String getType() {
		// The stored type defaults to the KEY_TYPE default; "barcode" is reported as "string", so
		// string handling applies to it.
		String type = get(PoiAttribConfigEnum.KEY_TYPE.getKeyName(), PoiAttribConfigEnum.KEY_TYPE.getDefaultStr());
		if ("barcode".equals(type))
			return "string";
		return type;
	}
	public boolean hasType() {
		return getType().length() > 0;
	}
	public boolean isLoginName() {
		final String pid = getId();
		// Ids that hold a login name, including the internal "_loginName" and "modifiedBy".
		return "_loginName".equals(pid) || "$META_account-loginName".equals(pid) || "modifiedBy".equals(pid) || "loginNameAdmin".equals(pid);
	}
	
	public boolean isAudio() {
		return "audio".equals(getType());
	}
	
	public boolean isWebview() {
		return "webview".equals(getType());
	}
	
	public boolean isGnssInfo() {
		return "GnssInfo".equals(getType());
	}
	
	
	public boolean isDate() {
		return "date".equals(getType());
	}
	
	public boolean isTime() {
		return "time".equals(getType());
	}
	
	public boolean isDateTime() {
		return "datetime".equals(getType());
	}
	
	public boolean isDateOrTime() {
		return isDate() || isTime() || isDateTime();
	}
	
	public boolean isImage() {
		return "image".equals(getType());
	}
	
	public boolean isVectorOverlay() {
		return "vectorOverlay".equals(getType());
	}
	
	public boolean isVCardContact() {
		return "vcard".equals(getType());
	}
	
	public boolean isDocument() {
		return "document".equals(getType());
	}

	public boolean isAutocomplete(){
		return "list_autocomplete".equals(getType());
	}

	public boolean isSignature() {
		return "signature".equals(getType());
	}
	
	public boolean isBlobtype() {
		return (isImage() || isSignature() || isAudio() || isVectorOverlay() || isDocument() || isVCardContact());
	}
	
	public boolean isGeocodingType() {
		// String attributes also count when their id maps to an active geocoding layer.
		return "GeocodingInfo".equals(getType()) || (isString() && this.getLayerKey() != null);
	}
	
	/**
	 * Set the type, like "string"
	 * @param type
	 * @return this
	 */
	public PoiAttribConfig setType(String type) {
		put(PoiAttribConfigEnum.KEY_TYPE.getKeyName(), type);
		return this;
	}
	public boolean isString() {
		String type = getType();
		// An empty type also counts as string.
		return type.length() == 0 || type.equals(PropertyPair.STRING) || "string".equals(type);
	}
	
	public boolean isStringMultiLine() {
		return "stringMultiLine".equals(getType());
	}
	
	public boolean isStringType() {
		return isString() || isStringMultiLine();
	}
	
	
	public boolean isListOrMultiListType() {
		// Single select, autocomplete and multi-select lists; list syncing and auto detection only
		// apply to these.
		return isListSingleSelect() || isListAutoComplete() || isListMultiSelect();
	}
	
	public boolean isListSingleSelect() {
		return "list".equals(getType());
	}
	
	public boolean isListMultiSelect() {
		return "list_multiselect".equals(getType());
	}
	
	public boolean isListAutoComplete() {
		return "list_autocomplete".equals(getType());
	}

	/**
	 * @see #isPickerDisplay()
	 * @return The flag "pickerTypeCsv", never null
	 */
	public String getPickerDisplayCsv() {
		// Read via getFlag, which also falls back to a direct value with the same key.
		String csv = getFlag("pickerTypeCsv", "");
		if (csv == null)
			return "";
		else
			return csv.toString();
	}

	public boolean isPickerDisplay() {
		return getPickerDisplayCsv().length() > 0;
	}

	/**
	 * @see #isPickerDisplay()
	 * @see #getPickerDisplayCsv()
	 * @return
	 */
	public PropertyCollection getPickerSettings() {
    	// The picker settings are kept as ';' separated CSV pairs in that flag.
    	return PropertyCollection.parseCSVsimple(getPickerDisplayCsv(), ";");
	}
	
	public boolean isIntegral() {
		return "int".equals(getType()) || "long".equals(getType());
	}

	public boolean isSelectBox() {
		return "list".equals(getType()) || "list_multiselect".equals(getType());
	}

	/** True if the flag restCallUri is set */
	public boolean isNumberRange() {
		return getFlag("restCallUri", "").length() > 0;
	}
	/** The flag numberRangeCacheMaxSize tells how many fetched numbers are cached */
	public int getNumberRangeCacheMaxSize() {
		// 5 when the flag is unset.
		return getFlag("numberRangeCacheMaxSize", 5);
	}
	
	
	public boolean isExportableAsPlainText() {
		return isListOrMultiListType() || isDateOrTime() || isNumeric() || isString() || isLabelOnly() || isBoolean();
	}
	
	
	public boolean hasPostEditJavascript() {
		return getPostEditJavascript() != null && getPostEditJavascript().length() > 0;
	}
	
	/**
	 * Get script code from:
	 * <ul>
	 * <li>The value of field postEditJavascript or as fallback the flag postEditJavascript</li>
	 * <li>The flag formulaJavascript is appended in the fallback case</li>
	 * </ul>
	 */
	public String getPostEditJavascript() {
		// The field "postEditJavascript" wins; only when it is empty are the two flags combined,
		// e.g. postEdit "a()" and formula "b()" give "a()\n\nb()", each first passed through
		// PoiConfig.jsWorkaroundHack.
		String postEdit = get("postEditJavascript", "");
		if (postEdit.length()==0) {
			postEdit = getFlag("postEditJavascript", "");
			postEdit = PoiConfig.jsWorkaroundHack(postEdit);
			
			String script = "";
			if (postEdit.length() > 0) {
				script += postEdit;
			}
			String formulaJavascript = getFlag("formulaJavascript", "");
			formulaJavascript = PoiConfig.jsWorkaroundHack(formulaJavascript);
			if (formulaJavascript.length() > 0) {
				if (script.length() > 0)
					script += "\n\n";
				script += formulaJavascript;
			}
			postEdit = script;
		}
		return postEdit;
	}
	
	/**
	 * @see #getPostEditJavascript()
	 */
	public void setPostEditJavascript(String postEditJavascript) {
		put("postEditJavascript", postEditJavascript);
	}
	

	public String getEventJavascript(String uiKey) {
		if (uiKey == null || uiKey.length()==0)
            uiKey = "ui.android";
        
		PoiAttribUiConfig uiConfig = null;
		// For ui.android the legacy postEditJavascript takes priority; other UIs use their own
		// config, and a missing config gives "".
		if ("ui.android".equals(uiKey)) {
			if (hasPostEditJavascript()) // LEGACY-STYLE
				return getPostEditJavascript();
		}
		uiConfig = getPoiAttribUiConfig(uiKey);
		if (uiConfig != null)
			return uiConfig.getEventJavascript();
		
		return "";
	}

	public boolean hasEventJavascript(String uiKey) {
		String script = getEventJavascript(uiKey);
		return script != null && script.length() > 0;
	}
	
	public void setEventJavascript(String uiKey, String script) {
		if (uiKey == null || uiKey.length()==0)
            uiKey = "ui.android";
		// ui.android scripts are stored as postEditJavascript, where getEventJavascript looks
		// first.
		if ("ui.android".equals(uiKey)) {
			setPostEditJavascript(script);
			return;
		}
		
		getOrCreatePoiAttribUiConfig(uiKey).setEventJavascript(script);
		
	}
	
	
	public boolean hasListIconDefaultUrlTemplate() {
		String listIconDef = getFlag("listIconDefaultUrlTemplate", null);
		return (listIconDef != null && listIconDef.length() > 0);
	}
	public String getListIconDefaultUrlTemplate() {
		String listIconDef = getFlag("listIconDefaultUrlTemplate", "");
		return listIconDef;
	}
	
	public boolean hasVcardHumanReadableTemplate() {
		String tmpl = getFlag("vcardHumanReadableTemplate", "");
		return tmpl.length() > 0;
	}
	
	public String getVcardHumanReadableTemplate() {
		String tmpl = getFlag("vcardHumanReadableTemplate", "${given} ${family} ${org} ${locality}");
		return tmpl;
	}

	public boolean isPoiInPoiUi() {
		return "uiPoiInPoi".equals(getType());
	}

	public boolean isPoiInPoiTableUi() {
		return "uiPoiInPoiTable".equals(getType());
	}

	public boolean isPoiInPoiVariant() {
		return isPoiInPoiUi() || isPoiInPoiTableUi();
	}

	public boolean isFloat() {
		return "float".equals(getType());
	}

	public boolean isDouble() {
		return "double".equals(getType());
	}
	
	public boolean isDecimal() {
		return isFloat() || isDouble();
	}
	
	public boolean isNumeric() {
		return isIntegral() || isDecimal();
	}
	
	public boolean isBoolean() {
		return "bool".equals(getType());
	}
	
	public boolean isButton() {
		return "button".equals(getType());
	}
	
	public boolean isPoiGeometryGeocoding() {
		return "poiGeometryGeocode".equals(getType());
	}

	public PoiKey getPoiGeocodingTarget() {
		// geocodeTarget holds the target POI unique id; null when unset.
		String targetPoiUniqueId = getFlag("geocodeTarget", null);
		if (targetPoiUniqueId == null)
			return null;
		PoiKey poiKey = PoiKey.parse(targetPoiUniqueId);
		return poiKey;
	}
	
	public double getPoiGeocodingMaxDistM() {
		double maxDistM = getFlag("maxDistM", POI_GEOMETRY_GEOCODE_MAX_DIST_M_DEFAULT);
		return maxDistM;
	}
	
	public String getPoiGeocodingType() {
		String typeStr = getFlag("geocodeType", "geocoding");
		return typeStr; // "geocoding" or "child"
	}
	
	public boolean isPoiGeocodingTypeChild() {
		// Compared with the flag geocodeType, which defaults to "geocoding".
		return "child".equals(getPoiGeocodingType());
	}
	
	public boolean isPoiGeocodingTypeGeocoding() {
		return "geocoding".equals(getPoiGeocodingType());
	}

	
	public String getPoiGeocodingTemplate(String defaultTemplate) {
		String templateStr = getFlag("geocodingTemplate", defaultTemplate);
		return templateStr;
	}


	public boolean isForeignKeyReference() {
		return "foreignKey".equals(getType());
	}
	/**
	 * @deprecated use isForeignKeyReference()
	 */
	@Deprecated
	public boolean isForeignKey() {
		return isForeignKeyReference();
	}

	/**
	 * @return Never null, empty if no PoiKey is available
	 * @see #getGpsDataPoiKeyStr()
	 */
	public String getContainerId() {
		// Parses the owning POI id together with the attribute id; "" when that yields no key.
		PoiKey poiKey = PoiKey.parsePoiUniqueId(getPoiUniqueId(), getId());
		if (poiKey == null)
			return "";
		return poiKey.getContainerId();
	}

	public boolean hasMaxLen() {
		int maxLen = getMaxLen();
		// 64000 is the default maxLen set by parseRootAttribs, so it counts as unset.
		return maxLen != 64000;
	}
	public int getMaxLen() {
		return get("maxLen", 64000);
	}

	public void setMaxLen(int maxLen) {
		put("maxLen", Integer.valueOf(maxLen));
	}

	public boolean hasMax() {
		double maxVal = getMax();
		// Double.MAX_VALUE is the unset marker.
		return maxVal != Double.MAX_VALUE;
	}
	
	/**
	 * Maximum in Integer numbers.
	 * @return
	 */
	public int getMaxInt() {
		final double max = getMax();
		// Clamps to plus or minus Integer.MAX_VALUE before rounding, e.g. the default
		// Double.MAX_VALUE gives Integer.MAX_VALUE and 99.6 gives 100.
		if (max > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		if (max < -Integer.MAX_VALUE)
			return -Integer.MAX_VALUE;
		return (int)Math.round(max);
	}
	
	/**
	 * Maximum in Long numbers
	 * @return
	 */
	public long getMaxLong() {
		final double max = getMax();
		// Math.round saturates on its own, so Double.MAX_VALUE gives Long.MAX_VALUE.
		return Math.round(max);
	}

	/**
	 * Maximum in Float numbers.
	 * @return
	 */
	public float getMaxFloat() {
		final double max = getMax();
		// Clamps to plus or minus Float.MAX_VALUE, so the default max becomes Float.MAX_VALUE
		// instead of the infinity a plain cast would give.
		if (max > Float.MAX_VALUE)
			return Float.MAX_VALUE;
		if (max < -Float.MAX_VALUE)
			return -Float.MAX_VALUE;
		return (float)max;
	}

	public double getMax() {
		double max = get("max", Double.MAX_VALUE);
		return max;
	}
	
	public void setMax(double max) {
		put("max", Double.valueOf(max));
	}
	
	public boolean hasMin() {
		// A missing min and an explicit 0 both count as unset, so min 0 is never written out.
		if (get("min", null) == null)
			return false;
		double min = getMin();
		return min != 0;
	}
	public int getMinInt() {
		double min = getMin();
		// Rounded to nearest with ties up, e.g. -0.5 gives 0 and 1.5 gives 2.
		return (int)Math.round(min);
	}
	public long getMinLong() {
		double min = getMin();
		return Math.round(min);
	}
	/**
	 * Minimum in Float numbers.
	 * @return
	 */
	public float getMinFloat() {
		final double min = getMin();
		if (min > Float.MAX_VALUE)
			return Float.MAX_VALUE;
		if (min < -Float.MAX_VALUE)
			return -Float.MAX_VALUE;
		return (float)min;
	}
	
	public double getMin() {
		double min = get("min", KEY_MIN_DEFAULT);
		return min;
	}

	public void setMin(double min) {
		put("min", Double.valueOf(min));
	}
	
	public boolean isAutoMove() {
		return getOrCreatePoiAttribUiConfig("ui.android").isAutoMove();
	}

	public void setAutoMove(boolean autoMove) {
		getOrCreatePoiAttribUiConfig("ui.android").setAutoMove(autoMove);
	}

	public char getListSeparator() {
		return this.listSeparator;
	}

	public String getListSeparatorStr() {
		return "" + this.listSeparator;
	}
	
	public boolean hasRow() {
		// A row equal to the KEY_ROW default counts as unset.
		return !PoiAttribConfigEnum.KEY_ROW.isDefault(getRow());
	}
	public int getRow() {
		return get(PoiAttribConfigEnum.KEY_ROW.getKeyName(), PoiAttribConfigEnum.KEY_ROW.getDefaultInt());
	}
	
	public void setRow(int row) {
		put(PoiAttribConfigEnum.KEY_ROW.getKeyName(), Integer.valueOf(row));
	}
	
	

	public String getId() {
		// Falls back from "id" to "attribId" and then to the stored pathId text, so an attribute
		// defined only by its path still has an id.
		String attribId = get("id", "");
		if (attribId.length() == 0) {
			attribId = get("attribId", "");
		}
		if (attribId.length() == 0) {
			attribId = getGpsDataPathIdStr();
		}
		return attribId;
	}
	/**
	 * Not checked for attribId
	 * @return
	 */
	public String getIdRaw() {
		return get("id", "");
	}

	/**
	 * If the ID contains a '/', the part after the last '/' is returned
	 * @return Never null
	 */
	public String getIdStripped() {
		// Example: "user/form/color" gives "color"; an id without '/' is returned whole.
		if (!hasId())
			return "";
		String id = getId();
		int sepPos = id.lastIndexOf("/");
		if (sepPos == -1)
			return id;
		return id.substring(sepPos+1);
	}
	
	public boolean isSame(String otherId) {
		if (otherId == null) return false;
		// PoiKey.trimPrefixes removes prefixes before the comparison with the complete id.
		otherId = PoiKey.trimPrefixes(otherId);
		return otherId.equals(this.getIdComplete());
	}

	/**
	 * Get the unique ID with input for fully qualified identification
	 * <br />
	 * Same as getPoiKey().toPoiUniqueIdWithInputId() 
	 * @return Never null, empty if not available
	 */
	public String getIdComplete() {
		// Empty when no PoiKey can be built from the owning POI and the id.
		PoiKey poiKey = getPoiKey();
		if (poiKey == null)
			return "";
		String uniqueId = poiKey.toPoiUniqueIdWithInputId();
		return uniqueId == null ? "" : uniqueId;
	}

	public boolean hasNameSpace() {
		PoiKey key = getPoiKey();
		return key == null ? false : key.hasNameSpace();
	}
	
	public String getNameSpace() {
		PoiKey key = getPoiKey();
		return key != null && key.hasNameSpace() ? key.getNameSpace() : "";
	}

	public PoiKey getPoiKey() {
		return getGpsDataPoiKey();
	}

	@Deprecated
	public PoiKey getGpsDataPoiKey() {
		String poiId = getId();
		// Built fresh on each call, so replaceNamespaceTo has to write its changes back through
		// setPoiUniqueId and setId.
		PoiKey poiKey = PoiKey.parsePoiUniqueId(getPoiUniqueId(), poiId);
		return poiKey;
	}

	/**
	 * @return Can be null
	 */
	@Deprecated
	public String getGpsDataPoiKeyStr() {
		final PoiKey poiKey = getGpsDataPoiKey();
		if (poiKey == null)
			return null;
		return poiKey.toGpsDataPoiKeyStr(false, getId());
	}
	
	public PathId getPathId() {
		return getGpsDataPathId(null);
	}

    /**
     * @param poiManager Can be null, needed to determine the nesting depth of references
     * @return Never null
     * @see #getGpsDataPoiKeyStr()
     */
    public PathId getGpsDataPathId(PoiConfigManager poiManager) {
		// An explicit pathId accepted by PathId.isPathStrict always wins.
		GpsDataAttribValue pathId = getDirect("pathId");
		if (pathId != null) {
			String path = pathId.asString();
			if (PathId.isPathStrict(path))
				return new PathId(path);
		}
		if (poiManager == null) {
			// Without a manager the nesting depth of references is unknown: plain attributes map
			// internal keys to std and others to poi, references get a single parent level.
			if (!isReference()) {
				String idStripped = getIdStripped();
				if (GpsDataKeys.USED_KEYS_INTERNAL.contains(idStripped)) {
					return PathId.STD(idStripped); // std.caption
				}
				return PathId.POI(idStripped); // "poi.theAttrib"
			}
			log.warn("FIXME: getGpsDataPathId() used with parent references, but not PoiConfigManager given to determine depth of \"parent.\" nesting");
			return PathId.PARENT_POI(getIdStripped());
		}
		else if (!isReference()) {
			return PathId.POI(getIdStripped()); // "poi.theAttrib"
		}
		// else process parent.parent. ... .poi.attribId using the PoiConfig nesting
		if (poiConfig != null) {
    		// Walks up from the first parent, adding a "parent" level per step until the
    		// referenced POI is reached; e.g. a reference to the grandparent's "color" yields
    		// "parent.parent.poi.color". If the chain ends without a match, all levels walked are
    		// kept.
    		PoiKey parentPoiKey = PoiKey.parse(getIdComplete());
    		String parentPoiUniqueId = parentPoiKey.toPoiUniqueId();
    		
	    	PoiConfig parent = poiManager.getFirstParentPoiConfig(poiConfig);
	    	String parentPath = "parent";
	    	while (parent != null) {
	    		if (parent.getPoiUniqueId().equals(parentPoiUniqueId))
	    			break;
	    		parentPath += ".parent";
	    		parent = poiManager.getFirstParentPoiConfig(parent);
	    	}
	    	String attribId = getIdStripped();
	    	String poID = "poi";
	    	// guid lives under std rather than poi.
	    	if (attribId.equals("guid"))
	    		poID = "std";
			return new PathId(parentPath + "." + poID + "." + attribId);
		}
		// Without a parent form no chain can be walked.
		log.error("Failed to resolve parent pathId for " + getIdComplete());
		return PathId.PARENT_POI(getIdStripped());
	}

	/**
	 * Is the pathId set?
	 * @return
	 */
	public boolean hasGpsDataPathId() {
		GpsDataAttribValue pathId = getDirect("pathId");
		if (pathId == null)
			return false;
		// This check uses PathId.isPath, while getGpsDataPathId only trusts paths accepted by
		// isPathStrict.
		return PathId.isPath(pathId.asString());
	}

	public void setGpsDataPathId(String pathIdStr) {
		// Empty text is ignored, leaving any path unchanged.
		if (pathIdStr == null || pathIdStr.length() == 0) return;
		final PathId pathId = new PathId(pathIdStr);
		setGpsDataPathId(pathId);
	}
	public void setGpsDataPathId(final PathId pathId) {
		if (pathId != null) {
			put("pathId", pathId.getPathStr());
			// Without an id or attribId the path's getLastStr becomes attribId, so getId and
			// getIdStripped work for path-only attributes.
			if (!hasIdRaw1()) {
				setAttribId(pathId.getLastStr());
			}
		}
	}
	

	private String getGpsDataPathIdStr() {
		return get("pathId", "");
	}

	public void replaceNamespaceTo(String toNamespace) {
		if (toNamespace == null || toNamespace.length() == 0)
			return;
		// The namespace changes in the POI id and the id, and event scripts get references
		// rewritten when preceded by '"', ''' or '@': with "old" to "new", "@old/color" becomes
		// "@new/color" while "old/color" alone stays.
		PoiKey poiKey = getPoiKey();
		String fromNamespace = poiKey.getNameSpace();
		poiKey.setNameSpace(toNamespace);
		setPoiUniqueId(poiKey.toPoiUniqueId());
		setId(poiKey.getInputIdRaw());
		for (String uiKey : KEYS_UI) {
			if (hasEventJavascript(uiKey)) {
				String eventJs = getEventJavascript(uiKey);
				String newEventJs = eventJs.replaceAll("(\"|'|@)" + fromNamespace + "/", "$1" + toNamespace + "/");
				if (!eventJs.equals(newEventJs)) {
					setEventJavascript(uiKey, newEventJs);
				}
			}
		}
	}

	/**
	 * @return true if getId() is not empty
	 */
	public boolean hasId() {
		String poiId = getId();
		return poiId.length() > 0;
	}

	public boolean hasIdRaw1() {
		// Unlike getId it ignores the pathId and treats null and "" alike.
		String attribId = get("id", null);
		if (attribId == null) {
			attribId = get("attribId", null);
		}
		return attribId != null && attribId.length() > 0;
	}

	/**
	 * @return The "id" or else the "attribId", never null
	 */
	public String getIdRaw1() {
		String attribId = get("id", "");
		if (attribId.length() == 0) {
			attribId = get("attribId", "");
		}
		return attribId;
	}

	/**
	 * @param id
	 */
	public void setId(String id) {
		super.put("id", id);
	}
	
	public void setIdOrPathId(String idOrPath) {
		// A path sets the id to its last element plus the pathId; anything PathId.isPath rejects
		// is used as a plain id.
		final PathId pathId = PathId.isPath(idOrPath) ? new PathId(idOrPath) : null;
		if (pathId != null) {
			setId(pathId.getLastStr());
			setGpsDataPathId(pathId);
		}
		else
			setId(idOrPath);
	}

	public void setAttribId(String attribId) {
		super.put("attribId", attribId);
	}

	public String getAttribId() {
		return super.get("attribId", "");
	}

	public boolean hasLabelIconUrl() {
		return getLabelIconUrl().length() > 0;
	}
	public String getLabelIconUrl() {
		return get("labelIconUrl", "");
	}
	public void setLabelIconUrl(String labelIconUrl) {
		put("labelIconUrl", labelIconUrl);
	}

	
	
	
	public boolean hasLabelFont() {
		return getLabelFontStr().length() > 0;
	}
	public String getLabelFontStr() {
		return get("labelFontAttr", "");
	}
	public void setLabelFontStr(String labelFontAttr) {
		put("labelFontAttr", labelFontAttr);
	}
	public void setValueFont(String valueFont) {
		put("valueFontAttr", valueFont);
	}
	public boolean hasValueFont() {
		return getValueFontStr().length() > 0;
	}
	public String getValueFontStr() {
		return get("valueFontAttr", "");
	}
	
	public boolean hasTextConstraint() {
		return getTextConstraintStr().length() > 0;
	}
	/**
	 * @return The textConstraintStr parsed with the list separator
	 * @see #toTextConstraint(String, char)
	 */
	public int getTextConstraint() {
		// Parsed with listSeparator, so changing the separator changes how the stored constraint
		// reads.
		return toTextConstraint(getTextConstraintStr(), this.listSeparator);
	}
	public void setTextConstraint(int textConstraint) {
		setTextConstraint(toTextConstraintStr(textConstraint, this.listSeparator));
	}
	public void setTextConstraint(String textConstraintStr) {
		// null or empty input is ignored, so a constraint cannot be cleared through this setter.
		if (textConstraintStr != null && textConstraintStr.length() > 0)
			put("textConstraintStr", textConstraintStr);
	}
	public String getTextConstraintStr() {
		return get("textConstraintStr", "");
	}
	
	public boolean isPassword() {
		if (getTextConstraintStr() == null)
			return false;
		final String[] txtConstraints = getTextConstraintStr().split(";");
		for (String str : txtConstraints) {
			if (str.equals("PASSWORD"))
				return true;
		}
		return false;
	}

	public boolean isEmbeddedEdit() {
		return getOrCreatePoiAttribUiConfig("ui.android").isEmbeddedEdit();
	}
	public void setEmbeddedEdit(boolean embeddedEdit) {
		getOrCreatePoiAttribUiConfig("ui.android").setEmbeddedEdit(embeddedEdit);
	}

	public String toCSVsimple(LIST_MIME_TYPE listMimeType) {
		return toPropertyCollection(listMimeType).toCSVsimple();
	}
	
	public String toCSVsimple() {
		return toPropertyCollection().toCSVsimple();
	}

	
	public String toJsonPropertyCollection() {
		return toPropertyCollection().toJson(true);
	}
	
	public String toJsonObjectStr(int level) {
		return toJsonObject().toString(level);
	}

	private boolean isDefault(String key, Object val) {
		// null counts as default; for non-null values, keys without an entry in ATTRIBID_DEFAULTS
		// are never default, String defaults compare by equals and others by text, e.g. an Integer
		// default 0 matches "0".
		if (val == null)
			return true;
		Object def = ATTRIBID_DEFAULTS.get(key);
		if (def == null)
			return def == val;
		if (def != null && def instanceof String)
			return def.equals(val);
		return def.toString().equals(val.toString());
	}

	/**
	 * Serialize as JSONObject, default values are skipped
	 * @return
	 */
	public JSONObject toJsonObject() {
		final JSONObject json = new JSONObject();
		// objectType marks the JSON kind; the translations are written first by their own
		// serializers.
		json.put("objectType", "PoiAttribConfig");
		labelTranslations.serialize(json);
		commentTranslations.serialize(json);
		descriptionTranslations.serialize(json);

		for (final Map.Entry<String /*key*/, GpsDataAttribValue /*val*/> entry : getValueMap().entrySet()) {
			final String key = entry.getKey();
			final GpsDataAttribValue val = entry.getValue();
			if (val == null) continue;
			// listMimeType and default-valued entries are left out, and "id" is written as
			// "attribId".
			if (key.equals("listMimeType")) continue;
			final Object valIn = val.toObjectRaw();
			if (valIn == null) continue;
			if (isDefault(key, valIn)) continue;
			json.put(key.equals("id") ? "attribId" : key, valIn);
		}
		
		if (this.poiListItem != null && this.poiListItem.hasUsableValue()) {
			// The value is written in the form getKeyTyped returns for the attribute type.
			json.put("value", this.poiListItem.getKeyTyped(getType()));
		}
		if (hasFlag()) {
			Map<String, Object> flags = getFlags();
			json.put("flag", new JSONObject(flags));
		}
		if (isListOrMultiListType()) {
			// For list types the embedded manager is created if missing, so the output always has
			// a list entry, possibly empty.
			PoiListItemManager man = getPoiListItemManagerEmbedded();
			if (man != null) {
				json.put("list", man.toJsonArray());
			}
		}
		if (this.poiListItemBlob != null) {
			json.put("blobCsvList", this.poiListItemBlob.toJsonOrgObject(false));
		}
		if (hasVoiceActivationKeys()) {
			json.put("voiceActivationKeys", new JSONArray(getVoiceActivationKeys()));
		}

		for (PoiAttribUiConfig aUiConfig : getPoiAttribUiConfigArr()) {
			final JSONObject uiPart = new JSONObject();
			if (aUiConfig.hasData()) {
				// Each UI config with data becomes a nested object keyed by getUiKeyAsIdentifier.
				for (PropertyPair prop : aUiConfig.toPropertyCollection().getAll()) {
					uiPart.put(prop.getKey(), prop.getValue());
				}
				json.put(aUiConfig.getUiKeyAsIdentifier(), uiPart);
			}
		}
		
		return json;
	}
	
	@Deprecated
	public JSONArray toJsonArrayXXXX() {
		final JSONArray json = new JSONArray();
		for (PropertyPair prop : toPropertyCollection().getAll()) {
			json.put(prop.toJSONObject());
		}
		return json;
	}

	public String toXml() {
		return toPropertyCollection().toXml(true);
	}

	public boolean isReadonly() {
		return !isValueEditable();
	}
	
	public boolean isEditable() {
		return isValueEditable();
	}

	public boolean isValueEditable() {
		if ("barcode".equals(getType()))
			return false;
		return getOrCreatePoiAttribUiConfig("ui.android").isEditable();
	}

	public void setValueEditable(boolean value) {
		getOrCreatePoiAttribUiConfig("ui.android").setEditable(value);
	}

	/**
	 * May only be displayed
	 * @return
	 */
	public boolean hasLabelOnly() {
		if (isLabelOnly())
			return true;
		return false;
	}

	public boolean isLabelOnly() {
		return get("labelOnly", false);
	}
	
	public void setLabelOnly(boolean labelOnly) {
		put("labelOnly", Boolean.valueOf(labelOnly));
	}

	public Map<String, String> getFlagStrMap() {
		// Null flag values become "", all others their text.
		Map<String, String> hash = new Hashtable<String, String>();
		for (Map.Entry<String, Object> entry : getFlags().entrySet()) {
			String key = entry.getKey();
			Object val = entry.getValue();
			if (val == null)
				val = "";
			if (val instanceof String)
				hash.put(key, (String)val);
			else
				hash.put(key, val.toString());
		}
		return hash;
	}
	
	/**
	 * Values containing '"', ':' or the list separator are base64 encoded
	 * @return null if no flags are set
	 */
	public String getFlagCsv() {
		// Returns null, not "", without flags, so toPropertyCollection skips the entry.
		if (hasFlag()) {
			Map<String, String> all = toMapStr(getFlags());
			for (Map.Entry<String, String> entry : all.entrySet()) {
				final String key = entry.getKey();
				String val = entry.getValue();
				// Values containing '"', ':' or the separator would break the CSV, so they are
				// stored as "base64//" plus the Base64 of their UTF-8 bytes; toFlagMap and
				// toHashtable reverse this.
				if (val.contains("\"") || val.contains(":") || val.contains("" + this.listSeparator)) {
					byte[] bytes = FennetroConstants.toUtf8Bytes(val);
					String toParseVal = Base64.encodeBytes(bytes);
					toParseVal = "base64//" + toParseVal;
					all.put(key, toParseVal);
				}
			}
			// Pairs are joined with listSeparator, '"' as quote and ':' between key and value.
			return StringPairTokenizer.mapToCSV(all, this.listSeparator, '"', ":".charAt(0));
		}
		return null;
	}

	public static Map<String /*keyCollection*/, String /*valCollection*/> toHashtable(String flagCsv, char sep) {
		if (flagCsv == null || flagCsv.length() == 0)
			return new Hashtable<String, String>();
		Map<String, String> map = StringPairTokenizer.CSVToMap(flagCsv, sep, '"', ":".charAt(0));
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();
			// Decoded in place; a decoding failure keeps the encoded text and logs a warning.
			if (val.startsWith("base64//")) {
				try {
					val = FennetroConstants.toUtf8String(Base64.decode(val.substring("base64//".length())));
					map.put(key, val);
				}
				catch (IOException ex) {
					log.warn("Ignoring key " + key + "=" + val + ": " + ex.toString());
				}
			}
		}
		return map;
	}
	public static Map<String /*keyCollection*/, String /*valCollection*/> toMapStr(final Map<String /*keyCollection*/, Object /*valCollection*/> flag) {
		Map<String, String> hash = new Hashtable<String, String>();
		for (Map.Entry<String, Object> entry : flag.entrySet()) {
			String key = entry.getKey();
			Object val = entry.getValue();
			// Null values are dropped instead of stored as "".
			if (val == null)
				continue;
			if (val instanceof String)
				hash.put(key, (String)val);
			else
				hash.put(key, val.toString());
		}
		return hash;
	}
	public static Map<String /*keyCollection*/, Object /*valCollection*/> toFlagMap(String flagCsv, char sep) {
		// An empty Hashtable for null or empty input.
		Map<String, Object> hash = new Hashtable<String, Object>();
		if (flagCsv == null || flagCsv.length() == 0)
			return hash;
		Map<String, String> map = StringPairTokenizer.CSVToMap(flagCsv, sep, '"', ":".charAt(0));
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();
			// Null values are skipped because the Hashtable built here rejects them.
			if (val == null) {
			    log.warn("Ignoring key=" + key + " as value is null");
			    continue;
			}
			if (val.startsWith("base64//")) {
				try {
					val = FennetroConstants.toUtf8String(Base64.decode(val.substring("base64//".length())));
				}
				catch (IOException ex) {
					log.warn("Ignoring key=" + key + ": " + ex.toString());
					continue;
				}
			}
			hash.put(key, val);
		}
		return hash;
	}


	/**
	 * Replace flagMap with flagCsv data
	 * @param flagCsv Can be null
	 * @see #getFlagCsv()
	 */
	public void setFlags(String flagCsv) {
		// Replaces all flags, so earlier addFlag entries are lost.
		this.flagMap = toFlagMap(flagCsv, this.listSeparator);
	}
	
	/**
	 * Looks in the flags first, then in the direct values
	 */
	public Object getFlag(final String key, Object defaultVal) {
		// Flags win; a missing or empty flag falls back to the direct value under the same key,
		// e.g. a "postEditJavascript" put directly is also found here.
		Object val = this.flagMap != null ? this.flagMap.get(key) : null;
		if (val == null || (val instanceof String && ((String)val).length() == 0)) {
			GpsDataAttribValue attrVal = this.getDirect(key);
			if (attrVal == null)
				return defaultVal;
			val = attrVal.toObjectRaw();
		}
		return val;
	}
	public String getFlag(final String key, final String defaultVal) {
		Object val = getFlag(key, (Object)null);
		if (val == null)
			return defaultVal;
		return val instanceof String ? (String)val : val.toString();
	}
	public boolean getFlag(final String key, boolean defaultValue) {
		// The typed overloads convert the String form and use the given default when it is
		// missing.
		return FennetroConstants.toBooleanRelaxed(getFlag(key, (String)null), defaultValue);
	}
	public int getFlag(final String key, int defaultValue) {
		return FennetroConstants.toInteger(getFlag(key, (String)null), defaultValue);
	}
	public double getFlag(String key, double defaultValue) {
		return FennetroConstants.toDouble(getFlag(key, (String)null), defaultValue);
	}
	public Map<String, Object> getFlags() {
		// Creates the map on first use, so callers may add to the returned map.
		if (this.flagMap == null)
			this.flagMap = new Hashtable<String, Object>();
		return this.flagMap;
	}
	public boolean hasFlag() {
		// Unlike hasFlag(key), direct values do not count here.
		return this.flagMap != null && this.flagMap.size() > 0; 
	}
	/**
	 * @param key Is the attributes marker, like "colorTheme"
	 */
	public boolean hasFlag(final String key) {
		return getFlag(key, null) != null;
	}
	/**
	 * Can overwrite another flag of same key
	 * @param key
	 * @param value
	 */
	public void addFlag(String key, Object value) {
		if (key == null)
			return;
		// null is stored as "" because the Hashtable created here rejects null values; getFlag
		// then treats "" as missing.
		if (value == null)
			value = "";
		if (this.flagMap == null) {
			this.flagMap = new Hashtable<String, Object>();
		}
		this.flagMap.put(key, value);
	}
	
	public int getPhotoSizeLargerSide(int sizeDefault) {
		// Named sizes map to fixed pixels (small 480, medium 640, big 800, large 1200, max 0);
		// "WxH" gives the larger side, e.g. "800x600" gives 800; anything else the default.
		// Without the flag, sizeDefault 1024 builds "1024x1024" and gives 1024.
		String photoSizeFlag = getFlag("photoSize", sizeDefault + "x" + sizeDefault);
		if (photoSizeFlag.equals("small"))
			return 480;
		else if (photoSizeFlag.equals("medium"))
			return 640;
		else if (photoSizeFlag.equals("big"))
			return 800;
		else if (photoSizeFlag.equals("large"))
			return 1200;
		else if (photoSizeFlag.equals("max"))
			return 0;
		if (photoSizeFlag.toLowerCase().contains("x")) {
			int[] sizeW_H = FennetroConstants.toWidthHeight(photoSizeFlag, new int[]{sizeDefault, sizeDefault});
			if (sizeW_H[0] > sizeW_H[1])
				return sizeW_H[0];
			return sizeW_H[1];
		}
		return sizeDefault;
	}
	
	/** implements Comparable */
	@Override
	public int compareTo(PoiAttribConfig attrib) {
		// Sorts by descending row: row 10 against this row 3 gives 7, so the higher row comes
		// first.
		int rowUsed = attrib.getRow() - this.getRow();
		return rowUsed;
	}

	/**
	 * @see #isUniqueKey()
	 * @see #isGuid()
	 * @return true if this field identifies the whole object container
	 */
	public boolean isObjectId() {
		return isObjectIdentifier();
	}
	
	public boolean isObjectIdentifier() {
		return get("objectId", false);
	}
	
	public void setObjectIdentifier(boolean objectId) {
		put("objectId", Boolean.valueOf(objectId));
	}
	
	/**
	 * Guid attribute.
	 *
	 * @see #isUniqueKey()
	 * @return true if the id is "guid", "_guid" or ends with "/guid"
	 */
	public boolean isGuid() {
		// Matches "guid", "_guid" or any id ending with "/guid".
		if ("guid".equals(getId()) || "_guid".equals(getId()))
			return true;
		if (getId().endsWith("/guid"))
			return true;
		return false;
	}

	public boolean isGuidPlain() {
		return "guid".equals(getId());
	}

	/**
	 * Is the attribute a unique Key
	 * @see #isGuid()
	 * @see #isObjectIdentifierUniqueKey()
	 * @return
	 */
	public boolean isUniqueKey() {
		// A guid is always unique; otherwise the stored "unique" setting decides.
		if (isGuid())
			return true;
		return isObjectIdentifierUniqueKey();
	}
	
	public boolean isObjectIdentifierUniqueKey() {
		return get("unique", false);
	}
	
	public void setUniqueKey(boolean unique) {
		put("unique", Boolean.valueOf(unique));
	}


	/**
	 * @return Can be null
	 */
	public PoiConfig getPoiConfig() {
		return this.poiConfig;
	}

	public PoiConfigManager getPoiConfigManager() {
		return PoiConfigManager.instance();
	}
	
	public void setPoiConfig(PoiConfig poiConfig) {
		this.poiConfig = poiConfig;
	}

	public int getConfigBuild() {
		if (this.poiConfig != null)
			return this.poiConfig.getConfigBuild();
		return 0;
	}

	public String getPoiUniqueId() {
		String poiUniqueId = get("poiUniqueId", "");
		// Falls back to the parent form's id when none is stored.
		if (poiUniqueId.length() == 0 && this.poiConfig != null) {
			poiUniqueId = this.poiConfig.getPoiUniqueId(); 
		}
		return poiUniqueId;
	}

	public String getPoiUniqueIdNotNull() {
		String poiUniqueId = getPoiUniqueId();
		if (poiUniqueId == null)
			poiUniqueId = "";
		return poiUniqueId;
	}

	@Deprecated
	public String getPoiUniqueIdWithPrimaryKey() {
		String poiUniqueId = get("poiUniqueId", "");
		if (poiUniqueId.length() == 0 && this.poiConfig != null) {
			poiUniqueId = this.poiConfig.getPoiUniqueIdWithPrimaryKey(); 
		}
		return poiUniqueId;
	}
	
	public void setPoiUniqueId(String poiUniqueId) {
		put("poiUniqueId", poiUniqueId);
	}
	
	public boolean hasPoiUniqueId() {
		String poiUniqueId = getPoiUniqueId();
		return poiUniqueId.length() > 0;
	}

	/**
	 * @param config The poiConfig it gets created in
	 * @return
	 */
	public static PoiAttribConfig createPoiAttribConfigGuidInstance(PoiConfig config) {
		// The GUID-qualified POI id serves as both POI id and attribute id; type foreignKey and
		// the unique setting mark it as key.
		String uniqueId = config.getPoiUniqueIdWithGuid();
		PoiAttribConfig poiAttrderived = new PoiAttribConfig(uniqueId, uniqueId, "Internal Guid", null, "", "foreignKey");
		poiAttrderived.setUniqueKey(true);
		return poiAttrderived;
	}

	public static void main(String[] args) {
		// Shows a CSV round trip through parseCSV and toCSVsimple, including two UI configs.
		String pid = "containerId=inout,id=in2,row=24,label=Salzstreuer,type=bool,ui.android=uiKey:ui.android;editable:true;listDisplayMode:label;singleLine:false,ui.web=uiKey:ui.web;editable:false;listDisplayMode:label;singleLine:false";
		PoiAttribConfig attrib = PoiAttribConfig.parseCSV(new PoiConfig("testUser/inout"), pid);
		String csv = attrib.toCSVsimple();
		
		System.out.println(pid);
		System.out.println("->");
		System.out.println(csv);
	}
	
	public PoiAttribConfig(GpsDataObjectValue gpsDataObjectValue) {
		// Same setup as the default constructor, then the value is converted to JSON and parsed
		// into this instance; poiConfig is still null here, so no parent link is set.
		this.labelTranslations = new PoiConfigTranslations("label");
		this.commentTranslations = new PoiConfigTranslations("comment");
		this.descriptionTranslations = new PoiConfigTranslations("description");
		this.languageStr = Locale.getDefault().toString();
		this.poiListItemManagerListsync = new HashMap<String /*url*/, PoiListItemManager>();
		this.enforceTypeOnParseError = false;
		this.uiSpecificHashtable = new TreeMap<String /*uiKey*/, PoiAttribUiConfig>();
		JSONObject jObj = (JSONObject)GpsDataAttribFactory.getInstance().toJsonOrgValue(gpsDataObjectValue);
		parseFromJsonObject(this.poiConfig, this, jObj);
	}
	
	/**
	 * @param poiUniqueId
	 * @param id
	 * @param label
	 * @param labelIconUrl
	 * @param value
	 * @param type
	 */
	public PoiAttribConfig(String poiUniqueId, String id, String label, String labelIconUrl, String value, String type) {
		this(poiUniqueId, id, label, labelIconUrl, value, type, (String[])null);
	}
	
	/**
	 * @param poiUniqueId
	 * @param id or pathId
	 * @param label
	 * @param labelIconUrl
	 * @param value
	 * @param type
	 * @param listLabels
	 */
	public PoiAttribConfig(String poiUniqueId, String id, String label, String labelIconUrl, String value, String type, String[] listLabels) {
		this(poiUniqueId, id, label, labelIconUrl, value, type, listLabels, null);
	}
	
	/**
	 * @param id
	 * @param value
	 * @param type
	 */
	public PoiAttribConfig(String id, String value, String type) {
		this((String)null, id, (String)null, (String)null, value, type);
	}
	
	/**
	 * A string attribute
	 * @param id
	 * @param label
	 */
	public PoiAttribConfig(String id, String label) {
		this((String)null, id, label, (String)null, "", "string");
	}

	/**
	 * Use this to create list items
	 * @param poiUniqueId
	 * @param id
	 * @param label
	 * @param labelIconUrl
	 * @param value
	 * @param type
	 * @param listLabels the listLabel array or null
	 * @param pathId or null to use id
	 */
	public PoiAttribConfig(String poiUniqueId, String id, String label, String labelIconUrl, String value, String type, String[] listLabels, PathId pathId) {
		this.labelTranslations = new PoiConfigTranslations("label");
		this.commentTranslations = new PoiConfigTranslations("comment");
		this.descriptionTranslations = new PoiConfigTranslations("description");
		this.languageStr = Locale.getDefault().toString();
		this.poiListItemManagerListsync = new HashMap<String /*url*/, PoiListItemManager>();
		this.enforceTypeOnParseError = false;
        this.uiSpecificHashtable = new TreeMap<String /*uiKey*/, PoiAttribUiConfig>();
		// Without a POI id, an id containing '/' is used as the POI id.
		if (poiUniqueId == null || poiUniqueId.length() == 0) {
			// An id containing a '/' is used as poiUniqueId
			if (id != null && id.contains("/")) {
				poiUniqueId = id;
			}
		}
		
		// Order matters: a given pathId goes first, so while no id is set its last element becomes
		// attribId; the type is set before the value item, so setPoiListItem stores the value
		// typed.
		setGpsDataPathId(pathId);
		setPoiUniqueId(poiUniqueId);
		setId(id);
		setLabel(label);
		setLabelIconUrl(labelIconUrl);
		setType(type);
		setPoiListItem(new PoiListItem(value));
		// List labels become the embedded list items.
		if (listLabels != null && listLabels.length > 0) {
			setListLabels(listLabels);
		}
		
		if ("ui.j2me".equals("ui.android")) {
			boolean enableEmbeddedEdit = isNumeric() || (isString() && !isListSingleSelect());
			if (enableEmbeddedEdit)
				setEmbeddedEdit(enableEmbeddedEdit);
		}
	}
	
	private void setPoiListItem(PoiListItem poiListItem) {
		this.poiListItem = poiListItem;
		poiListItem.setLoggingPrefix(getPoiUniqueIdWithPrimaryKey());
		// Mirrors the value into the stored "value" key in the form getKeyTyped gives for the
		// current type.
		if (this.poiListItem != null)
			put("value", this.poiListItem.getKeyTyped(getType()));
		else
			removeDirect("value");
	}
   
	/**
	 * What you enter here becomes the list
	 * @param listLabels key labels, can be null or empty
	 */
	public void setListLabels(String[] listLabels) {
		if (listLabels == null || listLabels.length == 0)
			return;
		// Builds a manager with the current separators and UI settings;
		// setPoiListItemManagerCached returns the existing embedded manager, merged with the new
		// one, if there already is one.
		this.poiListItemManagerEmbeddedItems = setPoiListItemManagerCached(new PoiListItemManager(this.listSeparator, this.listLabelSeparator, getListSortingOrder(), getListDisplayMode(), getListIconDefaultUrlTemplate()));
		this.poiListItemManagerEmbeddedItems.setListValues(listLabels);
		// The serialized list is parsed back through setPoiListItemsEmbeddedStr and merged again
		// into the same manager.
		setPoiListItemsEmbeddedStr(this.poiListItemManagerEmbeddedItems.toSerialized(getListMimeType(), false, this.listSeparator, this.listLabelSeparator, 1));
	}
    
    public String getListSortingOrder() {
    	return getOrCreatePoiAttribUiConfig("ui.android").getListSortingOrder();
    }
    
    public boolean hasListMimeType() {
    	return getListMimeTypeStr().length() > 0;
    }
    
    @Deprecated
    public String getListMimeTypeStr() {
        return get("listMimeType", "");
    }
    
    public void setListMimeType(LIST_MIME_TYPE mimeTypeStr) {
        // Stores the enum name, readable again by LIST_MIME_TYPE.valueOf.
        put("listMimeType", mimeTypeStr.name());
    }
    public void setListMimeType(String mimeTypeStr) {
    	if (mimeTypeStr == null || mimeTypeStr.length() == 0) return;
		// Unknown names are rejected with a stack trace and the previous value kept.
		try { LIST_MIME_TYPE.valueOf(mimeTypeStr); } catch (Throwable ex) { ex.printStackTrace(); return; }
        put("listMimeType", mimeTypeStr);
    }
   
    @Deprecated
    public LIST_MIME_TYPE getListMimeType() {
    	// With a blob, the blob's mime type wins, falling back to the configured type or
    	// CSV_SIMPLE.
    	if (this.poiListItemBlob != null) {
		    String listMimeTypeStr = !this.hasListMimeType() ? LIST_MIME_TYPE.CSV_SIMPLE.name() : getListMimeTypeStr();
		    return LIST_MIME_TYPE.toEnum(this.poiListItemBlob.getMimeType(listMimeTypeStr), LIST_MIME_TYPE.CSV_SIMPLE);
    	}
	    String str = getListMimeTypeStr();
	    try {
	    	if (str != null && str.length() > 0) {
	    		LIST_MIME_TYPE ret = LIST_MIME_TYPE.valueOf(str); // throws an exception if str is unknown
	    		if (ret != null)
	    			return ret;
	    	}
	    }
	    catch (Throwable ex) {
	    	ex.printStackTrace(); 
	    }
        return LIST_MIME_TYPE.CSV_SIMPLE;
    }
	
	public int getTimeMinuteInterval() {
		int timeMinInterval = get("timeMinuteInterval", KEY_TIME_MINUTE_INTERVAL_DEFAULT);
		return timeMinInterval;
	}
	public void setTimeMinuteInterval(int timeMinuteInterval) {
		// Clamped to 1..60 minutes, e.g. 0 becomes 1 and 90 becomes 60.
		if (timeMinuteInterval < 1)
			timeMinuteInterval = 1;
		if (timeMinuteInterval > 60) timeMinuteInterval = 60;
		put("timeMinuteInterval", Integer.valueOf(timeMinuteInterval));
	}
	public boolean hasMaximumFractionDigits() {
		int digits = getMaximumFractionDigits();
		return digits != KEY_MAXIMUM_FRACTION_DIGITS_DEFAULT;
	}
	public int getMaximumFractionDigits() {
		int maximumFractionDigits = get("maximumFractionDigits", KEY_MAXIMUM_FRACTION_DIGITS_DEFAULT);
		return maximumFractionDigits;
	}
	public void setMaximumFractionDigits(int maximumFractionDigits) {
		// Clamped to 0..9 digits, e.g. 12 becomes 9.
		if (maximumFractionDigits < 0) maximumFractionDigits = 0;
		if (maximumFractionDigits > 9) maximumFractionDigits = 9;
		put("maximumFractionDigits", Integer.valueOf(maximumFractionDigits));
	}
	public boolean isAcceptFreeInput() {
		return getOrCreatePoiAttribUiConfig("ui.android").isAcceptFreeInput();
	}
	public String getFilterType(String activityType) {
		return getOrCreatePoiAttribUiConfig("ui.android").getFilterType(activityType);
	}
	/**
	 * @return on, off, on|off, off|on
	 */
	public String getFilterMode() {
		return getOrCreatePoiAttribUiConfig("ui.android").getFilterMode();
	}
	
	public boolean filterModeAlwaysOn() {
		return "on".equals(getFilterMode());
	}
	public boolean filterModeAlwaysOff() {
		return "off".equals(getFilterMode());
	}
	public boolean filterModeOnOff() {
		return "on|off".equals(getFilterMode());
	}
	public boolean filterModeOffOn() {
		return "off|on".equals(getFilterMode());
	}

	
	/**
	 * Get a value by reflection
	 * @param attribName
	 * @param defaultStr
	 * @return
	 */
	public String getValue(String attribName, String defaultStr) {
		// Resolved by reflection over this instance through FennetroConstants.
		return FennetroConstants.getValueByReflection(this, attribName, defaultStr);
	}
	public String getValue(String attribName, String defaultStr, boolean attribHasPrio) {
		return FennetroConstants.getValueByReflection(this, attribName, defaultStr, attribHasPrio);
	}
    
	/**
	 * To put any object to the poiAttribConfig instance.
	 * @param userObject
	 */
	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}
	public Object getUserObject() {
		return this.userObject;
	}
    
	public static String[] toKeyListArr(final String keyCsv, String sep) {
		if (keyCsv == null || keyCsv.length() == 0)
			return new String[0];
		// An empty separator defaults to ";"; sep is handed to String.split as a regular
		// expression, and each part is unescaped with PropertyPair.unescapeCSV.
		if (sep == null || sep.length() == 0) sep = ";";
		String[] list = keyCsv.split(sep);
		for (int i=0; i<list.length; i++) {
			list[i] = PropertyPair.unescapeCSV(list[i], sep);
		}
		return list;
	}

	public static ArrayList<String> toKeyList(final String keyCsv, String sep) {
		if (keyCsv == null || keyCsv.length() == 0) {
			return new ArrayList<String>();
		}
		if (sep == null || sep.length() == 0) sep = ";";
		ArrayList<String> keyList = new ArrayList<String>();
    	// Same splitting as toKeyListArr, but the result is a modifiable ArrayList.
    	String[] key = keyCsv.split(sep);
    	for (int i=0; i<key.length; i++) {
    		String k = PropertyPair.unescapeCSV(key[i], sep);
    		keyList.add(k);
    	}
    	return keyList;
	}

	public boolean isWellknownId() {
		return this.wellknownId;
	}
	public void setWellknownId(boolean webAdditionalInputId) {
		this.wellknownId = webAdditionalInputId;
	}
	public boolean isWebAdditionalInputId() {
		return GpsData.isWebAdditionalInputId(getId());
	}
	
	@Override
	public void writeValue(JsonGenerator jsonOutput, GpsDataSerializationOptions options) throws IOException {
		// Written from toJsonObject converted to a map, so the same default-skipping rules apply.
		jsonOutput.writeStartObject();
		GpsDataAttribFactory.getInstance().writeMap(jsonOutput, GpsDataAttribFactory.getInstance().toMap(toJsonObject()), options, null);
		jsonOutput.writeEndObject();
	}
	
	@Override
	public String toCsvValue() {
		return toCSVsimple();
	}
	
	@Override
	public GpsDataAttribValue clone() {
		// Copies via a CSV round trip: only what toPropertyCollection writes survives, without the
		// parent PoiConfig, listsync managers, user object or native default.
		PoiAttribConfig attrib = PoiAttribConfig.parseCSV(null, toCSVsimple());
		return attrib;
	}
	
	@Override
	public boolean equals(Object o) {
    	if (o == null) return false;
    	if (this == o) return true;
    	if (!(o instanceof PoiAttribConfig)) return false;
    	// Equal when the CSV serializations match, so transient state and default-valued settings
    	// do not count.
    	return this.toCSVsimple().equals(((PoiAttribConfig)o).toCSVsimple());
	}

	@Override
	public Object toObjectRaw() {
		// The instance itself is its raw object value.
		return this;
	}

	@Override
	protected GpsDataAttribValue getDirect(String key) {
		// A null key yields null instead of reaching the store.
		if (key == null)
			return null;
		return super.getDirect(key);
	}
	
	@Override
	public GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
		if (key == null)
			return null;
		// Only id and type can be set this way, routed to setId and setType; every other key
		// throws FennetroRtException.
		if ("id".equals(key)) {
			setId(value.asString());
			return value;
		}
		else if (PoiAttribConfigEnum.KEY_TYPE.is(key)) {
			setType(value.asString());
			return value;
		}
		throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "putDirect(String attribId=" + key + ") not implemented, port to use super.cvsMap and remove local private stuff");
	}
}
