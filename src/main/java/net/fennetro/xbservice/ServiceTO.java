package net.fennetro.xbservice;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.Annotations;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;
import com.thoughtworks.xstream.io.json.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.util.CsvBuffer;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.zenviVex.util.I_ReplaceVariable;

/**
 * A single service, holding its properties.
 */
@XStreamAlias("s")
public class ServiceTO implements Serializable {

   /**
    * This id is used to verify that the sender and receiver of a
    * serialized object use compatible classes. 
    */
   private static final long serialVersionUID = -3770372409798762222L;

   @XStreamImplicit
   private List<PropTO> propTOs;

   private static XStream xstream;
   static {
      xstream = new XStream();
      // All three classes get their aliases on this one instance, which ServiceListTO also uses
      // through getXStream.
      Annotations.configureAliases(xstream=new XStream(), ServiceListTO.class);
      Annotations.configureAliases(xstream, ServiceTO.class);
      Annotations.configureAliases(xstream, PropTO.class);
      // Unknown XML elements are skipped instead of failing the parse.
      xstream.ignoreUnknownElements();
      xstream.registerConverter(new PropConverter(), XStream.PRIORITY_NORMAL);
      // Deserialization is limited to types whose names match these patterns. The JSON writers in
      // toJson repeat the same list.
      xstream.allowTypesByRegExp(new String[] { "net.fennetro.*", "org.zenviVex.*" });
   }


   /**
    * Transient, so it is lost on serialization; ServiceListTO.parse sets it again.
    */
   private transient ServiceListTO serviceListTO;

   /**
    * Maps the suffix after "data:" to its prop, e.g. "data:color" is stored under "color". Every
    * change to the prop list must clear it through resetCache, including changes made on the list
    * returned by getProps().
    */
   private transient Map<String, PropTO> dataPropsCacheMap;
   
   @XStreamOmitField
   private transient Object userObject;

   public ServiceTO()
   {
      this(new ArrayList<PropTO>());
   }

   public ServiceTO(List<PropTO> props)
   {
      // The given list is used directly, not copied, so later changes to it show here.
      this.propTOs = (props==null) ? new ArrayList<PropTO>() : props;
   }

   @Override
   public String toString()
   {
      if (propTOs == null || propTOs.size() == 0) {
         return "propTOs.size()=0";
      }
      CsvBuffer out = new CsvBuffer(128);
      out.append("propTOs.size()", propTOs.size());
      if (hasServiceName()) out.append("serviceName", getServiceName());
      if (hasTask()) out.append("task", getTask());
      if (hasMime()) out.append("mime", getMime());
      return out.toString();
   }

   public int getPropSize()
   {
      return getProps().size();
   }

   public List<PropTO> getProps()
   {
      if (propTOs == null) {
         synchronized (this) {
            if (propTOs == null)
               propTOs = new ArrayList<PropTO>();
         }
      }
      return propTOs;
   }
   
   synchronized public Map<String, PropTO> getDataProps()
   {
      // Built once and reused until resetCache clears it.
      if (dataPropsCacheMap != null)
         return dataPropsCacheMap;
      
      // With duplicate keys the later prop wins here, while getProp returns the first.
      Map<String, PropTO> map = new HashMap<String, PropTO>();
      
      List<PropTO> list = getProps();
      for (PropTO prop : list) {
         if (prop.getKey().startsWith("data:")) {
            String dataKey = prop.getKey().substring("data:".length());
            map.put(dataKey, prop);
         }
      }
      dataPropsCacheMap = map;
      return map;
   }
   
   /**
    * Extract all props which start with the given prefix
    * @param key    The prefix
    * @param trim   If true remove the prefix from returned keys
    * @return
    */
   public Map<String, String> getPropMap(String key, boolean trim)
   {
      // A null prefix matches every prop, and trim then leaves the keys unchanged.
      if (key == null) key = "";
      Map<String, String> map = new HashMap<String, String>();
      
      List<PropTO> list = getProps();
      for (PropTO prop : list) {
         if (prop.getKey().startsWith(key)) {
            // Side effect: each matched prop gets this service's data encoding.
            prop.setEncoding(getDataEncoding());
            String k = prop.getKey();
            if (trim) {
               // E.g. with the prefix "data:" and trim set, "data:x" becomes "x".
               k = k.substring(key.length());
            }
            map.put(k, prop.getValue());
         }
      }
      return map;
   }
   
