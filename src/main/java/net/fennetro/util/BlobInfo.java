package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.xbservice.PropTO;
import net.fennetro.xbservice.ServiceTO;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Blobs can come with the following information:
 * <pre>
 * base64="A0F.."    // Base 64 encoded blob of data (required)
 * durationSec="30" // Duration in seconds, for video or audio records, optional
 * guid="5bc62685-ef9d-4f27-976e-d67dfbba0d3b" // A globally unique id, usually created as random UUID by client and used to refer to this blob, optional but strongly recommended
 * height="100" // Height in pixel, optional
 * width="100"  // Width in pixel, optional
 * mimeType="application/pdf"  // For example application/pdf, image/jpeg, audio/vnd.wave, video/avi, ...
 *                             // No extensions are used here to make identification more reliable
 * l="my PDF"  // User data, e.g. invoice or the like, i.e. a user friendly label
 * status="sent" // Can be set by client after having sent the binary to the database
 * ts="2016-05-01T15:34:23.322Z" // creation time, when the data was saved on the client device or the camera
 *                               // e.g. in the file name like "2016-05-01T15:34:23.322Z_5bc62685-ef9d-4f27-976e-d67dfbba0d3b_mydata.pdf"
 * url="https://a.b.c/myBlob.pdf" // If the blob is already available at the database, just refer to it, no blob data
 * type="image" //signature, image, audio, blob (default), e.g. to distinguish multiple images by type and counter number (see typeCounter)
 * typeCounter="2" // Optional counter, is appended to the binary type string to distinguish multiple binaries, e.g. signature2 or image1
 * </pre>
 *
 */
public class BlobInfo extends GpsDataObjectValue implements BlobInfoKeys, BackwardsCompatibleObjectTypeHolder_I
{
   private static Logger log = LoggerFactory.getLogger(BlobInfo.class.getSimpleName());

   public static final String[] contentTypesVectorOverlay = { 
      "text/kml",
      "application/vnd.geo+json",
      "application/vnd.google-earth.kml+xml",
      "application/geo+json",
      "application/json",
      "application/topojson" };

   /** Transient raw blob data, not serialized */
   private transient byte[] blob;
   /** Optionally set, the guid of the owning GpsData */
   private transient String guidParent;
   /** 
    * For example 'cl0-1/BaumDetail//myForm_projects$$$cl0-123___Ort' 
    * Note that the primary key is guid, so duplicates here are not a problem in a map 
    */
   private transient String poiAttribId; 
   /** For example '2c681be5-8ace-469a-b02f-e7e748a8632f', read from GpsData.poiUniqueId */
   private transient String poiUniqueId;
   /** GUI support */
   private transient Object userObject;

   
   /**
    * Every instance starts with a random UUID guid; constructors taking a guid overwrite it right
    * after.
    */
   public BlobInfo() {
      this.putDirect("objectType", new GpsDataTrivialValue(BlobInfo.class.getSimpleName()));
      valueMap.remove("fennetroType"); // old syntax to be ignored
      getGuidNotNull();
   }

   public BlobInfo(String guid) {
      this();
      setGuid(guid);
   }

   public BlobInfo(String guid, String guidParent) {
      this();
      setGuid(guid);
      setGuidParent(guidParent);
   }

   /**
    * Transient members (raw bytes, userObject) are not carried over. The copy sees the data only
    * if it is stored as base64.
    */
   public BlobInfo(BlobInfo clone) {
      fromMap(clone.valueMap);
      this.valueMap.put("objectType", new GpsDataTrivialValue(BlobInfo.class.getSimpleName()));
      valueMap.remove("fennetroType"); // old syntax to be ignored
      getGuidNotNull();
   }

   public BlobInfo(GpsDataObjectValue clone) {
      super();
      fromMap(clone.getValueMap());
      getGuidNotNull();
   }

   /**
    * Creates for example 'https://host:port/api/v1/blob/2bf8ed4f-1e85-4ec3-abb5-729ca6895235'
    * If the property 'url' is set it would be returned.
    * @param base The base, for example "https://host:port" Can be null
    */
   public String getBlobRestUrl(String base) {
      // A stored url always wins over the built REST path.
      if (hasUrl()) {
         return getUrl();
      }
      base = (base == null) ? "" : base.trim();
      final String prefix = "https://";
      if (!base.toLowerCase().startsWith("http")) {
         base = prefix + base;
      }
      final String separator = "/api/v1/blob/";
      if (!base.toLowerCase().endsWith(separator)) {
         base = base + separator;
      }
      return base + getGuid();
   }
   
