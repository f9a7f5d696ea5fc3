/*
 * Styles map overlays (points, polylines, polygons) from one GisStyle: each rule whose expression
 * evaluates true sets a colour, width, icon, label, dash pattern, circle or font setting on the
 * overlay. Rule errors go to the style's error collector. Static state shared by all instances
 * holds the style registry, the parsed contents of each subscription topic and the listeners told
 * when styles change. refresh rebuilds the registry from database POI instances. reInitialize also
 * subscribes to style and rule topics, whose contents are parsed and merged back into the
 * registry. All registry reads and writes synchronize on gisStyleManager.
 */
package net.fennetro.android.geometry.styling;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.FennetroResolverAndroid;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.js.JavascriptInterpreterAndroid;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay.ScaleUnit;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.JsWrapper;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gisstyle.GisStyle;
import net.fennetro.gisstyle.GisStyleErrorCollector;
import net.fennetro.gisstyle.GisStyleErrorCollectorReceiver;
import net.fennetro.gisstyle.GisStyleErrorItem;
import net.fennetro.gisstyle.GisStyleErrorItem.ErrorSourceEnum;
import net.fennetro.gisstyle.GisStyleManager;
import net.fennetro.gisstyle.GisStyleRule;
import net.fennetro.gisstyle.LayerAttributeEnum;
import net.fennetro.gisstyle.StyleInterpreter;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.schema.SchemeSubscribeManager;
import net.fennetro.schema.TopicIdPoiAttribConfigList;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.collection.WeakArrayList;

import org.json.JSONArray;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the rules of one GisStyle into overlay settings; the static methods manage the shared
 * registry these instances are built from.
 */
public class AgdVectorStyleDefinition extends AbstractVectorStyleDefinition {

	public interface I_StylesUpdatedListener {
		void onStylesUpdated();
	}
	private static final Logger log = LoggerFactory.getLogger("AgdVectorStyleDefinition");

	/**
	 * Used only by reInitialize to register the style and rule topic subscriptions.
	 */
	private static SchemeSubscribeManager schemeSubscribeManager = new SchemeSubscribeManager(BlobCacheManagerAndroid.instance());
	/**
	 * Shared style registry; it is also the lock object guarding itself and currentAgdContents.
	 */
	private static GisStyleManager gisStyleManager = new GisStyleManager();
	
	/**
	 * Als Hilfestellung für das Bauen eines AGD Vektorgeometriestyle Objektes
	 */
	private GisStyle gisStyle;
	/**
	 * Used for rule values, while expressionInterpreter evaluates rule conditions; both are built
	 * over the same style and both get the PoiConfig library script.
	 */
	private StyleInterpreter valueInterpreter;
	private StyleInterpreter expressionInterpreter;

	/**
	 * Set only while buildOverlay runs, so every geometry callback during one build shares one
	 * replacer and its expression cache; null otherwise.
	 */
	private PoiReplaceVariable2 poiReplaceVariable2Cached;
	
	/**
	 * Passed to each new PoiReplaceVariable2, so replacing it affects only replacers created
	 * afterwards.
	 */
	private I_FennetroResolver resolver;

	/**
	 * Result of parsing one topic's content: styles by guid, plus rules whose parent style guid
	 * was not in the same content, grouped by that guid.
	 */
	private static class AgdContentsEntry {
		public String contentStr;
		public Map<String, GisStyle> gisStyles = new HashMap<>();
		public Map<String, List<GisStyleRule>> leftOverRules = new HashMap<>();
	}
	/**
	 * Keyed by the full subscription URL built in reInitialize, one entry per topic.
	 */
	private static Map<String, AgdContentsEntry> currentAgdContents = new HashMap<>();
	private static WeakArrayList<I_StylesUpdatedListener> listeners = new WeakArrayList<>();
	
