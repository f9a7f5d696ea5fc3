package net.fennetro.gisstyle;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.js.JavascriptInterpreter;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.GpsData;
import net.fennetro.util.MapFennetro;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the rules of a GisStyle with a JavaScript interpreter.
 */
public class StyleInterpreter {
	/**
	 * A style built without an interpreter gets its own new parent interpreter, which every
	 * evaluation without prepared GpsData then shares.
	 */
	private static Logger log = LoggerFactory.getLogger(StyleInterpreter.class.getSimpleName());

	private final GisStyle gisStyle;
	private final String deviceUiKey;
	private final JavascriptInterpreter parentInterpreter;
	private String currentGpsDataGuid;
	private JavascriptInterpreter currentInterpreter; 

	
	/**
	 * @param gisStyle
	 */
	public StyleInterpreter(GisStyle gisStyle) {
		this(gisStyle, null);
	}

	public StyleInterpreter(GisStyle gisStyle, String deviceUiKey) {
		this(gisStyle, deviceUiKey, new JavascriptInterpreter(true));
	}

	public StyleInterpreter(GisStyle gisStyle, String deviceUiKey, JavascriptInterpreter jsi) {
		this.gisStyle = gisStyle;
		this.parentInterpreter = jsi;
		this.deviceUiKey = deviceUiKey;
	}
	
	/**
	 * Style-String value by expressions is evaluated.
	 * @param attr  The attribute in style (e.g. 'fillColor')
	 * @param value Returned if no rule matches
	 * @param ctx
	 * @return the value
	 */
	public String getAttributeValue(LayerAttributeEnum attr, String value, final PoiReplaceVariable2 ctx) {
		GisStyleRule foundRule = getMatch(attr, ctx);
		if (foundRule != null) {
			return foundRule.getValue();
		}
		return value;
	}

	/**
	 * @param attr
	 * @param value this value is set as default by MapFennetroRule, if no Rule matches
	 * @param ctx
	 * @return
	 */
	public MapFennetro getAttributeValueMapFennetro(LayerAttributeEnum attr, String value, final PoiReplaceVariable2 ctx) {
		GisStyleRule foundRule = getMatch(attr, ctx);
		if (foundRule != null) {
			return foundRule.getValueMapFennetro(this, ctx, value);
		}
		MapFennetro mw = new MapFennetro();
		mw.put ("value", value);
		return mw;
	}

	public Map<String, Object> getAttributeValueMap(LayerAttributeEnum attr, String value, final PoiReplaceVariable2 ctx) {
		GisStyleRule foundRule = getMatch(attr, ctx);
		if (foundRule != null) {
			return foundRule.getValueMap(this, ctx, value);
		}

		Map<String, Object> mw = new HashMap<String, Object>();
		mw.put ("value", value);
		return mw;
	}

	public GisStyleRule getMatch(LayerAttributeEnum attr, PoiReplaceVariable2 ctx) {
		GisStyleRule foundRule = null;
		// Rules are checked in array order and the first one whose attribute and device match and
		// whose expression yields exactly "true" wins; later rules are never evaluated. If none
		// match, null is returned.
		for (GisStyleRule rule : gisStyle.getRuleArr()) {  
			if (!rule.isAttribute(attr)) {
				continue;   // next 
			}

			if (rule.isDeviceSupported(getDeviceUiKey())) {
			    String expression = rule.getExpression();
			    // Conditions are evaluated as JavaScript without ${} replacement and without a
			    // default, so a failing expression simply does not match.
			    String result = evaluate(expression, null, ctx, true, false);
			    
			    if (result != null && "true".equals(result)) { // TODO: more generic for type
			    	foundRule = rule;   // take first rule found true
					break;
			    }
			}
		}
		return foundRule;
	}

	/**
     * Prepare the ECMAScript dependent
	 * on the GpsData, prepare deviceUiKey dependent things
	 * @param parentPoiConfig
	 * @param gpsData
	 */
	public void prepareInterpreterForGpsData(PoiConfig parentPoiConfig, GpsData gpsData) {
		// A child interpreter is built only when the GpsData guid changes, so repeated evaluations
		// for the same GpsData reuse the injected variables. gpsData must not be null.
		if (currentInterpreter == null || !gpsData.getGuid().equals(currentGpsDataGuid)) {
			currentGpsDataGuid = gpsData.getGuid();
			currentInterpreter = new JavascriptInterpreter(parentInterpreter);
			currentInterpreter.injectToInterpreter(parentPoiConfig, gpsData, false);
			// do not use interpreter directly, use evaluate
		}
	}

	/**
	 * Does String replacement and evaluates
	 * @param expression Evaluate this expression
	 * @param def The default value
	 * @param ctx
	 * @param js
	 * @param replace
	 * @return The expression evaluated
	 */
	public String evaluate(final String expression, final String def, final PoiReplaceVariable2 ctx, boolean js, boolean replace) {
        // With a null ctx nothing is prepared, and the interpreter prepared for the last GpsData
        // is still used if one exists.
        if (ctx != null) {
            GpsData gpsData = ctx.getGpsData();
            I_FennetroResolver fennetroResolver = ctx.getFennetroResolver();

            PoiConfig parentPoiConfig = null;
            if (fennetroResolver != null) {
                PoiConfigManager poiConfigCache = fennetroResolver.getPoiConfigManager();
                if (poiConfigCache != null) {
                    // A non-null ctx must carry GpsData: it is dereferenced here and again in
                    // prepareInterpreterForGpsData.
                    parentPoiConfig = poiConfigCache.getPoiConfig(gpsData.getPoiUniqueId());
                }
            }
			prepareInterpreterForGpsData(parentPoiConfig, gpsData);
        }
		if (currentInterpreter != null) {
		    return currentInterpreter.evaluate(expression, def, ctx, js, replace, false); // keep alive
		}
		return parentInterpreter.evaluate(expression, def, ctx, js, replace, true); // cleanup
	}

	public Boolean evaluateBool(String expression, Boolean def, PoiReplaceVariable2 ctx) {
		// JS and replacement are both applied. Only the exact strings "true" and "false" count, so
		// "TRUE" or "1" yields null and a warning.
		String evaluated = evaluate(expression, def != null ? def.toString() : null, ctx, true, true); 
		if ("true".equals(evaluated)) {
			return true;
		}
		if ("false".equals(evaluated)) {
			return false;
		}
		log.warn("Does not return true or false but '"+ evaluated + "', please check expression: \"" + expression + "\" which evaluates to \"" + getJsCodeLast() + "\"");
		return null;
	}

	public String getJsCodeLast() {
		return currentInterpreter != null ? currentInterpreter.getJsCodeLast() : parentInterpreter.getJsCodeLast();
	}

	@Override
	public String toString() {
		return gisStyle.toString();
	}

	public GisStyle getGisStyle() {
		return gisStyle;
	}

	public String getStyleName() {
		return gisStyle.getStyleName();
	}

	public String getDeviceUiKey() {
		return deviceUiKey;
	}
	
	/**
	 * The styles global interpreter
	 * @return
	 */
	public JavascriptInterpreter getParentJs() {
		return parentInterpreter;
	}
	
	public JavascriptInterpreter getJs() {
		// Returns the per-GpsData child once one has been prepared, otherwise the parent.
		return currentInterpreter != null ? currentInterpreter : parentInterpreter;
	}
}