   public PropTO getDataProp(String key)
   {
      // A null key returns null before the map is built.
      if (key == null) return null;
      if (propTOs == null)
         return null;
      
      Map<String, PropTO> map = getDataProps();
      return map.get(key);
   }
   
   public boolean getDataProp(String key, boolean defaultValue)
   {
      PropTO prop = getDataProp(key);
      if (prop == null)
         return defaultValue;
      return Boolean.valueOf(prop.getValue(defaultValue));
   }
   
   public float getDataProp(String key, float defaultValue)
   {
      PropTO prop = getDataProp(key);
      if (prop == null)
         return defaultValue;
      try {
         return Float.valueOf(prop.getValue());
      } catch (NumberFormatException e) {
         e.printStackTrace();
         System.out.println("Can't parse float key=" + key + " value=" + prop.getValue() + ", using default=" + defaultValue);
         return defaultValue;
      }
   }
   
   public double getDataProp(String key, double defaultValue)
   {
      PropTO prop = getDataProp(key);
      if (prop == null)
         return defaultValue;
      try {
         return Double.valueOf(prop.getValue());
      } catch (NumberFormatException e) {
         e.printStackTrace();
         System.out.println("Can't parse double key=" + key + " value=" + prop.getValue() + ", using default=" + defaultValue);
         return defaultValue;
      }
   }
   
   public int getDataProp(String key, int defaultValue)
   {
      PropTO prop = getDataProp(key);
      if (prop == null)
         return defaultValue;
      try {
         // A value that does not parse, e.g. "1.5" for an int, is logged and the default is
         // returned.
         return Integer.valueOf(prop.getValue());
      } catch (NumberFormatException e) {
         e.printStackTrace();
         System.out.println("Can't parse integer key=" + key + " value=" + prop.getValue() + ", using default=" + defaultValue);
         return defaultValue;
      }
   }

   public long getDataProp(String key, long defaultValue)
   {
      PropTO prop = getDataProp(key);
      if (prop == null)
         return defaultValue;
      try {
         return Long.valueOf(prop.getValue());
      } catch (NumberFormatException e) {
         e.printStackTrace();
         System.out.println("Can't parse long key=" + key + " value=" + prop.getValue() + ", using default=" + defaultValue);
         return defaultValue;
      }
   }
   
   public String getDataProp(String key, String defaultValue)
   {
      PropTO prop = getDataProp(key);
      if (prop == null)
         return defaultValue;
      return prop.getValue(defaultValue);
   }
 
   public boolean containsKey(String key) {
      return getProp(key) != null;
   }
   
   public PropTO getProp(String key)
   {
      if (key == null) return null;
      if (propTOs == null)
         return null;
      List<PropTO> list = getProps();
      for (PropTO prop : list) {
         // Linear search; with duplicate keys the first one wins.
         if (key.equals(prop.getKey())) return prop;
      }
      return null;
   }
   
   public PropTO removeProp(String key)
   {
      if (key == null) return null;
      if (propTOs == null)
         return null;
      List<PropTO> list = getProps();
      for (PropTO prop : list) {
         if (key.equals(prop.getKey())) {
            // Only the first prop with the key is removed, and the cache is cleared only when
            // removal succeeds.
            boolean success = propTOs.remove(prop);
            if (success) resetCache();
            return ((success) ? prop : null);
         }
      }
      return null;
   }

   /**
    * Access a value of a key
    * @param key the key or null
    * @return the found value or "" if not found (e.g getPropValue("foo") will return "" not null)
    * @see #getProp(String)
    */
   public String getPropValue(String key)
   {
      PropTO prop = getProp(key);
      // Never returns null: a missing prop and a null value both give "".
      if (prop == null) return "";
      String val = prop.getValue();
      return (val == null) ? "" : val;
   }

   /**
    * Access a value of a key
    * @param key the key or null
    * @return the found value or the default value
    * @see #getProp(String)
    */
   public String getPropValue(String key, String defaultValue)
   {
      PropTO prop = getProp(key);
      if (prop != null) {
         String val = prop.getValue();
         if (val != null) return val;
      }
      return defaultValue;
   }