	/**
	 * A library script that fails to evaluate is logged and reported, and the instance is still
	 * built without it.
	 */
	public AgdVectorStyleDefinition(GisStyle gisStyle, PoiConfig config) {
		this.gisStyle = gisStyle;
		this.expressionInterpreter = new StyleInterpreter( this.gisStyle, "ui.android", new JavascriptInterpreterAndroid(null) );
		this.valueInterpreter = new StyleInterpreter( this.gisStyle, "ui.android", new JavascriptInterpreterAndroid(null) );
		if ( config != null ) {
			String startJs = config.getLibraryJavaScript();
			if ( startJs != null && startJs.length() > 0 ) {
				startJs = JsWrapper.javascriptWorkaround( startJs );
				try {
					// The script is evaluated into both interpreters' persistent contexts so
					// functions it defines can be called from conditions and from values alike.
					expressionInterpreter.getParentJs().evalOnPersistentContext(startJs, true, null, config.getPoiUniqueId() );
					valueInterpreter.getParentJs().evalOnPersistentContext(startJs, true, null, config.getPoiUniqueId() );
				} catch ( Throwable e ) {
					log.warn("Can't add PoiConfig JS Library to GisStyle " + e.toString());
					CrashReportSenderFennetro.instanceAndroid().onExceptionJavascript( this, "jsWorkaround", e );
				}
			}
		}
		resolver = new FennetroResolverAndroid( null );
	}
	
	@Override
	public boolean hasZoomStyle(){
		// Returns true as soon as one rule reports a zoom style; a style with no rules gives
		// false.
		GisStyleRule[] rules = this.gisStyle.getRuleArr();
		for ( GisStyleRule gisStyleRule : rules ) {
			if(gisStyleRule.hasZoomStyle()){
				return true;
			}
		}
		return false;
	}
	
	public void setFennetroResolver( I_FennetroResolver resolver ) {
		this.resolver = resolver;
	}

	@Override
	protected void onPoint( FennetroPointOverlay out, GpsData gpsData ) {
		applyStyle(out, gpsData);
	}
	
	@Override
	protected void onLinestring( FennetroPolylineOverlay polyOut, GpsData gpsData ) {
		applyStyle(polyOut, gpsData);
	}


	@Override
	protected void onPolygon( FennetroPolygonOverlay polygonOut, GpsData gpsData ) {
		applyStyle(polygonOut, gpsData);
	}

	
	/**
	 * Blend factor set by a BLEND_FACTOR rule during one applyStyle pass; 1 means no change.
	 */
	private float currBfac;
	
	private void initStateVars() {
		currBfac = 1;
	}
	
	/**
	 * Scales only the alpha channel of the fill colour for polygons, or the line colour otherwise.
	 * Example: alpha 200 with factor 0.5 gives 100, and RGB stays as it is.
	 */
	private void applyStateVars( StylableAbstractGeometry stylable ) {
		if ( currBfac != 1 ) {
			boolean polygon = stylable instanceof FennetroPolygonOverlay;
			int col = polygon ? stylable.getFillColor() : stylable.getColor();
			col = Color.argb( (int)(Color.alpha(col) * currBfac), Color.red( col ), Color.green( col ), Color.blue( col ) );
			if ( polygon )
				stylable.setFillColor( col );
			else
				stylable.setColor( col );
		}
	}

	/**
	 * applies the style to the given overlay 
	 * and collects errors into the gisstyle
	 * 
	 * NOTE: the given geometry can be modified to a certain extend - 
	 * the caller should remember the original settings if they might be needed after the call of this method.
	 */
	private void applyStyle( StylableAbstractGeometry geometry, GpsData gpsData ) {
		// Outside buildOverlay a fresh replacer is made for this one call, with the expression
		// cache turned on.
		PoiReplaceVariable2 pr = poiReplaceVariable2Cached != null ? poiReplaceVariable2Cached : new PoiReplaceVariable2(resolver, gpsData, new PoiReplaceOptions());
		if(poiReplaceVariable2Cached == null){
			pr.setEnableExpressionCache( true );
		}

		if(this.gisStyle == null || !this.gisStyle.isVisible("ui.android")){
			return ;
		}

		// Resets the blend factor so a value from a previous geometry does not carry over.
		initStateVars();
		
		Boolean bool = false;
		
		GisStyleRule[] rules = this.gisStyle.getRuleArr(); 
		// Rules run from last to first, so when several matching rules set the same attribute, the
		// one earlier in the array is applied last and wins.
		for(int i=rules.length-1; i>=0; i--){
			GisStyleRule rule = rules[i];
			
			if( rule.isVisible("ui.android")){
				// Reset before each evaluation so that a thrown exception leaves the rule
				// unapplied.
				bool = false;
				try {
					bool = this.expressionInterpreter.evaluateBool(rule.getExpression(), null, pr);
					// A null result means the condition did not yield a boolean; it is recorded
					// and treated as false.
					if(bool == null){				
						this.gisStyle.addErrorItem(new GisStyleErrorItem(rule, "Bad boolean format", ErrorSourceEnum.EXPRESSION, null));
						bool = false;
					}
				} catch (Throwable e) {
					if(this.gisStyle.getErrorCollector() != null){
						this.gisStyle.getErrorCollector().addItem(new GisStyleErrorItem(rule, e.getLocalizedMessage(), ErrorSourceEnum.EXPRESSION, null));
					}
				}
				if(bool) {
					applyRule( geometry, rule, pr );
				}
			}
		}
		
		// Runs after all rules, so the blend factor applies to whatever colour the rules left.
		applyStateVars( geometry );
		
		if(this.gisStyle.getErrorCollector() != null){
			// Called once per geometry, after all rule errors have been collected.
			this.gisStyle.getErrorCollector().onFinish();
		}
		
	}
	
