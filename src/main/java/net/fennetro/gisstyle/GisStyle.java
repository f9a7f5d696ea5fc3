package net.fennetro.gisstyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

/**
 * A GisStyle has <br>
 * - a unique key = styleName <br>
 * - a poiUniqueId = metaList_poiUniqueId of the layer to be styles (the same as Lornetor^AUFLEGERNAME) <br>
 * - a name = styleName <br>
 * - An optional deviceFilter, a comma separated list of Fennetro Device-UI keys<br>
 * - An active flag = wheter to show/plot the layer or ignore it<br>
 * - a type = layerType layerType (P=Point, A=Area, L=Line) <br>
 */
public class GisStyle {

   /**
    * Comment and style name share one value when parsed from Lornetor text, because the ^COMMENT
    * line sets both.
    */
   private static Logger log = LoggerFactory.getLogger("GisStyle");

   /** poiUniqueId of the layer we adding styling */
   private String metaList_poiUniqueId;

   /** Name of this map, we use this as the unique key in GisStyleManager */
   private String styleName;

   /** "P", "A" or "L" <- the same as Lornetor AUFLEGERTYP */
   private LayerTypeEnum layerType = LayerTypeEnum.P;

   private boolean active = true;

   private String comment;

   /** The real rules, do not use this class directly, use getRuleArr() for a ordered array */
   private List<GisStyleRule> ruleMap = new ArrayList<GisStyleRule>();

   private String deviceFilter;

   private GisStyleErrorCollector errorCollector;

   private String guid;


   public GisStyle(String styleName) {
      this.styleName = styleName;
   }

   /**
    * Only the name is checked. The trimmed name is the key GisStyleManager stores this style
    * under.
    */
   public boolean isValid() {
      if(styleName == null || styleName.trim().length() < 1)
         return false;
      return true;
   }

   public void addRule(GisStyleRule outDatasetStyleRule) {
      if (outDatasetStyleRule == null)
         return;
      if (!outDatasetStyleRule.hasSequenceNumber()) {
         // in case we do not have a number, set one
         outDatasetStyleRule.setSequenceNumber(ruleMap.size() + 1);
      }
      // The back reference is what GisStyleErrorCollector follows to find a rule's style name, so
      // every rule must pass through here.
      outDatasetStyleRule.setGisStyle(this);
      synchronized (ruleMap) {
         this.ruleMap.add(outDatasetStyleRule);
      }
   }

   public void replaceRules(List<GisStyleRule> list) {
      this.ruleMap.clear();
      for (GisStyleRule rule: list) {
         addRule(rule);
      }
   }

   public int countRules() {
      synchronized (ruleMap) {
         return this.ruleMap.size();
      }
   }

   /**
    * @return A ordered set of rules
    */
   public GisStyleRule[] getRuleArr() {
      synchronized (this.ruleMap) { // The ruleMap may be modified from another thread
         // This sorts the live list in place, so later iteration over ruleMap also sees sequence
         // order. Rules with equal numbers keep insertion order because Collections.sort is
         // stable.
         Collections.sort(this.ruleMap, new Comparator<GisStyleRule>() {
            @Override
            public int compare(GisStyleRule rule1, GisStyleRule rule2) {
               return rule1.getSequenceNumber() - rule2.getSequenceNumber();
            }
         });
         return this.ruleMap.toArray(new GisStyleRule[this.ruleMap.size()]);
      }
   }

   /**
    * @param index Position in the ordered rule array
    * @return The rule or null if the index is out of range
    */
   public GisStyleRule getRuleByIndex(int index) {
      synchronized (this.ruleMap) {
         if(index < 0 || index >= this.ruleMap.size())
            return null;
         // The lock on ruleMap is reentrant, so getRuleArr can take it again here. Each call sorts
         // the whole list once more.
         return getRuleArr()[index];
      }
   }

   public GisStyleRule getRuleBySequenceNumber(int sequenceNumber) {
      synchronized (this.ruleMap) {
         for (GisStyleRule rule : this.ruleMap) {
            if(rule.getSequenceNumber() == sequenceNumber)
               return rule;
         }
         return null;
      }
   }

   /**
    * @return true if the gisStyle is active and the given device is supported by the device filter
    */
   public boolean isVisible(String deviceUiKey) {
      return isActive() && isDeviceSupported(deviceUiKey);
   }