   /**
    * Access a boolean value of a key
    * @param key the key.
    * @return the found value or the default value
    * @see #getProp(String)
    */
   public boolean getPropValue(String key, boolean defaultValue)
   {
      PropTO prop = getProp(key);
      // The default applies only when the prop is missing. A present value other than "true" in
      // any letter case gives false.
      if (prop == null) return defaultValue;
      return Boolean.valueOf(prop.getValue());
   }

   /**
    * Access a 64 bit value of a key
    * @param key the key or null
    * @return the found value or the default value
    * @see #getProp(String)
    */
   public Long getPropValue(String key, Long defaultValue)
   {
      PropTO prop = getProp(key);
      // An empty value counts as missing and gives the default.
      if (prop == null || prop.getValue().equals("")) return defaultValue;
      try {
         return Long.valueOf(prop.getValue());
      } catch (NumberFormatException ex) {
         ex.printStackTrace();
         return defaultValue;
      }
   }
   
   /**
    * Access a integer value of a key
    * @param key    the key or null
    * @param defaultValue If the key is not found or empty it returns this value
    * @return the found value or the default value
    * @see #getProp(String)
    */
   public Integer getPropValue(String key, Integer defaultValue)
   {
      PropTO prop = getProp(key);
      if (prop == null || prop.getValue().equals("")) return defaultValue;
      try {
         return Integer.valueOf(prop.getValue());
      } catch (NumberFormatException ex) {
         ex.printStackTrace();
         return defaultValue;
      }
   }
   
   /**
    * @param key the property key
    * @return the value bytes, never null
    */
   public byte[] getPropBytes(String key)
   {
      PropTO prop = getProp(key);
      if (prop == null) return new byte[0];
      
      byte[] buf = prop.getValueBytes();
      return (buf==null) ? new byte[0] : buf;
   }
   
   /**
    * @param key the property key
    * @param encoding e.g "base64"
    * @return the value bytes, never null
    */
   public byte[] getPropBytes(String key, String encoding)
   {
      PropTO prop = getProp(key);
      if (prop == null) return new byte[0];
      
      byte[] buf = prop.getValueBytes(encoding);
      return (buf==null) ? new byte[0] : buf;
   }
   
   public boolean addProp(PropTO propTO)
   {
      if (propTO == null) return false;
      resetCache();
      // A "data" prop that carries an encoding also records it as "dataEncoding", which
      // getDataEncoding and readResolve read back.
      if ("data".equals(propTO.getKey()) && propTO.hasEncoding()) {
         addOrReplaceProp(new PropTO("dataEncoding", propTO.getEncoding()));
      }
      return getProps().add(propTO);
   }
   
   public boolean addProp(String key, String value)
   {
      resetCache();
      // Appends without checking for an existing key, so duplicate keys are possible.
      return getProps().add(new PropTO(key, value));
   }
   
   public boolean addProp(String key, boolean value)
   {
      resetCache();
      return getProps().add(new PropTO(key, value));
   }
   
   public void resetCache() {
      synchronized(this) {
         dataPropsCacheMap = null;
      }
   }
   
   public boolean addOrReplaceProp(String key, String value) {
      PropTO prop = getProp(key);
      if (prop != null) {
         // Changed in place. The cached data-prop map holds this same PropTO, so it stays valid
         // without a reset.
         prop.setValue(value);
         return true;
      }
      resetCache();
      return getProps().add(new PropTO(key, value));
   }
   
   /**
    * If property is replaced the replaced PropTO is returned
    * @param propTO The new property
    * @return Null if property is a new entry, if existing entry is replaced the old PropTO is returned
    */
   public PropTO addOrReplaceProp(PropTO propTO)
   {
      if (propTO == null || propTO.getKey() == null) return null;
      String kk = propTO.getKey();
      List<PropTO> list = getProps();
      for (int i=0; i< list.size(); i++) {
         PropTO prop = list.get(i);
         if (kk.equals(prop.getKey())) {
            // The old entry is removed and the new one appended, so a replaced prop moves to the
            // end of the list; addProp clears the cache.
            list.remove(i);
            addProp(propTO);
            return prop;
         }
      }
      addProp(propTO);
      return null;
   }
   
   public boolean addProp(String key, int value)
   {
      resetCache();
      return getProps().add(new PropTO(key, value));
   }

   /**
    * 
    * @param props meta stuff
    */
   public void addProps(Map<String, String> props) {
      if (props != null)
         for (String key : props.keySet())
            addProp(new PropTO(key, props.get(key)));
   }
   