	/**
	 * An empty string gives 0, a fully transparent colour; a malformed one makes Color.parseColor
	 * throw, which applyRule records as a value error.
	 */
	private int parseColor(String col) {
		if(col.length() == 0){
			return 0;
		}	
		
		// convert #RRGGBB to #AARRGGBB for Color.parseColor
		col = FennetroConstants.toAARRGGBB(col);
		return Color.parseColor(col);
	}
	
	/**
	 * Named styles map to fixed on/off lengths; any other text is read as a JSON number list, with
	 * brackets added if missing, e.g. "5,5" becomes [5,5]. Each length is truncated to int and
	 * then converted from dp to pixels. Empty, null or unparsable input gives the solid pattern
	 * {1, 0} without scaling.
	 */
	public static float[] parseDashing( String dashStr ) {
		float[] dashing = null;
		if ( dashStr == null || dashStr.length() == 0 ) {
			return new float[] { 1, 0 };
		}
		switch ( dashStr ) {
		case "solid": dashing = new float[] { 1, 0 }; break;
		case "dot": dashing = new float[] { 1, 10 }; break;
		case "dash": dashing = new float[] { 20, 20 }; break;
		case "longdash": dashing = new float[] { 40, 40 }; break;
		case "dashdot": dashing = new float[] { 20, 10, 1, 10 }; break;
		case "longdashdot": dashing = new float[] { 40, 20, 2, 20 }; break;
		}
		if ( dashing == null ) {
			try {
				dashStr = dashStr.trim();
				if ( !dashStr.startsWith( "[" ) )
					dashStr = "[" + dashStr + "]";

				JSONArray arr = new JSONArray( dashStr );
				dashing = new float[arr.length()];
				for ( int i = 0; i < arr.length(); i++ ) {
					dashing[i] = (float)arr.getDouble( i );
				}
			} catch ( Throwable e ) { e.printStackTrace(); return new float[] { 1, 0 }; }
		}
		for ( int i = 0; i < dashing.length; i++ )
			dashing[i] = ScreenDpi.dpToPixel( (int)dashing[i] );
		return dashing;
	}

	
	/**
	 * One attribute is set per rule. A key whose geometry type check fails, e.g. ICON_URL on a
	 * polygon, falls through to the last branch and is recorded as not implemented. Any exception
	 * in a branch, such as an unparsable number, is recorded as a value error.
	 */
	private void applyRule(StylableAbstractGeometry geometry, GisStyleRule rule, PoiReplaceVariable2 pr) {
	
		try {
			if(!rule.isVisible("ui.android") || !rule.isDeviceSupported("ui.android") || !geometry.isEnabled()) {
				return;
			}
			
			if(rule.getKey() == LayerAttributeEnum.HIDDEN) {
				// The geometry stays enabled only when the evaluated value is exactly "false"; any
				// other value disables it.
				boolean isHidden = "false".equals( rule.getValue(valueInterpreter, pr, rule.getValue()) );
				geometry.setEnabled( isHidden );	
				
			} else if(rule.getKey() == LayerAttributeEnum.LINE_COLOR){			
				geometry.setColor ( parseColor( rule.getValue(valueInterpreter, pr, rule.getValue()) ) );
				
			} else if(rule.getKey() == LayerAttributeEnum.FILL_COLOR) {	
				geometry.setFillColor(  parseColor( rule.getValue(valueInterpreter, pr, rule.getValue()) ) );
				
			} else if(rule.getKey() == LayerAttributeEnum.ICON_URL && geometry instanceof FennetroPointOverlay) { 
				((FennetroPointOverlay) geometry).setIconFromUrl( rule.getValue(null, pr, rule.getValue()) );
				
			} else if(rule.getKey() == LayerAttributeEnum.ICON_WIDTH && geometry instanceof FennetroPointOverlay){
				((FennetroPointOverlay) geometry).setBaseWidthPixels( ScreenDpi.mmToDp( FennetroConstants.toFloat(rule.getValue(), 2) ) );
									
			} else if(rule.getKey() == LayerAttributeEnum.LABEL) {			
				geometry.setLabelText( rule.getValue(valueInterpreter, pr, rule.getValue()) );
				
			} else if(rule.getKey() == LayerAttributeEnum.LINE_WIDTH) {						
				// Float.valueOf throws on text that is not a number, which lands in the catch
				// below.
				geometry.setLineWidth( ScreenDpi.mmToPixel(Float.valueOf(rule.getValue(valueInterpreter, pr, rule.getValue()))) );
				
			} else if ( rule.getKey() == LayerAttributeEnum.LINE_CAPTION && geometry instanceof FennetroPolylineOverlay ) { 
				// line caps are accepted but not applied
				
			} else if ( rule.getKey() == LayerAttributeEnum.LINE_DASH && geometry instanceof FennetroPolylineOverlay ) {
				// The raw value is used here, so dash patterns are never evaluated as expressions.
				float[] dashing = parseDashing( rule.getValue() );
				((FennetroPolylineOverlay) geometry).setDashArray( dashing );

			} else if ( rule.getKey() == LayerAttributeEnum.CIRCLE_D && geometry instanceof FennetroPointOverlay ) {
				// The evaluated diameter is in millimetres; null or blank gives 0. The icon is
				// then sized in dp.
				String rad = rule.getValue(valueInterpreter, pr, rule.getValue());
				float rade = 0.0f;
				if(rad != null && rad.trim().length() != 0) {
					rade = Float.valueOf( rad );
				}
				
				((FennetroPointOverlay) geometry).setCircleIcon( ScreenDpi.mmToDp(rade) );
				((FennetroPointOverlay) geometry).setScaleUnit( ScaleUnit.DIP );
				
			} else if ( rule.getKey() == LayerAttributeEnum.CIRCLE_D_M && geometry instanceof FennetroPointOverlay ){
				// A unit circle icon is scaled by the value taken as metres and anchored at its
				// centre, so it keeps its size on the ground as the map zooms.
				String rad = rule.getValue(valueInterpreter, pr, rule.getValue());
				float rade = 0.0f;
				if(rad != null && rad.trim().length() != 0) {
					rade = Float.valueOf( rad );
				}
				
				((FennetroPointOverlay) geometry).setCircleIcon(1);
				((FennetroPointOverlay) geometry).setIconScale( rade );
				((FennetroPointOverlay) geometry).setScaleUnit( ScaleUnit.METER );
				((FennetroPointOverlay) geometry).setAnchor(0.5f, 0.5f);
				
			} else if ( rule.getKey() == LayerAttributeEnum.BLEND_FACTOR ) {
				// Only stored here; applyStateVars applies it to the colour once all rules have
				// run.
				currBfac = FennetroConstants.toFloat(rule.getValue(), 2);
				return;
				
			} else if ( rule.getKey() == LayerAttributeEnum.FONT_COLOR) {
				geometry.getTextOverlay().setFontColor( Color.parseColor(FennetroConstants.toAARRGGBB(rule.getValue())) );								

			} else if ( rule.getKey() == LayerAttributeEnum.FONT_BG_COLOR) {
				geometry.getTextOverlay().setBgColor( Color.parseColor(FennetroConstants.toAARRGGBB(rule.getValue())) );												
				
			} else if(rule.getKey() == LayerAttributeEnum.FONT_SIZE) {					
				geometry.getTextOverlay().setFontSize( FennetroConstants.toInteger(rule.getValue()) );						
				
			} else {
				// Records the key in the message so unsupported keys show up in the error
				// collector.
				gisStyle.addErrorItem(new GisStyleErrorItem(rule, "Style " + rule.getKey()+ " is not implemented", ErrorSourceEnum.KEY, null));
			}										
		} catch (Throwable e) {
			if(gisStyle.getErrorCollector() != null){
				gisStyle.getErrorCollector().addItem(new GisStyleErrorItem(rule, e.getLocalizedMessage(), ErrorSourceEnum.VALUE, null));
			}
		}
	}