   @Override
   protected GpsDataAttribValue getDirect(String key) { return new GpsDataTrivialValue(valueMap.get(key)); }
   public void put(String key, String value) { this.put(new PathId(key), GpsDataAttribFactory.getInstance().toValue(key, value)); }
   @Override
   public GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) { return new GpsDataTrivialValue(valueMap.put(key, value)); }
   @Override
   protected GpsDataAttribValue removeDirect(String key) { return new GpsDataTrivialValue(valueMap.remove(key)); }
   

   /** For example csv "blobCSV", guesses from content 
    * @see FennetroConstants#isJson(String)
    */
   public static boolean isBlobGuesser(String key, String obj) {
      // A key starting with "blobCsv" (case-sensitive) is enough; otherwise the content must hold
      // all four markers.
      if (key!=null && key.startsWith("blobCsv"))
         return true;
      if (obj==null || obj.length()<1 || !obj.contains("guid:") || !obj.contains("mimeType:") ||  !obj.contains("type:") || !obj.contains(";")) 
         return false;
      return true; // csv blob serialisation needs to contain guid: and mimeType: and type: and ;
   }

   /**
    * Calling this assigns a random guid to either side that lacks one, so two guid-less blobs
    * never compare as the same.
    */
   public boolean isSame(BlobInfo other) {
      if (other==null) return false;
      if (!this.getGuidNotNull().equals(other.getGuidNotNull()))
         return false;
      return Arrays.equals(getBlob(),other.getBlob());
   }

   public boolean isSameStrict(BlobInfo other) {
      if (other == null)
         return false;
      // Only the serialized values are compared; the transient bytes, guidParent and poiUniqueId
      // are not.
      return valueMap.equals(other.valueMap);
   }
   
   /**
    * An empty string is treated like null.
    */
   private void _put(String key, String value) {
      if (value==null || value.length()==0)
         valueMap.remove(key);
      this.putDirect(key, (GpsDataAttribValue)new GpsDataTrivialValue(value));
   }

   private String _get(String key, String defaultValue) {
      GpsDataAttribValue val = valueMap.get(key);
      if (val == null) return defaultValue;
      return val.toCsvValue();
   }

   private boolean _has(String key) {
      GpsDataAttribValue val = valueMap.get(key);
      if (val==null) return false;
      // A key that is present but has an empty value counts as absent.
      return val.toCsvValue().length()>0;
   }

   /**
    * Some csv guesser
    */
   public String getGpsDataKey() {
      // With a counter, or for image/signature/audio, the key is type plus counter, with the
      // counter defaulting to "1". Any other type is keyed by guid, so several blobs of that type
      // do not collide.
      if (this.hasTypeCounter())
         return GpsData.toBlobPoiKey(getType(), getTypeCounter());
      if (this.isTraditionalType()) // those are used for different purposes, e.g. each blob has a different type
         return GpsData.toBlobPoiKey(getType(), getTypeCounter());
      return GpsData.toBlobPoiKey(getType(), getGuid()); // like that you get for example InspParkPage=c5e65136-3904-4409-8738-a09f236f1065
   }

   /**
    * Some minimal check
    */
   public boolean isValid() {
      // A blob with only data and none of these three keys is not valid.
      return this.hasMimeType() || this.hasType() || this.hasUrl();
   }

   public boolean hasGuid() {
      String g = getGuid();
      return g!=null && g.length()>0;
   }
   
   public String getGuid() { return _get("guid", ""); }
   public String getGuidNotNull() { 
      if (!this.hasGuid())
         setGuid(UUID.randomUUID().toString());
      return getGuid();
   }
   
   public String generateGuidIfNull() { 
      if (!this.hasGuid())
         setGuid(UUID.randomUUID().toString());
      return getGuid();
   }
   
   public void setGuid(String guid) { _put("guid", guid); }

   public void clear() {
      // Only the guid is reset; all other values and the transient bytes are kept.
      this._put("guid", null);
   }

   public boolean hasType() {
      String t = _get("type", "");
      return t.length()>0;
   }

   public boolean isTraditionalType() {
      String type = this.getType();
      return "image".equals(type) || "signature".equals(type) || "audio".equals(type);
   }

   /** 
    * The type is like "signature", "image", "audio", ... defining a certain domain usage of this blob
    */
   public String getType() { 
      String t = _get("type", "");
      // Untyped blobs report "blob", so isOfType("blob") is true for them.
      if (t.length()==0)
         return "blob";
      return t;
   }

   /**
    * For example when user scans a code of a QR code sticker, poiInputId=barcodeAssign0
    * sets type=barcodeAssign
    * @param inputId A trailing counter digit is stripped
    */
   public void setType(String inputId) { _put("type", BlobInfo.extractInputIdBase(inputId)); }
   
   /**
    * Note that we ignore the counter index, e.g. use 'image' not 'image2'.
    * @param type e.g. "image"
    */
   public boolean isOfType(String type) { 
      if (type==null) return false;
      return type.equals(this.getType()); 
   }

   /**
    * Only typeCounter is written; the type is left as it is.
    */
   public void setTypeAndCounter(String inputIdNotNull) {
      _put("typeCounter", extractInputIdPostfix(inputIdNotNull));
   }

   /**
    * @param attribName
    * @return e.g. "image1-attribName.pb64"
    */
   public String getInputIdBase64(String attribName) {
      String postfix = attribName==null || attribName.length()==0 ? "" : "-"+attribName;
      String type = this.getInputId();
      // Without a counter "image" becomes "image1". With attribName "x" the result is
      // "image1-x.pb64", and with an empty name it is "image1.pb64".
      if ("image".equals(type))
         type += "1"; // image1-...
      return type + postfix + ".pb64"; 
   }

   /**
    * Returns 'image', 'image1', 'barcodeScan' or the like
    * type + typeCounter, or if undefined 'type' only
    * @return e.g. 'thumbnail' or 'image1' or 'signature'
    */
   public String getInputId() {
      String t = getType();
      if (!this.hasTypeCounter())
         return t;
      return t + getTypeCounter();
   }
   
   public void setPoiAttribId(String poiAttribId) { this.poiAttribId = poiAttribId; }
   public String getPoiAttribId() { return this.poiAttribId; }

   /** e.g. extracts "2" from "image2", null if there is no digit */
   public static String extractInputIdPostfix(String type) { 
      // Everything from the first digit to the end is returned: "a1b2" gives "1b2", and "img"
      // gives null.
      if (type==null) return null;
      int pos=0;
      for (pos=0; pos<type.length(); pos++) {
         if (Character.isDigit(type.charAt(pos)))
            break;
      }
      if (pos>=type.length()) return null;
      return type.substring(pos);
   }

   /**
    * Only one trailing digit is stripped: "image12" gives "image1". Strings shorter than 2
    * characters, such as "7", are returned unchanged.
    */
   public static String extractInputIdBase(String inputId) { 
      if (inputId==null) return null;
      if (inputId.length()<2) return inputId;
      if (!Character.isDigit(inputId.charAt(inputId.length()-1)))
         return inputId;
      return inputId.substring(0, inputId.length()-1);
   }


   public boolean hasTypeCounter() {
      return _has("typeCounter");
   }

   public boolean isLegacyMarkup() {
      String c = _get("typeCounter", "");
      return c==null || c.length()==0 || "0".equals(c);
   }

   public String getTypeCounter() {
      String c = _get("typeCounter", "");
      // An empty or "0" counter reads as "1", so counters 0 and 1 are indistinguishable here;
      // isLegacyMarkup tells them apart.
      if (c==null || c.length()==0 || "0".equals(c))
         return "1";
      return c;
   }

   public int getTypeCounter(int defaultValue) {
      return FennetroConstants.toInteger(this.getTypeCounter(), defaultValue);
   }

   public void setTypeCounter(String value) { 
      _put("typeCounter", value); 
   }

   public void setTypeCounter(int value) { 
      setTypeCounter(""+value); 
   }

   public boolean hasHeight() {
      return _has(KEY_HEIGHT);
   }
   
   public String getHeight() { 
      return _get(KEY_HEIGHT, ""); 
   }

   public int getHeight(int defaultVal) {
      return FennetroConstants.toInteger(getHeight(), defaultVal);
   }

   public void setHeight(String height) { 
      _put(KEY_HEIGHT, height); 
   }

   public void setHeight(int height) { setHeight(""+height); }

   public boolean hasWidth() {
      return _has(KEY_WIDTH);
   }

   public String getWidth() { 
      return _get(KEY_WIDTH, ""); 
   }

   public int getWidth(int defaultVal) {
      return FennetroConstants.toInteger(getWidth(), defaultVal);
   }

   public void setWidth(String width) { 
      _put(KEY_WIDTH, width);
   }

   public void setWidth(int width) { setWidth(""+width); }

   /** Expects '123x456' (w x h) */
   public void setWidthHeight(String dimension) {
      // "640x480" sets width 640 and height 480, with {0, 0} passed as the default.
      int[] wh = FennetroConstants.toWidthHeight(dimension, new int[] {0, 0});
      setWidth(wh[0]);
      setHeight(wh[1]);
   }

   public String getWidthXHeight() {
      // Unset dimensions give "x".
      return getWidth() + "x" + getHeight();
   }
   
   public void setBlob(byte[] data) {
      this.setBlob(data, false);
   }

   /**
    * @param data
    * @param ignored If true also store the data as base64 inside this object, if false remove any stored base64
    */
   public void setBlob(byte[] data, boolean ignored) {
      this.blob = data;
      if (ignored) {
         putDirect("base64", new GpsDataTrivialValue(Base64.encodeBytes(data)));
      }
      else
         valueMap.remove("base64");
   }

   /**
    * @return True if we have base64 data or raw memory transient blob data
    */
   public boolean hasData() {
      if (this.hasBase64())
         return true;
      // An empty byte array counts as no data.
      if (this.blob == null || this.blob.length <= 0)
         return false;
      return true; 
   }

   public boolean hasBase64() {
      return valueMap.containsKey("base64") && valueMap.get("base64").toCsvValue().length()>0;
   }
   
   /**
    * Reads the base64 data
    * Use {@link #getBlob()} to get the raw byte[]
    * @return null if no base64 is set
    */
   public String getBase64() { 
      GpsDataAttribValue val = valueMap.get("base64");
      if (val==null) return null;
      return val.toCsvValue();
   }

   public String getBase64Forced() {
      // Stored base64 takes precedence over the transient bytes. "" is returned when there is
      // neither.
      if (this.hasBase64())
         return getBase64();
      if (this.blob != null && this.blob.length > 0)
         return Base64.encodeBytes(blob);
      return "";
   }

   public void setBase64(String base64) { 
      // The transient copy is dropped so the next getBlob decodes this new value and not stale
      // bytes.
      this.putDirect("base64", new GpsDataTrivialValue(base64));
      this.blob = null;
   }

   public void removePersistentBase64() {
      // The order matters: getBlob decodes into the member first, then the base64 entry can be
      // removed without losing the data.
      this.blob = getBlob(); // make sure to have the memory separated in the blob member variable
      valueMap.remove("base64");
   }

   /**
    * If blob is not null and the blob Base64 field is not set, the current blob data is converted to base64 string and set in the blob Base64 field.
    */
   public void persistTransientBlobDataToBase64() {
      // An existing "base64" key is kept even if its value is empty.
      if (this.blob == null || valueMap.containsKey("base64")) {
         return;
      }
      putDirect("base64", new GpsDataTrivialValue(Base64.encodeBytes(blob)));
   }
   
   /** Decodes the base64 data if needed, returns an empty array if there is no data 
    */
   public byte[] getBlob() {
      // The decoded bytes are cached in the transient member. A decode failure leaves it null, so
      // callers get EMPTY_BYTES and never null.
      if ((this.blob==null || this.blob.length==0) && this.hasBase64()) { // memory buffer
         try {
            this.blob = Base64.decode(this.getBase64());
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }
      return this.blob==null ? EMPTY_BYTES : this.blob;
   }

   public String getBlobAsString() {
      return FennetroConstants.toUtf8String(getBlob());
   }

   public int getBlobLen() {
      byte[] bytes = getBlob();
      if (bytes==null) return 0;
      return bytes.length;
   }

   public String getUrl() {
      return _get("url", "");
   }

   public boolean hasUrl() {
      return _has("url");
   }

   public void setUrl(String url) {
      _put("url", url);
   }

   public String getDurationSec() {
      return _get(KEY_DURATIONSEC, "");
   }

   public boolean hasDurationSec() {
      return _has(KEY_DURATIONSEC);
   }

   public int getDurationSecInt() {
      return FennetroConstants.toInteger(getDurationSec(), 0);
   }
   
   public void setDurationSec(String durationSec) {
      _put(KEY_DURATIONSEC, durationSec);
   }

   public void setDurationSec(int sec) {
      setDurationSec(""+sec);
   }

   public boolean hasMimeType() {
      return _has("mimeType");
   }

   /**
    * @return "" if not set
    */
   public String getMimeType() {
      return _get("mimeType", "");
   }

   /**
    * The order is: an explicit mimeType, then "audio" always as AMR even if a url exists, then a
    * guess from the url extension, then the default.
    */
   public String getMimeType(String defaultType) {
      if (this.hasMimeType()) {
         return getMimeType();
      }
      
      // Here we overwrite some defaults and don't recognize by url
      String type = this.getType();
      if ("audio".equals(type))
         return MimeTypeEnum.AMR.getMimeType();
      
      if (this.hasUrl() && !this.hasMimeType())
         return FennetroConstants.extensionToMimeType(getUrl(), defaultType); 
      
      return defaultType;
   }

   /**
    * May set null
    * @param mimeType
    */
   public void setMimeType(String mimeType) {
      _put("mimeType", mimeType);
   }

   public MimeTypeEnum getMimeTypeEnum(MimeTypeEnum defaultType) {
      return MimeTypeEnum.lookupRelaxed(getMimeType(), defaultType);
   }

   public String getExtension(String defaultIfNotFound) {
      MimeTypeEnum mte = MimeTypeEnum.lookupRelaxed(getMimeType(""), MimeTypeEnum.INVALID);
      // When the mime type is unknown the extension comes from the label, for example a label
      // "scan.pdf".
      if (mte==MimeTypeEnum.INVALID)
         return FennetroConstants.getFileExtension(getLabel(), defaultIfNotFound);
      return mte.getExtension();
   }

   public String getExtensionWithDot(String defaultIfNotFound) {
      return "."+getExtension(defaultIfNotFound);
   }
   
   /**
    * Build file name suitable for on disk of a file manager, contains timestamp, guid, ...
    * @param folderHierarchy Is ended with a slash '/' if not null, null is treated as ""
    * @param description
    * @param useDateAsUtcString If true the UTC date timestamp is prepended before the guid
    * @return E.g. 2019-03-07T14136:57.435Z_f0371282-2c9f-4c2a-987f-2a4e8c8e1314_guidParentIs_98fcd87a-c540-4df2-b650-1ec345c10aac__rc320_Text-Label.xls
    */
   public String getFileNameNice(String folderHierarchy, String description, boolean useDateAsUtcString) {
      if (folderHierarchy == null)
         folderHierarchy = "";
      else if (!folderHierarchy.endsWith("/"))
         folderHierarchy += "/";
      // The layout is folder/, optional UTC timestamp_, guid, _guidParentIs_<parent>_,
      // _description, then the extension. When both a parent and a description are present this
      // yields a double underscore.
      StringBuilder buf = new StringBuilder(126);
      if (folderHierarchy.length() > 0)
         buf.append(folderHierarchy);
      if (useDateAsUtcString) {
         buf.append(FennetroConstants.makeValidFileName(IsoDateParser.getCurrentUTCTimestampT(), true)).append("_");
      }
      buf.append(getGuid());
      if (hasGuidParent()) {
         buf.append("_guidParentIs_").append(getGuidParent()).append("_");
      }
      if (description!=null) {
         buf.append("_").append(FennetroConstants.makeValidFileName(description, true));
      }
      return buf.append(getExtensionWithDot(".xxx")).toString();
   }

   public void setServerAck() { _put("status", "serverAck"); }

   public boolean isServerAck() { return "serverAck".equals(_get("status", "")); }

   public boolean isSent() { return "sent".equals(_get("status", "")); }

   public void setSent() { _put("status", "sent"); }

   public boolean hasStatus() { return _has("status"); }

   public String getStatus() { return _get("status", ""); }

   public void setStatus(String status) {
      _put("status", status);
   }

   public boolean hasCreationTimstamp() { return _has("ts"); }
   public String getCreationTimstamp() { return _get("ts", ""); }

   public void setCreationTimstamp(String ts) {
      _put("ts", ts);
   }

   public void touchCreationTimstamp() { this.setCreationTimstamp(IsoDateParser.getCurrentUTCTimestampT()); }

   /** Usually in GpsData::poiAttribName */
   public String toCsvGpsData() {
      return this.toCSV(';', ':', false);
   }

   /** Usually in GpsData::poiAttribName */
   public String toCsvGpsData(boolean withDataBase64) {
      return this.toCSV(';', ':', withDataBase64);
   }
   
   public String toCSV(char fieldSeparator, char keyValueSeparator, boolean withDataBase64) {
      PropertyCollection propColl = this.toPropertyCollection(withDataBase64);
      return propColl.toCSVsimple(true, fieldSeparator, keyValueSeparator);
   }
   
   public PropertyCollection toPropertyCollection(boolean withDataBase64) {
      PropertyCollection colSender = new PropertyCollection(BlobInfo.class.getSimpleName(), "all");
      for (Map.Entry<String,GpsDataAttribValue> ent : toSerializationMap(null).entrySet())
         colSender.put(ent.getKey(), ent.getValue().toCsvValue());
      // With withDataBase64, a blob held only in memory is encoded and added as well.
      if (withDataBase64 && this.hasData())
         colSender.put("base64", this.getBase64Forced());
      return colSender;
   }
   
   /**
    * 
    * @param csvOrJson If it is JSON it is parsed as JSON, else as CSV
    * @return null if the JSON is not parseable
    * @see #toJsonOrgObject(boolean)
    */
   public static BlobInfo parseString(String csvOrJson) {
      if (FennetroConstants.isJson(csvOrJson))
         return parseFromJsonObject(csvOrJson);
      return parseCsvFromGpsData(csvOrJson);
   }
   
   /**
    * As stored in GpsData::poiAttribName
    * @param csv
    */
   @Deprecated
   public static BlobInfo parseCsvFromGpsData(String csv) {
      return parseCSV(csv, ';', ':');
   }
   
   /**
    * @param csv
    * @param fieldSeparator
    * @param valueSeparator
    */
   @Deprecated
   public static BlobInfo parseCSV(String csv, char fieldSeparator, char valueSeparator) {
      return parseCSV(null, csv, fieldSeparator, valueSeparator);
   }

   /**
    * Either use this to build a default one or add to existing blob (put values)
    * @param b
    * @param csv
    * @param fieldSeparator
    * @param valueSeparator
    */
   @Deprecated
   public static BlobInfo parseCSV(BlobInfo b, String csv, char fieldSeparator, char valueSeparator) {
      // A null or one-character csv returns b unchanged, which is null when no target was passed.
      if (csv == null || csv.length() <= 1) {
         return b;
      }
      Map<String, String> map = StringPairTokenizer.CSVToMap(csv, fieldSeparator, '\"', valueSeparator);
      if (b==null)
         b = new BlobInfo();
      // fromMap clears b first, so an existing blob passed in has its values, guid included,
      // replaced rather than extended.
      b.fromMap(map);
      return b;
   }
   
   public static BlobInfo parseFromJsonObject(String json) {
      try {
         JSONObject jo = new JSONObject(json);
         return parseFromJsonObject(jo);
      }
      catch(Throwable e) {
         // Any parse failure, not only bad syntax, yields null.
         return null; // Not every string is json
      }
   }

   /**
    * Parses JSON like a PoiConfig
    * @param config
    */
   public static BlobInfo parseFromJsonObject(JSONObject config) {
      BlobInfo bi = new BlobInfo();
      Map<String,String> map = PoiConfig.toMap(config, 0);
      bi.fromMap(map);
      return bi;
   }

   /**
    * Evaluates the flags of the PoiAttribConfig, especially the 'width' and 'height' attribute
    * Uses the PoiAttribConfig raw default value as URL
    * @param a
    * @return null if there is no default value
    */
   public static BlobInfo createFromPoiAttribConfig(PoiAttribConfig a) {
      if (a==null)
         return null;
      String url = a.getDefaultValue();
      if (url==null || url.length()==0)
         return null;
      // The mime type is guessed from the url, with TXT as the fallback.
      MimeTypeEnum mte = MimeTypeEnum.lookupRelaxed(url, MimeTypeEnum.TXT);
      BlobInfo other = new BlobInfo();
      other.getGuidNotNull();
      // setType strips one trailing digit from the config type.
      other.setType(a.getType());
      other.setTypeCounter(a.getId());
      other.setPoiInputId(a.getIdComplete());
      other.setLabel(a.getLabel());
      other.setMimeType(mte.getMimeType());
      String w = a.getFlag("width", null);
      String h = a.getFlag("height", null);
      // The literal string "null" is treated as an unset flag.
      if (w!=null && w.length()>0 && !"null".equals(w)) 
         other.setWidth(w);
      if (h!=null && h.length()>0 && !"null".equals(h)) 
         other.setHeight(h);
      other.setUrl(url);
      return other;
   }
   
   /**
    * Into poi task
    * @see #fromServiceTO(ServiceTO)
    */
   public ServiceTO toServiceTO(GpsData poi) {
      ServiceTO srv = new ServiceTO();
      srv.setServiceName("poi");
      srv.setTaskType("named");
      srv.setTask("addBlob");
      srv.setMime(this.getMimeType());
      srv.addProp("dataEncoding", "base64");
      srv.addProp(PropTO.fillBase64("data", this.getBlob()));
      srv.addProp("data:blobCsv", this.toCSV(';', ':', false));
      // poi must not be null. The data: keys here are the ones fromServiceTO reads back.
      srv.addProp("data:guidParent", poi.getGuid());
      srv.addProp("data:poiUniqueId", poi.getPoiUniqueId());
      return srv;
   }
   
   /**
    * Out of poi task
    * @param to
    * @see #toServiceTO(GpsData)
    */
   public static BlobInfo fromServiceTO(ServiceTO to) {
      if (to==null) return null;
      BlobInfo bi = BlobInfo.parseString(to.getDataProp("blobCsv", ""));
      if (bi == null)
         return null;
      bi.setGuidParent(to.getDataProp("guidParent", ""));
      bi.setPoiUniqueId(to.getDataProp("poiUniqueId", ""));
      // setBlob without storing also removes any base64 that came in the csv, so the bytes from
      // the service object are the only data.
      bi.setBlob(to.getDataBytes());
      return bi;
   }

   /**
   * Takes the JSON key/values as they are
   * @param config
   * @return null if empty
   */
  public static BlobInfo fromJson(JSONObject config) {
     // The raw key/values are put without fromMap: "data" is not converted to base64, the
     // transient fields stay unset, and JSON keys overwrite the constructor's guid and objectType.
     Map<String,String> map = FennetroConstants.toMap(config);
     if (map==null || map.size()==0)
        return null;
     BlobInfo bi = new BlobInfo();
     for (Map.Entry<String,String> ent : map.entrySet())
        bi.valueMap.put(ent.getKey(), new GpsDataTrivialValue(ent.getValue()));
     return bi;
  }
  
  /**
   * @param jo
   * @see #toJsonOrgObject(boolean)
   */
  public static BlobInfo fromJson(String jo) {
     return fromJson(new JSONObject(jo));
  }
  
  private Map<String,String> getMapClone() {
     if (valueMap instanceof TreeMap) {
        return (TreeMap<String,String>)((TreeMap)valueMap).clone();
     }
     log.error("Fix me, clone ot map not implemented");
     return null;
  }
  
  @Override
  public Map<String,GpsDataAttribValue> getMap(boolean sorted) {
     // The unsorted result is the live map, not a copy; only the sorted copy is built under the
     // lock.
     synchronized(this.valueMap) {
        return sorted ? new TreeMap<String, GpsDataAttribValue>(this.valueMap) : this.valueMap;
     }
  }

  /**
   * 
   * @param includeData If false create a JSON object just containing the current values, else 'base64' is replaced by 'data'
   * @see #getBlobAsString()
   */
  public JSONObject toJsonOrgObject(boolean includeData) {
     // Without data the JSON mirrors valueMap as is, including any stored "base64".
     if (!includeData) {
        return new JSONObject(this.valueMap);
     }
     Map<String,String> map = getMapClone();
     if (map==null)
        return new JSONObject(this.valueMap); 
     // The blob is added as UTF-8 text under "data", replacing "base64".
     map.put("data", this.getBlobAsString());
     map.remove("base64");
     return new JSONObject(map);
  }

  /** Converts all data to JSON */
  public String toJsonStr() {
     return toJsonStr((MapFennetro)null);
  }

  public String toJsonStr(int indent) {
     MapFennetro map = new MapFennetro();
     map.put("indent", indent);
     return toJsonStr(map);
  }

  public String toJsonStr(MapFennetro keyValues) {
     if (keyValues == null)
        keyValues = new MapFennetro();
    // Defaults: indent 0, proper JSON types on, blob as base64, no GeoJSON.
    int indent = keyValues.get("indent", 0);
    boolean useProperJsonTypes = keyValues.get("withProperJsonTypes", true);
    boolean blobHumanReadable = keyValues.get("blobHumanReadable", false);
    boolean asGeoJson = keyValues.get("asGeoJson", false);
    return toJsonStr(new GpsDataSerializationOptions(indent, useProperJsonTypes, blobHumanReadable, asGeoJson));
  }

   public void fromMap(Map<String,? extends Object> map) {
      // The map is cleared first, so every earlier value, including the guid set by the
      // constructor, is replaced and not merged. A source without "guid" leaves this object with
      // none until getGuidNotNull is called.
      valueMap.clear();
      for (Map.Entry<String,? extends Object> ent : map.entrySet()) {
         String v = ent.getValue()==null ? null : ent.getValue().toString();
         this.putDirect(ent.getKey(), new GpsDataTrivialValue(v));
      }
      // Legacy "data" is plain text: it is encoded as UTF-8 bytes, then base64. An existing
      // "base64" entry takes precedence, and "data" never stays in the map.
      if (valueMap.containsKey("data")) {
         String data = this.get(PathId.parse("data", null), (String)null);
         if (data!=null && data.length()>0 && !valueMap.containsKey("base64")) {
            this.putDirect("base64", new GpsDataTrivialValue(Base64.encodeBytes(FennetroConstants.toUtf8Bytes(data))));
         }
         valueMap.remove("data");
      }
      // These are copied into the transient fields but also stay in valueMap, so they are
      // serialized again.
      if (valueMap.containsKey("guidParent"))
         this.setGuidParent(valueMap.get("guidParent").toCsvValue());
      if (valueMap.containsKey("poiUniqueId"))
         this.setPoiUniqueId(valueMap.get("poiUniqueId").toCsvValue());

      // Set after the copy so that an incoming "objectType" can never override it.
      valueMap.put("objectType", new GpsDataTrivialValue(BlobInfo.class.getSimpleName())); // may initially set to trivial
      valueMap.remove("fennetroType"); // old syntax to be ignored
   }

   public boolean hasLabel() { return _has("l"); }

   public String getLabel() { return _get("l", ""); }

   public String getLabel(PoiConfig poiConf) { 
      if (poiConf==null)
         return getLabel();
      // With a config the label comes from the matching attribute config only. If none matches, ""
      // is returned even when this blob has its own label.
      PoiAttribConfig a = poiConf.getPoiAttribConfig(getPoiInputId());
      if (a!=null)
         return a.getLabel();
      return "";
  }
   
   public void setLabel(String label) {
      _put("l", label);
   }

   /** URL escaped flags seperated by "|" */
   public boolean hasFlag() {
      return _has("f");
   }
   
   /**
    * Direct attribute
    * @param key
    */
   public boolean hasFlag(String key) {
      if (!_has("f")) return false;
      // A flag written without "=" therefore reports false here.
      return getFlag(key, null) != null;
   }
   /** URL escaped flags seperated by "|" */
   public String getFlag() {
      return _get("f", "");
   }

   /** 
    * @param flagName
    * @param defaultValue
    * @return the value after '=', or defaultValue if not found or if the flag has no value
    */
   public String getFlag(String flagName, String defaultValue) {
      // Flags are separated by "|", and "%7C" inside a flag is turned back into "|". For
      // f="width=100|hidden", getFlag("width", d) gives "100" and getFlag("hidden", d) gives d.
      String[] vec = StringPairTokenizer.toArray(getFlag(), "|");
      for (String key : vec) {
         key = ReplaceVariable.replaceAll(key, "%7C", "|");
         int pos = key.indexOf("=");
         String saveKey = pos == -1 ? key : key.substring(0, pos);
         if (flagName.equals(saveKey)) {
            if (pos != -1) 
               return key.substring(pos+1);
            return defaultValue;
         }
      }
      return defaultValue;
   }

   public String addFlag(String flag) {
      if (flag==null || flag.length()==0) return null;
      // Escaping keeps a "|" inside the flag from splitting it: "a|b" is stored as "a%7Cb".
      // Duplicates are appended again.
      flag = ReplaceVariable.replaceAll(flag, "|", "%7C"); // URL escape
      String orgFlag = getFlag();
      if (orgFlag.length()==0)
         setFlag(flag);
      else
         setFlag(orgFlag + "|" + flag);
      return getFlag();
   }
   
   public void setFlag(String flag) {
      _put("f", flag);
   }
   
   /**
    * Handles default if missing 
    */
   public String getPoiInputId() {
      // With no stored poiInputId, signature and image derive one: counter 1 gives "signature",
      // counter 3 gives "signature3". Other types return "".
      String poiAttribName = _get("poiInputId", "");
      if (poiAttribName!=null && poiAttribName.length()==0) {
         String t = getType();
         if ("signature".equals(t) || "image".equals(t)) {
            int  tc = getTypeCounter(0);
            return (tc<=1) ? t : (t+tc);
         }
      }
      return poiAttribName;
   }

   public boolean hasPoiInputId() {
      return _has("poiInputId");
   }
   
   public void setPoiInputId(String poiAttribName) {
      _put("poiInputId", poiAttribName);
   }

   /**
    * Comes from GpsData::guid
    */
   public boolean hasGuidParent() {
      return this.guidParent != null && this.guidParent.length()>0;
   }
   
   /**
    * Comes from GpsData::guid
    */
   public String getGuidParent() {
      return guidParent;
   }

   /**
    * Is from GpsData::guid
    * @see #hasGuidParent()
    * @param guidParent
    */
   public void setGuidParent(String guidParent) {
      this.guidParent = guidParent;
   }

   public boolean hasPoiUniqueId() {
      return this.poiUniqueId != null && this.poiUniqueId.length()>0;
   }

   public String getPoiUniqueId() {
      return this.poiUniqueId == null ? "" : this.poiUniqueId;
   }

   public void setPoiUniqueId(String poiUniqueId) {
      this.poiUniqueId = poiUniqueId;
   }

   /** 
    * @param blobList e.g. the list with List<BlobInfo> 
    * @return New map keyed by guid. Entries which are not valid are not added to the map
    */
   public static Map<String,BlobInfo> toMap(List<BlobInfo> blobList) {
      Map<String,BlobInfo> map = new HashMap<String, BlobInfo>(); 
      if (blobList != null) {
         for (BlobInfo bi : blobList) {
            if (bi==null) continue;
            if (!bi.isValid()) { 
               log.warn("BlobInfo not valid, ignored: "+bi.toString());
               continue;
            }
            // A guid-less entry is given a random guid as a side effect. For duplicate guids the
            // later list entry wins.
            map.put(bi.getGuidNotNull(), bi);
         }
      }
      return map;
   }

   public void setUserObject(Object userObject) {
      this.userObject = userObject;
   }
   public Object getUserObject() { return userObject; }

   @Override
   public String toString() { 
      // size is the decoded length, so this may decode the base64 and cache the bytes.
      return this.toCSV(',', '=', false)
            +",size="+this.getBlobLen();
   }
   
   public static void main(String[] args) {
      BlobInfo bi = new BlobInfo();
      bi.setBase64("XXX");
      bi.setType("signature");
      bi.setPoiInputId("razrmaxx/mycontainer//myKml");
      bi.setDurationSec(100);
      bi.setGuid("XYZ");
      bi.setHeight(480);
      bi.setMimeType("image/jpeg");
      bi.setUrl("http://xxx");
      bi.setWidth(640);
      System.out.println("blobCsv="+bi.toCSV(';', ':', true));
   }

   /**
    * @param options If blobHumanReadable is set the data is added as 'data' string, else as 'base64'. Can be null
    */
   private Map<String,GpsDataAttribValue> toSerializationMap(GpsDataSerializationOptions options) {
      // Only keys held in valueMap count here: "base64" and legacy "data" are skipped in the loop
      // and at most one of them is added back below. A blob held only in the transient member is
      // not written.
      Map<String,GpsDataAttribValue> map = new HashMap<String,GpsDataAttribValue>();
      for (Map.Entry<String,GpsDataAttribValue> ent : valueMap.entrySet()) {
         final String key = ent.getKey();
         if (key.equals("base64"))
            continue;
         if (key.equals("data"))  // should not exist, only from older builds, don't serialize ...
            continue;
         map.put(key, format(key, ent.getValue()));
      }
      // With blobHumanReadable the decoded bytes go out as UTF-8 text under "data"; otherwise
      // stored base64 wins over the transient bytes.
      if (valueMap.containsKey("data") || valueMap.containsKey("base64")) {
         if (options != null && options.isBlobHumanReadable()) {
            map.put("data", new GpsDataTrivialValue(this.getBlobAsString()));
            return map;
         }
         map.put("base64", new GpsDataTrivialValue(this.getBase64Forced()));
         return map;
      }
      return map;
   }

   /**
    * BlobInfo does not serialize real blob, only Base64
    */
   @Override
   public void writeValue(JsonGenerator generator, GpsDataSerializationOptions options) throws IOException {

      generator.writeStartObject();

      for (Map.Entry<String, GpsDataAttribValue> entry : toSerializationMap(options).entrySet()) {
         generator.writeObjectField(entry.getKey(), entry.getValue().toObjectRaw());
      }
      
      generator.writeEndObject();
      
   }

   @Override
   public String toCsvValue() {
      return toCsvGpsData();
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof BlobInfo)) 
         return false;
      BlobInfo otherBlob = (BlobInfo) other;
      // Like isSameStrict, equality ignores the transient members.
      return this.valueMap.equals(otherBlob.valueMap);
   }

   @Override
   public GpsDataAttribValue clone() {
      return new BlobInfo(this);
   }

   @Override
   public void renameObjectTypeKey(String fromKey, String toKey) {
      // If toKey already exists nothing changes and fromKey stays. Otherwise the value is moved
      // and fromKey removed.
      if (!this.valueMap.containsKey(toKey)) {
         if (valueMap.containsKey(fromKey))
            valueMap.put(toKey, valueMap.get(fromKey));
         valueMap.remove(fromKey);
      }
   }

   @Override
   public Object toObjectRaw() {
      return valueMap;
   }

   @Override
   public GpsDataAttribValue format(String key, GpsDataAttribValue obj) {
      return GpsDataAttribValue.format(BlobInfoKeys.FORMATTERS, key, obj);
   }
}