   /**
    * 
    * @param props The key will be prepended with "data:"
    */
   public void addDataProps(Map<String, String> props) {
      // E.g. "color" becomes "data:color" and can then be found by getDataProp("color").
      if (props != null)
         for (String key : props.keySet())
            addProp(new PropTO("data:" + key, props.get(key)));
   }

   public void setServiceName(String name) {
      addOrReplaceProp(new PropTO("serviceName", name));
   }
   
   public void setTaskType(String type) {
      addOrReplaceProp(new PropTO("taskType", type));
   }
   
   public void setTask(String task) {
      addOrReplaceProp(new PropTO("task", task));
   }

   public void setBounceId(String bounceId) {
      addOrReplaceProp(new PropTO("bounce", bounceId));
   }
   
   public void setMime(String mime) {
      addOrReplaceProp(new PropTO("mime", mime));
   }

   public void setResultMime(String resultMime) {
      addOrReplaceProp(new PropTO("resultMime", resultMime));
   }
   
   /**
    * Setting the properties
    * @param propTOs
    */
   public void setProps(List<PropTO> propTOs) {
      // Stored as given. A null list is allowed, and getProps recreates an empty one.
      this.propTOs = propTOs;
      resetCache();
   }

   /**
    * Setting the data content.
    * @param data
    */
   public void setData(String data) {
      addOrReplaceProp(new PropTO("data", data));
   }

   /**
    * Setting the data content.
    * @param data byte[] is transformed to utf8 String
    */
   public void setData(byte[] data) {
      // The bytes are decoded as UTF-8, and no encoding prop is added.
      addOrReplaceProp(new PropTO("data", FennetroConstants.toUtf8String(data)));
   }
   
   /**
    * Setting the binary data content,
    * is base64 coded
    * @param data
    */
   public void setDataDoEncode(byte[] data) {
      // Goes through addProp, so "dataEncoding" is set to "base64" as well.
      addOrReplaceProp(new PropTO("data", data, "base64"));
   }
   
   public void setResultRaw(String result) {
      // Appends rather than replaces. With several "result" props, the getters read the first.
      addProp(new PropTO("result", result));
   }
   
   public void setResultRaw(byte[] result) {
      addProp(new PropTO("result", FennetroConstants.toUtf8String(result)));
   }
   
   public String getServiceName() {
      return getPropValue("serviceName");
   }
   
   public boolean hasServiceName() {
      // getPropValue never returns null, so the length test alone decides.
      String mime = getPropValue("serviceName");
      return mime != null && mime.length() > 0;
   }

   public String getQueryType() {
      return getPropValue("taskType");
   }
   
   public String getQuery() {
      return getPropValue("task");
   }
   
   public boolean wantAck() {
      return getPropValue("wantAck", true);
   }
   
   public boolean wantNak() {
      return getPropValue("wantNak", true);
   }
   
   public boolean forceAck() {
      return getPropValue("forceAck", false);
   }
   
   public boolean forceNak() {
      return getPropValue("forceNak", false);
   }
   
   public String getMime() {
      return getPropValue("mime");
   }
   
   public boolean hasMime() {
      String mime = getPropValue("mime");
      return mime != null && mime.length() > 0;
   }
   
   public String getData() {
      return getPropValue("data");
   }
   
   public byte[] getDataBytes() {
      return getPropBytes("data");
   }
   
   public byte[] getResultBytes() {
      return getPropBytes("result");
   }
   
   public byte[] getResultBytes(String encoding) {
      return getPropBytes("result", encoding);
   }
   
   public String getResultString() {
      return getPropValue("result", "");
   }
   
   public String getBounceId() {
      return getPropValue("bounce", "");
   }
   
   public String getResultMime() {
      return getPropValue("resultMime");
   }
   
   /**
    * Check the MIME type of the result.
    * 
    * @param mime e.g. text/plain
    * @return true if match
    */
   public boolean isResultMime(String mime) {
      String actual = getResultMime();
      if (actual == null) actual = "";
      // A missing result mime matches a null or empty argument.
      if (actual.length() == 0 && (mime == null || mime.length() == 0)) return true;
      return actual.equals(mime);
   }
   