	public StyleInterpreter getValueInterpreter() {
		return valueInterpreter;
	}
	
	public StyleInterpreter getExpressionInterpreter() {
		return expressionInterpreter;
	}
	
	@Override
	public StylableAbstractGeometry buildOverlay( ValueHolderContainer provider, Projection projection, KmlPlacemark placemark, boolean processExternalRefs ) {
		GpsData gpsData = provider.getEnmeaState(false).getGpsDataForReading();
		// Every callback made during super.buildOverlay reuses this replacer, which is built from
		// the provider's current data, so repeated expressions are evaluated once per build.
		poiReplaceVariable2Cached = new PoiReplaceVariable2(resolver, gpsData, new PoiReplaceOptions());
		poiReplaceVariable2Cached.setEnableExpressionCache( true );

		StylableAbstractGeometry geom = super.buildOverlay( provider, projection, placemark, processExternalRefs );
		poiReplaceVariable2Cached = null;			
		return geom;
	}

	@Override
	public String getName(){
		return gisStyle.getStyleName();
	}
	
	public static void refresh() {
		// Styles and rules are read before taking the lock, so the database reads do not block
		// other users of the registry.
		List<EnmeaState> states = DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiInstances("global/gisStyle", false);
		List<EnmeaState> states_rules =DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiInstances("global/gisStyleRule", false);
		synchronized ( gisStyleManager ) {
			// The registry is cleared and refilled, then refreshAgdStyles adds the subscription
			// styles back, all under one lock so readers never see a half-built registry.
			gisStyleManager.clear();
			GpsDatas gisStyles 	= new GpsDatas();
			GpsDatas gisRules = new GpsDatas();			
			for (EnmeaState enmeaState : states) {
				gisStyles.add(enmeaState.getGpsDataForReading());
			}	
			for (EnmeaState enmeaState : states_rules) {
				gisRules.add(enmeaState.getGpsDataForReading());
			}				
			gisStyleManager.add(gisStyles, gisRules);
			refreshAgdStyles();
		}
		// Listeners are notified after the lock is released.
		notifyStylesUpdated();
	}
	
