/*
 * Holds one styling rule (a layer attribute, a value and a condition expression) and converts it
 * between JSON objects, GpsData POI values and Lornetor text lines. The parse overloads fill a
 * private no-arg instance through setters with defaults, and toJsonOrgObject and toLornetorStr
 * write it back out. At render time callers ask the getExpression overloads for the boolean
 * condition and getValue or getValueMap for the value. Depending on valueEvalType, the value may
 * go through POI variable replacement and then a StyleInterpreter. Evaluation errors reach the
 * owning GisStyle only after setGisStyle has been called.
 */
package net.fennetro.gisstyle;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One styling rule: a layer attribute (key), the value to set and a condition expression. It is
 * read from and written to JSON, GpsData POI values and Lornetor lines. Transient fields stay out
 * of those forms, except sequenceNumber, which is written explicitly.
 */
public class GisStyleRule {


	private static Logger log = LoggerFactory.getLogger("GisStyleRule");
	
	/** Characters allowed in a plain text value */
	public static final String REGEX_PLAIN_TEXT = "^[A-Za-z0-9:${}()\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df ]*$";

	/**
	 * Zero means "no sequence number": hasSequenceNumber is then false, toJsonOrgObject omits it,
	 * and every parser defaults to "0".
	 */
	private transient int sequenceNumber;
	
	/** force to have a default within json object, can/should be empty string */
	private String expression;
	/**
	 * The constructor and setKey(LayerAttributeEnum) reject null, but the private constructor
	 * leaves it null until a parser sets it. toJsonOrgObject and getPrimaryKey dereference it
	 * without a check, so a key must be set before serializing.
	 */
	private LayerAttributeEnum key;
	private String value;
	/**
	 * Parsers also fall back to true when "active" is absent or an empty string.
	 */
	private boolean active = true;
	private String comment;
	
	/**
	 * Matched by plain substring containment in isDeviceSupported; null or empty means the rule
	 * applies to every device.
	 */
	private String deviceFilter;
	
	/** whether to evaluate "value" for JS and/or POIreplace. JS will also be evaluated if CONDITIONS_AND_VALUES */ 
	private ValueEvalType valueEvalType = ValueEvalType.getDefault(); 	

	/**
	 * Set only by parseLornetorLine.
	 */
	private transient String lornetorKey;
	
	/**
	 * reference to main GisStyle.java class
	 */
	private transient GisStyle gisStyle;

	/**
	 * Filled only by parse(GpsData) or setGuid and never written by toJsonOrgObject.
	 */
	private String guid;

	
	/**
	 * Used only by the parse factories, which then call every setter with a fallback value.
	 */
	private GisStyleRule() {
	}
	
	public GisStyleRule(int seqNumber, String expression, LayerAttributeEnum layerAttribute, String value) {
		if (layerAttribute == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing LayerAttributeEnum");
		}
		this.sequenceNumber = seqNumber;
		this.expression = expression;
		this.key = layerAttribute;
		this.value = value;
	}

	public boolean hasZoomStyle() {
		// A condition such as "${map.zoom}>12" returns true; a plain "true" or a null expression
		// returns false.
		if ((expression == null) || (expression.contains("${map.zoom") == false)) {
			return false;
		}
		return true;
	}

	public boolean isAttribute(LayerAttributeEnum layerAttribute) {
		return (this.key == layerAttribute);
	}

	public String getExpression() {
		if (expression == null) {
			return "";
		}
		return expression.trim();
	}
	
	public String getExpression(PoiReplaceVariable2 poiReplaceVariable) {
		String tmpExp = getExpression();
		// Replacement is skipped when there is no replacer, the expression is empty, or it has no
		// "${" placeholder.
		if ((poiReplaceVariable == null) || (tmpExp.length() <= 0) || (tmpExp.indexOf("${") < 0)) {
			// no replace necessary
			return tmpExp; 
		}
		return poiReplaceVariable.replace(tmpExp).trim(); 
	}
	