   /**
    * The command if a named service is invoked 
    * @return The task or "" if no task specified in serviceTO
    */
   public String getTask() {
      return getPropValue("task");
   }
  

   /**
    * Check if a task is set.
    * 
    * @return true if the service has a non empty task
    * @see #getTask()
    */
   public boolean hasTask() {
      String mime = getPropValue("task");
      return mime != null && mime.length() > 0;
   }
   

   /**
    * Check if specified task matches the task of the serviceTO.
    * 
    * @param task
    * @return true if the service has the same task as the specified param
    * @see #getTask()
    */
   public boolean isTask(String task) {
      if (task == null) return false;
      // A null task never matches, even when no task is set.
      return task.equals(getTask());
   }
   
   /**
    * Access the result encoding
    * @return "base64" or "" if not given or not supported
    */
   public String getResultEncoding() {
      String encoding = getPropValue("resultEncoding");
      // Only "base64" is supported. Any other value, e.g. "gzip", is logged and treated as "".
      if (encoding.length() > 0 && !"base64".equals(encoding)) {
         System.out.println("ServiceTO: resultEncoding=" + encoding + " is not supported");
         return "";
      }
      return encoding.length() == 0 ? "" : encoding;
   }
   
   public boolean isResultEncodingBase64() {
      return "base64".equals(getResultEncoding());
   }
   
   /**
    * Access the data encoding
    * @return "base64" or "" if not given or not supported
    */
   public String getDataEncoding() {
      String encoding = getPropValue("dataEncoding");
      // Same rule as getResultEncoding.
      if (encoding.length() > 0 && !"base64".equals(encoding)) {
         System.out.println("ServiceTO: dataEncoding=" + encoding + " is not supported");
         return "";
      }
      return encoding.length() == 0 ? "" : encoding;
   }
   
   public boolean isDataEncodingBase64() {
      return "base64".equals(getDataEncoding());
   }
   
   /**
    * Access the task encoding
    * @return "base64" or "" if not given or not supported
    */
   public String getQueryEncoding() {
      String encoding = getPropValue("taskEncoding");
      // Same rule as getResultEncoding.
      if (encoding.length() > 0 && !"base64".equals(encoding)) {
         System.out.println("ServiceTO: queryEncoding=" + encoding + " is not supported");
         return "";
      }
      return encoding.length() == 0 ? "" : encoding;
   }
   
   /**
    * Check if the task type is "named", an empty task type counts as "named"
    * @return
    * @see #getQueryType()
    */
   public boolean isQueryTypeNamed() {
      String queryType = getQueryType();
      // An empty task type counts as "named", so only a non-empty other value, e.g. "sql", gives
      // false.
      if (queryType.length() < 1) {
         queryType = "named";
      }
      return "named".equals(queryType);
   }
   
   public boolean isException() {
      return "application/fennetro.service.exception".equals(getPropValue("resultMime"));
   }
   
   /**
    * 
    * @return The exception described by this service or null if it is no exception
    */
   public FennetroRtException getFennetroRtException() {
      if (!this.isException()) {
         return null;
      }
      // A missing errorCode prop falls back to INTERNAL_ILLEGALARGUMENT.
      ErrorCode errorCode = ErrorCode.toErrorCode(getPropValue("errorCode", ErrorCode.INTERNAL_ILLEGALARGUMENT.toString()));
      String message = getPropValue("result", "Missing exception message in ServiceTO");
      // Strip the error code prefix manually
      if (message != null && message.startsWith("errorCode=") && message.indexOf(":") != -1)
         message = message.substring(message.indexOf(":"));
      // The stripped message keeps the colon, e.g. "errorCode=x:boom" gives ":boom".
      return new FennetroRtException(errorCode, message);
   }
   
   //---------------------------- Serialization -------------------------
   public void toXml(OutputStream out) {
      FennetroXstreamMinimizedWriter w = new FennetroXstreamMinimizedWriter(new OutputStreamWriter(out, Charset.forName("UTF-8")));
      xstream.marshal(this, w);
   }