	/**
	 * Styles from all topics are merged first, so leftover rules from one topic can attach to a
	 * style that came from another. replaceRules swaps in those rules, and only styles that end up
	 * with at least one rule are registered.
	 */
	public static void refreshAgdStyles() {
		synchronized ( gisStyleManager ) {
			Map<String, GisStyle> allAgdStyles = new HashMap<>();
			for ( AgdContentsEntry entry : currentAgdContents.values() ) {
				allAgdStyles.putAll( entry.gisStyles );
			}
			for ( AgdContentsEntry entry : currentAgdContents.values() ) {
				for ( Map.Entry<String, List<GisStyleRule>> ruleEntry : entry.leftOverRules.entrySet() ) {
					GisStyle gisStyle = allAgdStyles.get( ruleEntry.getKey() );
					if ( gisStyle != null ) {
						gisStyle.replaceRules( ruleEntry.getValue() );
					}
				}
			}
			for ( GisStyle gisStyle : allAgdStyles.values() ) {
				if ( gisStyle.countRules() > 0 )
					gisStyleManager.add( gisStyle );
			}
		}
	}

	/**
	 * Each supported style gets its own error collector, cleared if it already had one, and a new
	 * definition built with the PoiConfig library script.
	 */
	public static List<AbstractVectorStyleDefinition> getAvailableStyleDefinitions(PoiConfig poiDef) {
		synchronized ( gisStyleManager ) {
			List<GisStyle> gisStyleLst = gisStyleManager.getGisStyles(poiDef);
			List<AbstractVectorStyleDefinition> resLst = new ArrayList<AbstractVectorStyleDefinition>();
			for (GisStyle gisStyle : gisStyleLst) {
				if(gisStyle.isDeviceSupported("ui.android")){
					injectGisStyleWithErrorCollector(gisStyle, null);
	
					resLst.add(new AgdVectorStyleDefinition(gisStyle, poiDef));
				}
			}
	
			checkGisStyleErrorCollectorReceiverStyle(gisStyleLst);
			
			return resLst;
		}
	}