	/**
	 * Returns expressionDefault whenever the rule's value is empty, without looking at the
	 * expression. Otherwise the placeholder-replaced expression goes to the interpreter or,
	 * without one, to a relaxed boolean conversion.
	 */
	public Boolean getExpression(StyleInterpreter p_styleInterpreter, PoiReplaceVariable2 poiReplaceVariable, Boolean expressionDefault) {
		if (hasValue() == false) {
			return expressionDefault;
		}
		String expExpStr = getExpression(poiReplaceVariable);
		if (p_styleInterpreter == null) {
			return FennetroConstants.toBooleanRelaxed(expExpStr, expressionDefault);
		}
		return p_styleInterpreter.evaluateBool(expExpStr, expressionDefault, poiReplaceVariable);
	}
	

	public void setExpression(String expression) {
		this.expression = expression;
	}

	
	public boolean hasSequenceNumber() {
		return (sequenceNumber != 0);
	}
	
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		// A non-numeric string gives 0, which hasSequenceNumber treats as unset.
		this.sequenceNumber = FennetroConstants.toInteger(sequenceNumber, 0);
	}
	
	
	//=========================================================================================================
	
	public String toJsonStr(int indentFactor) {
		JSONObject jsonItem = toJsonOrgObject(); 
		String jsonStr = null;
		try {
			jsonStr = jsonItem.toString(indentFactor);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonStr = jsonItem.toString();
		}
		return jsonStr;
	}

	/**
	 * serialize
	 */
	public JSONObject toJsonOrgObject() {
		JSONObject jsonItem = new JSONObject();
		if (hasSequenceNumber()) {
			jsonItem.put("sequenceNumber", getSequenceNumber());			
		}
		jsonItem.put("expression", getExpression());
		jsonItem.put("key", getKey().name());
		// avoid "value"->null in json object		
		jsonItem.put("value", getValue());
		// Written as the string "true" or "false"; parse reads it back through Boolean.valueOf.
		jsonItem.put("active", Boolean.toString(isActive()));
		
		if (hasComment()) {
			jsonItem.put("comment", getComment());
		}
		
		if (this.hasDeviceFilter()) {
			jsonItem.put("deviceFilter", getDeviceFilter());			
		}
		
		// The field defaults to ValueEvalType.getDefault(), so it is written unless set to null
		// explicitly.
		if (this.hasValueEvalType()) {
			jsonItem.put("valueEvalType", this.getValueEvalTypeStr());
		}
		return jsonItem;
	}

	
	
	//=========================================================================================================

	/**
	 * Parses either a json object string or a Lornetor line.
	 */
	public static GisStyleRule parse(String line) {
		if (FennetroConstants.isJson(line)) {
			return parseJsonOrg(line);
		} else {
			return parseLornetorLine(line);
		}
	}
	
	/**
	 * deserialize 
	 */
	public static GisStyleRule parse(JSONObject jsonObject) {
		GisStyleRule gisStyleRule = new GisStyleRule();
		// Missing fields fall back: sequence "0" (unset) and expression "true", so such a rule
		// always applies.
		gisStyleRule.setSequenceNumber(getNoThrow(jsonObject, "sequenceNumber", "0"));
		gisStyleRule.setExpression(getNoThrow(jsonObject, "expression", "true"));
		// A missing "key" makes getString throw JSONException, while an unknown name falls back to
		// LINE_COLOR.
		gisStyleRule.setKey(jsonObject.getString("key"), LayerAttributeEnum.LINE_COLOR);
		gisStyleRule.setValue(getNoThrow(jsonObject, "value", ""));
		// An absent or empty "active" becomes true; any text other than "true" (case ignored)
		// becomes false.
		gisStyleRule.setActive(Boolean.valueOf(getNoThrowEmptyReturnsDefault(jsonObject, "active", "true")));
		gisStyleRule.setComment(getNoThrow(jsonObject, "comment", ""));
		gisStyleRule.setDeviceFilter(getNoThrow(jsonObject, "deviceFilter", ""));
		gisStyleRule.setValueEvalType(getNoThrow(jsonObject, "valueEvalType", ""));
		return gisStyleRule;
	}

	public static GisStyleRule parseJsonOrg(String jsonStr) {
		JSONObject jsonObject = new JSONObject(jsonStr);
		return parse(jsonObject);
	}
	

	
	/**
	 * deserialize
	 * @param gpsData
	 */
	public static GisStyleRule parse(GpsData gpsData) {
		GisStyleRule gisStyleRule = new GisStyleRule();
		// Keys are looked up as POI values with an "@" prefix, see getNoThrow(GpsData, ...).
		gisStyleRule.guid = getNoThrow(gpsData, "guid", "");
		gisStyleRule.setSequenceNumber(getNoThrow(gpsData, "sequenceNumber", "0"));
		gisStyleRule.setExpression(getNoThrow(gpsData, "expression", "true"));
		// Both a missing key and an unknown enum name end up as LINE_COLOR.
		gisStyleRule.setKey(getNoThrow(gpsData, "key", LayerAttributeEnum.LINE_COLOR.name()), LayerAttributeEnum.LINE_COLOR);
		gisStyleRule.setValue(getNoThrow(gpsData, "value", ""));
		gisStyleRule.setValueEvalType(getNoThrow(gpsData, "valueEvalType", ""));
		gisStyleRule.setActive(Boolean.valueOf(getNoThrowEmptyReturnsDefault(gpsData, "active", "true")));
		gisStyleRule.setComment(getNoThrow(gpsData, "comment", ""));
		gisStyleRule.setDeviceFilter(getNoThrow(gpsData, "deviceFilter", ""));
		return gisStyleRule;
	}
	
	
	
	
	
	/**
	 * Parses a line of the form "KEY value \ expression # comment".
	 */
	public static GisStyleRule parseLornetorLine(String line) {
		if (line == null) {
			return null;
		}
		line = line.trim();
		if (line.length() == 0) {
			return null;
		}
		int firstSpaceInd = line.indexOf(" ");
		// A line with no space has no value part, so it is rejected.
		if (firstSpaceInd == -1) {
			return null;
		}
		String lornetorAgdKey = line.substring(0, firstSpaceInd).trim();
		// Because the line is trimmed, the key before the first space has at least one character,
		// so attributes with an empty Lornetor key can never match here.
		LayerAttributeEnum tmpLayerAttribute = LayerAttributeEnum.lookupLornetorKey(lornetorAgdKey, null);
		if (tmpLayerAttribute == null) {
			log.info("Unknown lornetor AGD key: " + lornetorAgdKey);
			return null;
		}
		
		// The backslash separating value and expression is mandatory; a line without one is
		// rejected.
		int splashInd = line.indexOf("\\");
		if (splashInd == -1) {
			return null;
		}
		
		// Example: "GCOL red \ a=1 # note" gives key GCOL, value "red", expression "a=1" (later
		// "a==1") and comment "note".
		String value = line.substring(firstSpaceInd, splashInd).trim();
		
		// The "#" is searched only after the backslash, so a value like "#ff0000" stays intact and
		// is not taken for a comment.
		int hashKeyInd = line.indexOf("#", splashInd);
		String expressionJs = null;
		String comment = null;
		if (hashKeyInd == -1) {
			expressionJs = line.substring(splashInd+1).trim();
			comment = "";
		} else {
			expressionJs = line.substring(splashInd+1, hashKeyInd).trim();
			comment = line.substring(hashKeyInd+1).trim();
		}
		
		// lornetor filters use single "=", "&", "|", javascript requires "==", "&&", "||"
		expressionJs = lornetorOperatorsToJs(expressionJs);
		
		// Lornetor widths and diameters are multiplied by ten, so "1.25" becomes "12.5". getValue
		// keeps only the leading digits of these attributes, so that value reads back as "12".
		if ((tmpLayerAttribute == LayerAttributeEnum.LINE_WIDTH) || (tmpLayerAttribute == LayerAttributeEnum.CIRCLE_D)) {
			// An unparseable value falls back to 5 and becomes "50.0".
			value = "" + FennetroConstants.toFloat(value, 5) * 10.0F;
		}
		
		// Sequence number 0 marks the rule as unnumbered.
		GisStyleRule gisStyleRule = new GisStyleRule(0, expressionJs, tmpLayerAttribute, value);
		gisStyleRule.setComment(comment);
		gisStyleRule.lornetorKey = lornetorAgdKey;
		return gisStyleRule;
	}
	
	
	private static String lornetorOperatorsToJs(String expr) {
		// Order matters: "=" is doubled first, which turns ">=" into ">==", and the last two
		// replacements undo that. Example: "a>=3&b=2" becomes "a>==3&&b==2", then "a>=3&&b==2".
		return expr.replace("=", "==")
				.replace("&", "&&")
				.replace("|", "||")
				.replace(">==", ">=")
				.replace("<==", "<=")
				;
	}

	/**
	 * This is the inverse mapping used by toLornetorStr. ">=" and "<=" contain no "==" and pass
	 * through unchanged, e.g. "a>=3&&b==2" becomes "a>=3&b=2".
	 */
	private static String jsOperatorsToLornetor(String expr) {
		return expr.replace("==", "=")
				.replace("&&", "&")
				.replace("||", "|");
	}


	private static final String getNoThrow(JSONObject jsonObject, String key, String default_) {
		try {
			// A missing key throws JSONException, which yields default_. Non-string values are
			// converted with toString, e.g. the number 3 becomes "3".
			Object obj = jsonObject.get(key);
			if (obj != null) {
				if (obj instanceof String) {
					return (String) obj;
				} else {
					return obj.toString();	
				}
			}
		} catch (JSONException e) {
		}
		return default_;
	}

	static final String getNoThrowEmptyReturnsDefault(JSONObject jsonObject, String key, String default_) {
		String ret = getNoThrow(jsonObject, key, default_);
		// Treats an explicitly empty string like a missing key.
		if (ret.length() == 0) {
			return default_;
		}
		return ret;
	}

	static final String getNoThrow(GpsData gpsData, String key, String default_) {
		if (gpsData == null) {
			return default_;
		}
		// POI values are stored under "@"-prefixed names, so "key" becomes "@key", and an already
		// prefixed name is not prefixed twice.
		if (key.startsWith("@") == false) {
			key = "@" + key;			
		}
		return gpsData.getPoiValue(key, default_);
	}

	static final String getNoThrowEmptyReturnsDefault(GpsData gpsData, String key, String default_) {
		String ret = getNoThrow(gpsData, key, default_);
		if (ret.length() == 0) {
			return default_;
		}
		return ret;
	}
	
	//=========================================================================================
	
	public String toLornetorStr() {
		// Produces the "KEY value \ expression # comment" line that parseLornetorLine reads, with
		// operators turned back into the single-character form.
		StringBuilder ret = new StringBuilder();
		if (hasKey()) {
			// Without a key the line starts with the space before the value.
			ret.append(key.getLornetorKey());
		}

		// Todo validate: double values need divide by 10 (e.g. LINE_WIDTH)
		ret.append(" ").append(getValue());
		
		// Operators are converted back to the single-character form; getValue still returns the
		// multiplied width, not the Lornetor one.
		ret.append(" \\ ").append(jsOperatorsToLornetor(getExpression()));
		if (hasComment()) {
			ret.append(" # ").append(getComment());
		}
		return ret.toString();
	}
	
	public LayerAttributeEnum getKey() {
		return key;
	}
	public String getKeyStr() {
		if (hasKey() == false) {
			return "";
		}
		return key.name();
	}

	public boolean hasKey() {
		return (key != null);
	}
	
	public void setKey(LayerAttributeEnum key) {
		if (key == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Missing LayerAttributeEnum");
		}
		this.key = key;
	}
	

	public void setKey(String keyStr) {
		// Unlike setKey(String, LayerAttributeEnum), an unknown name throws
		// IllegalArgumentException from Enum.valueOf.
		setKey(LayerAttributeEnum.valueOf(keyStr));
	}

	
	public void setKey(String keyStr, LayerAttributeEnum default_) {
		this.key = LayerAttributeEnum.valueOf(keyStr, default_);
	}
	

	
	public String getValue() {
		// size attributes: cut off everything from the first non digit on
		if ((LayerAttributeEnum.FONT_SIZE == key) || (LayerAttributeEnum.ICON_WIDTH == key) || (LayerAttributeEnum.TRIANGLE_SIZE == key) ||
				(LayerAttributeEnum.LINE_WIDTH == key) || (LayerAttributeEnum.CIRCLE_D_M == key) || (LayerAttributeEnum.CIRCLE_D == key)) {
			if ((value == null) || (value.length() == 0)) {
				// default size
				value = "12";
			} else {
				boolean cutMode = false;
				for (int i=0; i<value.length(); i++) {
					if (Character.isDigit(value.charAt(i)) == false) {
						cutMode = true;
						break;
					}
				}
				// Keeps only the leading digits: "14pt" gives "14", "12.5" gives "12". If the
				// first character is not a digit (e.g. " 14"), nothing is kept and the trimmed
				// full value is returned.
				if (cutMode) {
					String clearedFontSize = "";
					for (int i=0; i<value.length(); i++) {
						if (Character.isDigit(value.charAt(i))) {
							clearedFontSize += value.charAt(i);
						} else {
							break;
						}
					}
					if (clearedFontSize.length() != 0) {
						return clearedFontSize;
					}
				}
			}
		}
		if (value == null) {
			return "";
		}
		return value.trim();		
	}
	
	public String getValue(PoiReplaceVariable2 poiReplaceVar, boolean replaceForJavascript) {
		String valueRet = getValue();
		if ((poiReplaceVar == null) || (this.isEvalPoiReplace() == false)) {
			return valueRet;
		}
		boolean currentReplaceForJavascript = poiReplaceVar.isConvertToJavascript();
		// The replacer's JavaScript-conversion flag is switched just for this call and restored
		// afterwards, so the caller's setting stays the same.
		poiReplaceVar.setConvertToJavascript(replaceForJavascript);
		String ret = poiReplaceVar.replace(valueRet);
		poiReplaceVar.setConvertToJavascript(currentReplaceForJavascript);
		return ret.trim();
	}
	
	public String getValue(StyleInterpreter p_styleInterpreter, PoiReplaceVariable2 poiReplaceVar	, String valueDefaultIfEmpty)
	{
		if (hasValue() == false) {
			return valueDefaultIfEmpty;
		}
		String valueTmp = getValue(); 
		// values of at most two characters (e.g. "[]") are returned as they are
		if (valueTmp.length() <= 2) {
			return valueTmp;
		}
		
		
		// isEvalPoiReplace and isEvalJs both return false for values of at most two characters,
		// consistent with the early return above.
		boolean evalPoiReplace = this.isEvalPoiReplace();
		boolean evalJs = this.isEvalJs();
		
		// but if CONDITIONS_AND_VALUES -> eval js as well
		if ((evalPoiReplace == false) && (valueEvalType.isEvalJs())) {
			evalJs = true;
		}
		
		
		String strNet = null;
		if (evalPoiReplace == false) {
			strNet = valueTmp;
		} else {
			strNet = this.getValue(poiReplaceVar, evalJs);
		}
		// Without an interpreter, with JS disabled, or when replacement left nothing, the possibly
		// replaced text is the result.
		if ((p_styleInterpreter == null) || (evalJs == false) || (strNet.length() == 0)) {
			return strNet;
		}

		
		
		try
		{
			// Numeric strings such as "12" or "1.5" bypass the interpreter.
			Double.parseDouble(strNet);
			// its just a number
			return strNet;
		}
		catch(NumberFormatException nfe)
		{
			// check JS expression
			try {
				strNet = p_styleInterpreter.evaluate(strNet, null, poiReplaceVar, false, true);
				// A null result is recorded as an error and null is returned to the caller.
				if (strNet == null) {
					addErrorItem(new GisStyleErrorItem(this, "Evaluation failed", GisStyleErrorItem.ErrorSourceEnum.VALUE, null));
					return strNet; 
				}
				return strNet.trim();
			} catch (Throwable e) {
				addErrorItem(new GisStyleErrorItem(this, "Can't parse " + getValue() + ", error: " + e.getLocalizedMessage(), GisStyleErrorItem.ErrorSourceEnum.VALUE, null));
				log.warn(getKeyStr() + ": Can't parse " + getValue() + ": " + e.getLocalizedMessage());
				// On an exception the error is recorded and logged, and the value is returned
				// either unevaluated or replaced without JavaScript conversion.
				if (evalPoiReplace == false) {
					return strNet;
				}
				return getValue(poiReplaceVar, false);
			}
		}
	}


	public void addErrorItem(GisStyleErrorItem p_item) {
		// Errors are dropped silently while the rule has no owning GisStyle.
		if ((p_item == null) || (gisStyle == null)) {
			return;
		}
		gisStyle.addErrorItem(p_item);
	}


	/**
	 * e.g. for {desc:'',title:'OKT1',...}
	 * 
	 * @param p_styleInterpreter
	 * @param poiReplaceVar
	 * @param valueDefaultIfEmpty
	 * @return
	 */
	public MapFennetro getValueMapFennetro(StyleInterpreter p_styleInterpreter, PoiReplaceVariable2 poiReplaceVar	, String valueDefaultIfEmpty) {
		if (hasValue() == false) {
			// e.g. Map to json: {"value":"pin"}
			MapFennetro mapFennetro_ = new MapFennetro();
			mapFennetro_.put("value", valueDefaultIfEmpty);
			return mapFennetro_;
		}
		// For a non-empty value the result is the map from getValueMap wrapped by
		// MapFennetro.fromMap.
		return MapFennetro.fromMap(getValueMap(p_styleInterpreter, poiReplaceVar, valueDefaultIfEmpty));
	}

	
	public Map<String,Object> getValueMap(StyleInterpreter p_styleInterpreter, PoiReplaceVariable2 poiReplaceVar	, String valueDefaultIfEmpty) {
		if (hasValue() == false) {
			Map<String,Object> mapEmpty = new HashMap<String,Object>();
			mapEmpty.put("value", valueDefaultIfEmpty);
			return mapEmpty;
		}
		
		Map<String,Object> retMap = null;
		
		// Only the presence of an interpreter decides JS evaluation here, not valueEvalType;
		// replacement itself is still gated by isEvalPoiReplace.
		boolean evalJs = (p_styleInterpreter != null);
		
		String valueNet = this.getValue(poiReplaceVar, evalJs);

		if (evalJs) {
			retMap = p_styleInterpreter.getJs().evalOnPersistentContextWithReturnNativeMap(valueNet, true, true);
		} else {
			retMap = new HashMap<String,Object>();
			// Without an interpreter, plain text is wrapped as {"value": text}, while a JSON
			// object such as {title:'OKT1'} is copied key by key.
			if (! FennetroConstants.isJson(valueNet)) {
				retMap.put("value", valueNet);
				return retMap;
			}
			
			
			
			JSONObject jsonObj = new JSONObject(valueNet);
			for (String key : jsonObj.keySet()) {
				retMap.put(key, jsonObj.get(key));
			}
		}
		
		return retMap;
	}

	public boolean hasValue() {
		// For size attributes this is always true, since getValue substitutes "12" for an empty
		// value.
		return (getValue().length() > 0);
	}

	
	public void setValue(String value) {
		this.value = value;
	}
	
	
	
	public boolean isVisible(String p_deviceName) {
		// A rule is shown only when it is active and its device filter accepts the given device.
		return isActive() && isDeviceSupported(p_deviceName);
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getComment() {
		if (comment == null) {
			return "";
		}
		return comment.trim();
	}
	public boolean hasComment() {
		return (getComment().length() > 0);
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public GisStyle getGisStyle() {
		return gisStyle;
	}

	public void setGisStyle(GisStyle gisStyle) {
		this.gisStyle = gisStyle;
	}

	public String getLornetorKey() {
		return (lornetorKey == null) ? "" : lornetorKey;
	}
	
	public boolean hasLornetorKey() {
		return ((lornetorKey != null) && (lornetorKey.length() > 0));
	}
	
	public boolean isLornetorKey(String p_checkLornetorKey) {
		
		if ((p_checkLornetorKey == null) || (p_checkLornetorKey.length() == 0)) {
			return false;
		}
		
		return getLornetorKey().equals(p_checkLornetorKey);
	}
	
	
	/**
	 * @param p_deviceName device name; null or empty means supported
	 * @return true if no device filter is set or the filter contains the device name
	 */
	public boolean isDeviceSupported(String p_deviceName) {
		
		// With no device name given, every rule counts as supported whatever its filter.
		if ((p_deviceName == null) || (p_deviceName.length() == 0)) {
			return true;
		}
		
		String deviceNameTrim = p_deviceName.trim();
		
		if (hasDeviceFilter() == false) {
			return true;
		}
		// Plain substring containment: the filter "devA devB" accepts "devB" and also "dev".
		return getDeviceFilter().contains(deviceNameTrim);
	}
	
	
	public String getDeviceFilter() {
		if (deviceFilter == null) {
			return "";
		}
		return deviceFilter.trim();
	}
	
	
	public boolean hasDeviceFilter() {
		// A filter of only spaces counts as set here, while getDeviceFilter returns it trimmed to
		// empty.
		return ((deviceFilter != null) && (deviceFilter.length() > 0));
	}
	
	/**
	 * @return true: can be used on all devices
	 */
	public boolean isDeviceFilterAll() {
		return (getDeviceFilter().equals(""));
	}

	
	public void setDeviceFilter(String deviceFilter) {
		this.deviceFilter = deviceFilter;
	}

	
	
	public void setValueEvalType(String p_valueEvalTypeStr) {
		// An empty or unknown name falls back to the default type.
		this.valueEvalType = ValueEvalType.valueOf(p_valueEvalTypeStr, ValueEvalType.getDefault());
	}
	
	public void setValueEvalType(ValueEvalType valueEvalType) {
		this.valueEvalType = valueEvalType;
	}
	

	/**
	 * @return never null
	 */
	public ValueEvalType getValueEvalType() {
		return (valueEvalType == null) ? ValueEvalType.getDefault() : valueEvalType;
	}
	
	public String getValueEvalTypeStr() {
		return getValueEvalType().name();
	}
	
	public boolean hasValueEvalType() {
		return (this.valueEvalType != null);
	}
	
	public boolean isEvalPoiReplace() {
		// Values of at most two characters are never evaluated.
		if (getValue().length() <= 2) {
			return false;
		}
		// Replacement also needs a "${" placeholder in the value.
		return (getValueEvalType().isEvalReplace() && (getValue().contains("${")));
	}
	
	public boolean isEvalJs() {
		if (getValue().length() <= 2) {
			return false;
		}
		return getValueEvalType().isEvalJs();
	}
		
	public String getPrimaryKey() {
		// Example: expression "true", key LINE_COLOR and value "red" give "true|LINE_COLOR|red".
		return getExpression() + "|" + getKey().toString() + "|" + getValue();   
	}
	
	/**
	 * compare all except Lornetor key
	 * @param p_compare
	 */
	public boolean isSame(GisStyleRule p_compare) {
		// Compares only the trimmed expression, the key and the normalized value; active, comment,
		// device filter, evaluation type, sequence number and guid are ignored.
		if (getExpression().equals(p_compare.getExpression()) == false) {
			return false;
		}
		if (this.getKey() != p_compare.getKey()) {
			return false;
		}
		return this.getValue().equals(p_compare.getValue());
	}
	
	public boolean isSame(LayerAttributeEnum p_key, String p_expression, String p_value) {
		
		if (isAttribute(p_key) == false) {
			return false;
		}
		// p_expression is compared against the trimmed expression as given; a null expression or
		// value argument never matches.
		if (getExpression().equals(p_expression) == false) {
			return false;
		}
		return (getValue().equals(p_value));
	}

	
	public String toHumanReadable() {
		return getKeyStr() + " " + getExpression() + " -> " + getValue();
	}
	
	public String toString() {
		// Gives the JSON form indented by two spaces, as built by toJsonOrgObject.
		return toJsonStr(2);
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	
}