   public boolean isActive() {
      return this.active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public String getComment() {
      if (this.comment == null)
         return "";
      else
         return this.comment.trim();
   }

   public boolean hasComment() {
      return getComment().length() > 0;
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   public LayerTypeEnum getLayerType() {
      return this.layerType;
   }
   
   public boolean hasLayerType() {
      return this.layerType != null;
   }

   public void setLayerType(LayerTypeEnum layerType) {
      this.layerType = layerType;
   }

   /**
    * Helper method, expects LORNETOR keys "P", "A" and "L"
    */
   public void setLayerType(String layerTypeStr, LayerTypeEnum defaultNull) {
      this.layerType = LayerTypeEnum.lookup(layerTypeStr, LayerTypeEnum.P);
   }

   /**
    * @return True if associated layer is an area layer
    */
   public boolean isAreaLayer() {
      return this.layerType == LayerTypeEnum.A;
   }

   /**
    * @return True if associated layer is a line layer
    */
   public boolean isLineLayer() {
      return this.layerType == LayerTypeEnum.L;
   }

   /**
    * @return True if associated layer is a point layer
    */
   public boolean isPointLayer() {
      return this.layerType == LayerTypeEnum.P;
   }

   /** @return The poiUniqueId of the layer we apply the styling */
   public String getMetaList_poiUniqueId() {
      if (this.metaList_poiUniqueId == null)
         return "";
      else
         return this.metaList_poiUniqueId.trim();
   }

   /** @return true if the poiUniqueId is assigned */
   public boolean hasMetaList_poiUniqueId() {
      // This checks the raw value, so a whitespace-only id counts as assigned although the getter
      // returns "".
      return(this.metaList_poiUniqueId != null && this.metaList_poiUniqueId.length() > 0);
   }

   /**
    * Same as getMetaList_poiUniqueId()
    */
   public String getPoiUniqueId() {
      return getMetaList_poiUniqueId();
   }

   public void setMetaList_poiUniqueId(String metaList_poiUniqueId) {
      this.metaList_poiUniqueId = metaList_poiUniqueId;
   }

   /**
    * @return A unique key for this map
    */
   public String getStyleName() {
      if (this.styleName == null)
         return "";
      return this.styleName.trim();
   }

   public void setStyleName(String title) {
      this.styleName = title;
   }

   public String toJsonStr(int indentFactor) {
      JSONObject lornetorJson = toJsonOrgObject();
      try {
         // If the indented form throws, the compact form below is returned instead.
         return lornetorJson.toString(indentFactor);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return lornetorJson.toString();
   }

   /**
    * Converts to old Lornetor style,
    * Here we have the prefix key=^ and
    * the separator of the value is the whitespace character
    */
   public String toLornetorStr() {
      StringBuilder builder = new StringBuilder();
      // Lines are CRLF-separated. Without a comment, the text begins with the line break.
      if (hasComment())
         builder.append("^COMMENT ").append(getComment());
      builder.append("\r\n^AUFLEGERTYP ").append(getLayerType().getLornetorKey());
      // Header order is type, database type, layer name, ^DBSQL. Then comes one line per rule in
      // sequence order.
      builder.append("\r\n^DBTYP_DBASE \r\n^AUFLEGERNAME ").append(getMetaList_poiUniqueId()).append("\r\n^DBSQL ");
      GisStyleRule[] arr = getRuleArr();
      for (GisStyleRule rule : arr) {
         builder.append("\r\n").append(rule.toLornetorStr());
      }
      return builder.toString();
   }

   /**
    * Converts this style including its ordered rules to a JSON object
    */
   public JSONObject toJsonOrgObject() {
      JSONObject json = new JSONObject();
      json.put("styleName", getStyleName());
      // parseJsonOrg reads this back with LayerTypeEnum.valueOf, so it must serialize as the enum
      // name.
      json.put("layerType", getLayerType());
      json.put("metaList_poiUniqueId", getMetaList_poiUniqueId());
      // This must stay a string. parseJsonOrg reads active only from string values and ignores a
      // JSON boolean.
      json.put("active", Boolean.toString(isActive()));
      if (hasComment())
         json.put("comment", getComment());
      if(hasDeviceFilter())
         json.put("deviceFilter", getDeviceFilter());
      GisStyleRule[] arr = getRuleArr();
      for (GisStyleRule rule : arr) {
         json.append("rules", rule.toJsonOrgObject());
      }
      return json;
   }

   /**
    * Import from Lornetor or Json String.
    * <p>
    * FennetroConstants.isJson() decides if we have Json or Lornetor formula
    * </p>
    */
   public static GisStyle parse(String text) {
      // The style starts unnamed, so isValid() stays false until the text supplies a name. In
      // Lornetor text, the name only comes from ^COMMENT.
      GisStyle gisStyle = new GisStyle(null);
      if (FennetroConstants.isJson(text))
         gisStyle.parseJsonOrg(text);
      else
         gisStyle.parseLornetorStr(text);
      return gisStyle;
   }

   /**
    * OLD Lornetor
    */
   private void parseLornetorStr(String text) {
      // Splitting on \n alone handles the CRLF output of toLornetorStr, since each line is
      // trimmed and loses its \r. Lines without a leading ^ go to the rule parser, and a null
      // result is dropped.
      String[] listStr = text.split("\n");
      for (String line : listStr) {
         line = line.trim();
         if (line.startsWith("^")) {
            String[] values = StringPairTokenizer.parseLine(line, ' ');
            // By default the value is the second space-separated token. A header line without one
            // keeps the whole line as its value.
            String value = line;
            if (values.length > 1)
               value = values[1];
            if (line.startsWith("^COMMENT")) {
               // A comment keeps everything after the first space, minus one leading and one
               // trailing double quote. For example, ^COMMENT "Roads" gives Roads.
               int start = line.indexOf(" ");
               if (start > 0)
                  value = line.substring(start).trim();
               if (value.length() > 0 && value.startsWith("\""))
                  value = value.substring(1);
               if (value.length() > 0 && value.endsWith("\""))
                  value = value.substring(0, value.length() - 1);
               setComment(value);
               setStyleName(value);
            }
            else if (line.startsWith("^AUFLEGERTYP")) {
               if (line.contains(":")) {
                  // the layer type is the first character after the colon
                  String[] tokenList = line.split(":");
                  if (tokenList.length > 1) {
                     // For example, ^AUFLEGERTYP x:A yields "A". Only the first character after
                     // the first colon counts.
                     value = "" + tokenList[1].charAt(0);
                     setLayerType(value, LayerTypeEnum.A);
                  }
               }
               else {
                  setLayerType(value, LayerTypeEnum.A);
               }
            }
            else if (line.startsWith("^DBTYP_SQLITE")) {
               // skip it
            }
            else if (line.startsWith("^AUFLEGERNAMEWATCHEE")) {
               // This branch must stay before the plain ^AUFLEGERNAME test, which matches the same
               // prefix. With the has-check there, the FENNETRO value wins whatever the line order.
               setMetaList_poiUniqueId(value);
            }
            else if (line.startsWith("^AUFLEGERNAME")) {
               if (!hasMetaList_poiUniqueId()) // AUFLEGERNAMEWATCHEE has precedence
                     setMetaList_poiUniqueId(value);
            }
            else if (line.startsWith("^DBSQL")) {
               // skip it
            }

         }
         else {
            GisStyleRule rule = GisStyleRule.parseLornetorLine(line);
            if (rule != null)
               addRule(rule);
         }
      }
   }

   /**
    * Json in Java-Org format as created by toJsonOrgObject()
    */
   private void parseJsonOrg(String text) {
      try {
         JSONObject json = new org.json.JSONObject(text);
         for (String key: json.keySet()) {
             Object value = json.get(key);
             if (value == null)
                continue;
             if ((value instanceof String)) {
                String str = (String)value;
                if (key.equals("styleName")) {
                   this.styleName = str;
                }
                else if (key.equals("layerType")) {
                   // Enum.valueOf throws IllegalArgumentException for an unknown name. It is not
                   // caught here and leaves this method unwrapped.
                   setLayerType(LayerTypeEnum.valueOf(str));
                }
                else if (key.equals("metaList_poiUniqueId")) {
                   setMetaList_poiUniqueId(str);
                }
                else if (key.equals("active")) {
                   // An empty string counts as active. Any other text that is not "true", ignoring
                   // case, means inactive.
                   setActive((str.length() == 0) ? true : Boolean.valueOf(str).booleanValue());
                }
                else if (key.equals("comment")) {
                   setComment(str);
                }
                else if (key.equals("deviceFilter")) {
                   setDeviceFilter(str);
                }
                else {
                   log.warn("Unsupported json data, is ignored " + key + "=" + str);
                }
             }
             else if ((value instanceof JSONArray)) {
                // Any array value is read as a rule list, whatever its key, and non-object entries
                // are skipped. toJsonOrgObject writes rules under "rules".
                JSONArray arr = (JSONArray)value;
                for (Object child: arr) {
                   if (child instanceof JSONObject) {
                      addRule(GisStyleRule.parse((JSONObject)child));
                   }
                }
             }
             else {
                // Non-string scalars such as JSON booleans or numbers land here and are only
                // logged.
                String str = null;
                if ((value instanceof String))
                   str = (String)value;
                else
                   str = value.toString();
                log.warn("Unsupported json data, is ignored " + key + "=" + str);
             }
         }
      } catch (JSONException e) {
         // Malformed JSON becomes a user error carrying the whole input text.
         throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Wrong GisStyle JSON data is not valid: " + text, e);
      }
   }

   /**
    * Creates a GisStyle from the given gpsData
    */
   public static GisStyle parseGpsData(GpsData gpsData) {
      if (gpsData == null) {
         return null;
      }
      // Missing fields fall back to defaults. active uses the empty-returns-default variant, so an
      // empty value still means true.
      GisStyle gisStyle = new GisStyle(GisStyleRule.getNoThrow(gpsData, "styleName", ""));
      // GisStyleManager attaches rules by gpsData.getGuid(), not by this field.
      gisStyle.guid = GisStyleRule.getNoThrow(gpsData, "guid", "");
      gisStyle.setLayerType(GisStyleRule.getNoThrow(gpsData, "layerType", LayerTypeEnum.P.name()), LayerTypeEnum.P);
      gisStyle.setMetaList_poiUniqueId(GisStyleRule.getNoThrow(gpsData, "metaList_poiUniqueId", ""));
      gisStyle.setActive(Boolean.valueOf(GisStyleRule.getNoThrowEmptyReturnsDefault(gpsData, "active", "true")));
      gisStyle.setComment(GisStyleRule.getNoThrow(gpsData, "comment", ""));
      gisStyle.setDeviceFilter(GisStyleRule.getNoThrow(gpsData, "deviceFilter", ""));

      return gisStyle;
   }

   public GisStyleErrorCollector getErrorCollector()
   {
      return errorCollector;
   }

   public void setErrorCollector(GisStyleErrorCollector errorCollector)
   {
      this.errorCollector = errorCollector;
   }

   public void addErrorItem(GisStyleErrorItem errorItem) {
      if(errorItem == null)
         return;
      if(this.errorCollector != null)
         this.errorCollector.addItem(errorItem);
   }

   public void clearErrorCollector() {
      if(this.errorCollector != null)
         this.errorCollector.clear();
   }

   /**
    * The deviceFilter is a comma sepatate list of device-UI keys.
    * In case the deviceFilter is defined the map is only shown on this defined clients
    */
   public String getDeviceFilter() {
      if (this.deviceFilter == null)
         return "";
      return this.deviceFilter.trim();
   }

   public boolean hasDeviceFilter() {
      return(this.deviceFilter != null && this.deviceFilter.length() > 0);
   }


   public boolean isDeviceFilterAll() {
      return(getDeviceFilter().equals(""));
   }

   public void setDeviceFilter(String deviceFilter) {
      this.deviceFilter = deviceFilter;
   }

   /**
    * @param optDeviceUiKey Leave blank if you want support everything
    * @return true if the given deviceUiKey is defined in the deviceFilter or no filter is defined
    */
   public boolean isDeviceSupported(String optDeviceUiKey) {
      // A null or empty key, as on the backend, sees every style regardless of the filter.
      if(optDeviceUiKey == null || optDeviceUiKey.length() == 0) // no device defined, so we do support everything
         return true;
      String thisDeviceUiKey = optDeviceUiKey.trim();
      if (!hasDeviceFilter())
         return true;
      return getDeviceFilter().contains(thisDeviceUiKey);
   }

   @Override
   public String toString() {
      return toJsonStr(2);
   }

   public String getGuid() {
      return guid;
   }

   public void setGuid(String guid) {
      this.guid = guid;
   }
}