	public static GisStyle[] getGisStyleArr() {
		synchronized ( gisStyleManager ) {
			return gisStyleManager.getGisStyleArr();
		}
	}

	public static GisStyle getGisStyle(String gisStyleId) {
		synchronized ( gisStyleManager ) {
			return gisStyleManager.getGisStyle( gisStyleId );
	
		}
	}
	
	/**
	 * Styles without a collector share the collector returned for the previous style. Example: if
	 * the first style has none, a new one is created and reused for later styles that have none;
	 * if a style already has one, that one is cleared and handed on to the next style that has
	 * none.
	 */
	public static List<AbstractVectorStyleDefinition> getAvailableStyleDefinitions(PoiAttribConfig attribDef) {
		synchronized ( gisStyleManager ) {
			List<GisStyle> gisStyleLst = gisStyleManager.getGisStyles(attribDef);
			List<AbstractVectorStyleDefinition> resLst = new ArrayList<AbstractVectorStyleDefinition>();
			GisStyleErrorCollector collector = null;
			for (GisStyle gisStyle : gisStyleLst) {
				if(gisStyle.isDeviceSupported("ui.android")){
					collector = injectGisStyleWithErrorCollector(gisStyle, collector);
					resLst.add(new AgdVectorStyleDefinition(gisStyle, attribDef.getPoiConfig()));
				}
			}
			
			checkGisStyleErrorCollectorReceiverStyle(gisStyleLst);
	
			return resLst;
		}
	}

	public static List<GisStyle> getAvailableStyleDefinitionsVectorTile(String stylingName) {
		synchronized ( gisStyleManager ) {
			return gisStyleManager.getGisStyleVectorTiles(stylingName);
		}
	}
	
	/**
	 * If a receiver is registered and its style name matches none of the listed styles, it is
	 * finished with a localized warning, which is also logged.
	 */
	private static void checkGisStyleErrorCollectorReceiverStyle(List<GisStyle> gisStyleLst){
		GisStyleErrorCollectorReceiver gisStyleErrorCollectorReceiver = GisStyleErrorCollector.getReceiver();
		if(gisStyleErrorCollectorReceiver == null ){
			return;
		}
		
		for (GisStyle gisStyle : gisStyleLst) {
			if(gisStyleErrorCollectorReceiver.getStyleName().equals(gisStyle.getStyleName())){
				return;
			}
		}
		
		String warn = FennetroApplication.instance().getString(R.string.poi_gis_style_warn_unknown_style, gisStyleErrorCollectorReceiver.getStyleName());
		
		GisStyleErrorCollector.getReceiver().onFinish(warn);
		
		log.warn(warn);
	}
	
	/**
	 * Returns the collector now attached to the style, so the caller can pass it on to the next
	 * style.
	 */
	private static GisStyleErrorCollector injectGisStyleWithErrorCollector(GisStyle gisStyle, GisStyleErrorCollector col){
		GisStyleErrorCollector errorCollector = gisStyle.getErrorCollector();
		if(errorCollector != null){
			errorCollector.clear();
		}
		else{
			if(col == null){
				col = new GisStyleErrorCollector(gisStyle);
			}
			gisStyle.setErrorCollector(col);
			errorCollector = col;
		}
		return errorCollector;
	}