   public byte[] toXml() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      toXml(out);
      return out.toByteArray();
   }

   /**
    * Dump ServiceTO as XML String
    * @return XML String
    */
   public String toXmlStr() {
      return FennetroConstants.toUtf8String(toXml());
   }
   
   /**
    * Dump ServiceTO to given stream as JSON
    * @param out the target stream
    * @param singleBreak If true the root element is dropped, else references are not written
    */
   public void toJson(OutputStream out, boolean singleBreak) {
      // Each call builds its own XStream, so the shared instance's aliases, PropConverter and
      // ignoreUnknownElements do not apply to the JSON.
      if (singleBreak) {
         XStream xstrj=new XStream(new JsonHierarchicalStreamDriver() {
            @Override
            public HierarchicalStreamWriter createWriter(Writer writer) {
            return new JsonWriter(writer, JsonWriter.DROP_ROOT_MODE);
            }
         });
         xstrj.allowTypesByRegExp(new String[] { "net.fennetro.*", "org.zenviVex.*" });
         xstrj.toXML(this, out);
      }
      else {
         XStream xstrj=new XStream(new JsonHierarchicalStreamDriver());
         xstrj.allowTypesByRegExp(new String[] { "net.fennetro.*", "org.zenviVex.*" });
         // An object reached twice is written out again instead of as a reference.
         xstrj.setMode(XStream.NO_REFERENCES);
         xstrj.toXML(this, out);
      }
   }
   
   /**
    * Dump ServiceTO as JSON String
    * @return JSON String
    */
   public String toJson() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      
      // Uses the root-dropping form.
      toJson(out, true);
      return FennetroConstants.toUtf8String(out.toByteArray());
   }

   /**
    * Deserialize given xml, new object is not added to the parent ServiceListTO
    * @param xml
    * @return
    */
   public static ServiceTO parse(byte[] xml) {
      // Transient fields stay unset, so the result has no parent list and no data-prop cache.
      return (ServiceTO)getXStream().fromXML(new ByteArrayInputStream(xml));
   }

   /**
    * Deserialize given xml, new object is not added to the parent ServiceListTO
    * @param serviceInputStream
    * @return
    */
   public static ServiceTO parse(InputStream serviceInputStream) {
      return (ServiceTO)getXStream().fromXML(serviceInputStream);
   }

   /**
    * Deserialize given xml, new object is not added to the parent ServiceListTO
    * @param xml
    * @return
    */
   public static ServiceTO parse(byte[] xml, I_ReplaceVariable variableReplacer) {
      return parse(new ByteArrayInputStream(xml), variableReplacer);
   }

   /**
    * Deserialize given xml, new object is not added to the parent ServiceListTO
    * @param serviceInputStream
    * @return
    */
   public static ServiceTO parse(InputStream serviceInputStream, I_ReplaceVariable variableReplacer) {
      ServiceTO serviceTO = parse(serviceInputStream);
      serviceTO.replaceVariables(variableReplacer);
      return serviceTO;
   }
   
   /**
    * Replace variables in all properties of this ServiceTO object
    * @param variableReplacer The variable replacer
    */
   public void replaceVariables(I_ReplaceVariable variableReplacer) {
      for (PropTO p : getProps()) {
         p.replaceVariables(variableReplacer);
      }
      // Values may have changed, so the data-prop cache is cleared.
      resetCache();
   }

   public static XStream getXStream() {
      return xstream;
   }

   /**
    * This is called after deserialisation by reflection
    * @return
    */
   private Object readResolve() {

      // Apply the declared encodings to the data, task and result properties
      PropTO dataProp = getProp("data");
      // All props have been read before this runs, so the encoding props are already present.
      if (dataProp != null)
         dataProp.setEncoding(getDataEncoding());
      
      dataProp = getProp("task");
      if (dataProp != null)
         dataProp.setEncoding(getQueryEncoding());
      
      dataProp = getProp("result");
      if (dataProp != null)
         dataProp.setEncoding(getResultEncoding());
      
      return this;
   }

   /**
    * The serviceListTO this service belongs to or null
    * @return {@link ServiceListTO} or null
    */
   public ServiceListTO getServiceListTO() {
      return serviceListTO;
   }
   /**
    * @param serviceListTO this service belongs to
    */
   public void setServiceListTO(ServiceListTO serviceListTO) {
      this.serviceListTO = serviceListTO;
   }
   
   /**
    * Returns associated user object, no checks for synchronization
    *  @return can be null
    */
   public Object getUserObject() { return userObject; }
   
   /**
    * Store any user object
    * @param userObject is not serialized 
    */
   public void setUserObject(Object userObject) { this.userObject = userObject; }
}