	/**
	 * JSON content is read in two passes so that all styles exist before any rule looks up its
	 * parent.
	 */
	private static AgdContentsEntry parseAgdContents( String contentStr ) {
		AgdContentsEntry entry = new AgdContentsEntry();
		entry.contentStr = contentStr;
		if ( FennetroConstants.isJson( contentStr ) ) {
			GpsDatas gpsDatas = GpsDatas.parse( "application/fennetro.service.gpsdata-arr+json", contentStr );
			for ( GpsData gpsData : gpsDatas.getGpsDataList() ) {
				if ( gpsData.getPoiUniqueId().endsWith( "gisStyle" ) ) {
					GisStyle gisStyle = GisStyle.parseGpsData( gpsData );
					entry.gisStyles.put( gisStyle.getGuid(), gisStyle );
				}
			}
			for ( GpsData gpsData : gpsDatas.getGpsDataList() ) {
				if ( gpsData.getPoiUniqueId().endsWith( "gisStyleRule" ) ) {
					GisStyleRule gisStyleRule = GisStyleRule.parse( gpsData );
					GisStyle gisStyle = entry.gisStyles.get( gpsData.getParentGuid() );
					if ( gisStyle != null )
						gisStyle.addRule( gisStyleRule );
					else {
						// Rules kept here are attached in refreshAgdStyles once a style with that
						// guid turns up in any topic.
						entry.leftOverRules.computeIfAbsent( gpsData.getParentGuid(), key -> new ArrayList<>() ).add( gisStyleRule );
					}
				}
			}
		} else {// ^^^^ separated style strings
			// Pattern.quote makes the carets literal rather than regex anchors. Styles from this
			// format get random keys, so leftover rules can never attach to them.
			for ( String strStyle : contentStr.split( Pattern.quote( "^^^^" ) ) ) {
				GisStyle attr = GisStyle.parse( strStyle );
				if ( attr.isValid() ) {
					entry.gisStyles.put( UUID.randomUUID().toString(), attr );
				}
			}
		}
		return entry;
	}
	
	public static void reInitialize() {
		synchronized ( gisStyleManager ) {
			// Dropping cached topic contents makes the next delivery for each topic get parsed and
			// merged again.
			currentAgdContents.clear();
		}
		refresh();
		if ( FennetroApplication.instance().isFennetroClientAvailable() ) {
			log.info("Initializing Agd styler subscribtion");
			BlobInfo blobInfo = new BlobInfo();
			blobInfo.getGuidNotNull();
			// Two company topics and two global ones, each pairing a style list with a rule list.
			TopicIdPoiAttribConfigList[] poiAttribs = new TopicIdPoiAttribConfigList[] {
				new TopicIdPoiAttribConfigList( FennetroApplication.instance().getCompanyKuerzel(), "listsync_gisStyle" ),
				new TopicIdPoiAttribConfigList( FennetroApplication.instance().getCompanyKuerzel(), "listsync_gisStyleRule" ),
				new TopicIdPoiAttribConfigList( "global", "listsync_gisStyle" ),
				new TopicIdPoiAttribConfigList( "global", "listsync_gisStyleRule" ),
			};
			for ( int i = 0; i < poiAttribs.length; i++ ) {
				// The final topicId is captured by the receiver below and used as its key in
				// currentAgdContents.
				final String topicId = "zenviVex://DEFAULT/subscribe/" + poiAttribs[i].getTopicId();
				blobInfo.setUrl( topicId );
				blobInfo.setType( "gisstyle" );
				I_BlobReceiver blobReceiver = (FileDetails fileDetails) -> {
					String contentStr = fileDetails.getContentStr();
					// A request that timed out or failed brings no content: the cached styles stay.
					if ( contentStr == null )
						return;
					synchronized ( gisStyleManager ) {
						AgdContentsEntry cachedEntry = currentAgdContents.get( topicId );
						// Unchanged content is ignored, so nothing is reparsed and listeners are
						// not notified again.
						if ( cachedEntry != null && cachedEntry.contentStr != null && cachedEntry.contentStr.equals( contentStr ) ) {
							return;
						}
					}
					// Parsing runs outside the lock; the lock is only held for the cache check and
					// the update.
					AgdContentsEntry entry = parseAgdContents( contentStr );
					synchronized ( gisStyleManager ) {
						currentAgdContents.put( topicId, entry );
						refreshAgdStyles();
					}
					notifyStylesUpdated();
				};
				schemeSubscribeManager.loadBlobFromCacheOrServerRegister( blobInfo, null, blobReceiver, false );
			}
		}
	}

	/**
	 * Each listener's exception is reported separately, so the listeners after it are still
	 * notified.
	 */
	private static void notifyStylesUpdated() {
		for ( I_StylesUpdatedListener listener : listeners ) {
			try {
				listener.onStylesUpdated();
			} catch ( Throwable e ) {
				CrashReportSenderFennetro.instance().onExceptionMainThread(listener, "Style update notification failed", e);
			}
		}
	}
	
	public static void addWeakStylesUpdatedListener( I_StylesUpdatedListener listener ) {
		listeners.add( listener );
	}
	
	public static void removeStylesUpdatedListener( I_StylesUpdatedListener listener ) {
		listeners.remove( listener );
	}

	@Override
	public int getDrawingOrder() {
		return 0;
	}
}
