package net.fennetro.js;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.genui.PoiConfig;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.ParentInfo;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.StdInfo;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the Javascript interpreter.
 */
public class JavascriptInterpreter
{
	private static final Logger log = LoggerFactory.getLogger("JavascriptInterpreter");

	/**
	* Registry of previously compiled scripts, keyed by their source code and
	* shared by all interpreters.
	*/
	protected static HashMap<String, Script> precompiledScripts = new HashMap<String, Script>();
	
	/** The last Javascript expression to be interpreted by this interpreter. */
	private String jsCodeLast;

	/** If true, special api are given to limit access to java only in safe areas. */
	protected boolean sandbox;

	/**
	 * Used to execute javascripts for the life of the interpreter.
	 */
	protected Context persistentContext = null;
	/**
	 * True from the Context.enter done by a constructor until cleanup exits it, so Context.exit
	 * runs at most once for that enter.
	 */
	protected boolean contextAlive;

	protected Scriptable persistentScope = null;
	protected JavascriptInterpreter parent;

	/**
	 * Without jsContext no context is entered and the persistent scope stays null. Only evalRhino,
	 * which enters its own context, can then be used.
	 */
	public JavascriptInterpreter(boolean jsContext) {
		this(jsContext, false);
	}
	
	public JavascriptInterpreter(boolean jsContext, boolean sandbox) {
		this.sandbox = sandbox;
		if (jsContext) {
			persistentContext = enterContext();
			contextAlive = true;
			persistentScope = initStandardObjectsPotentiallySandboxed();
		}
	}
	
	public JavascriptInterpreter(JavascriptInterpreter parent) {
		this(parent, false);
	}

	/**
	 * Always enters a context on the calling thread, so cleanup must later run on that same
	 * thread.
	 */
	public JavascriptInterpreter(JavascriptInterpreter parent, boolean sandbox) {
		this.sandbox = sandbox;
		persistentContext = enterContext();
		contextAlive = true;
		// The child scope is a fresh object whose parent scope is the parent's scope. Names
		// defined here stay on the child, and unresolved names are looked up in the parent's
		// scope. The parent's standard objects are reused, so sandbox only affects the wrap
		// factory here.
		if (parent != null && parent.persistentScope != null) {
			persistentScope = persistentContext.newObject(parent.persistentScope);
			persistentScope.setParentScope(parent.persistentScope);
			this.parent = parent;
		}
		else {
			persistentScope = initStandardObjectsPotentiallySandboxed();
		}
	}

	/**
	 * Safe initialization of the scope.
	 */
	private Scriptable initStandardObjectsPotentiallySandboxed() {
		if (sandbox) {
			// Safe standard objects leave out the Java access globals such as Packages and java.
			// Passing true seals the standard objects so scripts cannot modify them.
			return persistentContext.initSafeStandardObjects(null, true);  
		}
		else {
			return (persistentContext.initStandardObjects());
		}
	}
	
	/**
	 * Enters the JS context for the current thread and also sets wrap.
	 */
	protected Context enterContext() {
		Context context = Context.enter();
		// Runs scripts interpreted, without generating JVM bytecode. This also works where classes
		// cannot be defined at runtime, such as Android.
		context.setOptimizationLevel(-1);
		// The factory copies the sandbox flag when it is created, which is why every constructor
		// assigns sandbox before entering.
		context.setWrapFactory(new FennetroWrapFactory(sandbox, false));
		context.setLanguageVersion(Context.VERSION_ES6);
		return context;
	}

	/**
	 * Exits the JS context on the current thread once and swallows any
	 * exception raised by Context.exit().
	 */
	public void cleanup() {
		if (contextAlive) {
			try {
				// Context.exit must be called on the thread that entered. A second call would exit
				// an outer context of that thread.
				Context.exit(); //Invoke only once!!
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			contextAlive = false;
		}
	}
	
	public ScriptableObject addJavaPackage(String name, List<String> packageLookup) {
		ScriptableObject rval = new FennetroJavaPackageWrap(persistentScope, packageLookup);
		persistentScope.put(name, persistentScope, rval);
		return rval;
	}
	
	public void addPersistentObject(String jsName, Object o) {
		persistentScope.put(jsName, persistentScope, o);
	}
	
	/**
	 * Adds the bean to the persistent scope using the bean's getJsName() as name.
	 */
	public void addPersistentObject(JsBean bean) {
		persistentScope.put(bean.getJsName(), persistentScope, bean);
	}

	/**
	 * True if the expression has been pre-compiled and is cached.
	 */
	public boolean isScriptCachedPrecompiled(String jsValue) {
		synchronized (precompiledScripts) {
			return(precompiledScripts.containsKey(jsValue));
		}
	}

	/**
	 * Clear the Javascript cache.
	 */
	public void clearCachedPrecompiledScripts() {
		synchronized (precompiledScripts) {
			precompiledScripts.clear();
		}
	}
	
	public void evalOnPersistentContext(String js, boolean cacheJavascript, Scriptable poi, String jsName) {
		if (poi == null) {
			poi = persistentScope;
		}
		boolean evalSyncd = false;
		if (cacheJavascript) {
			Script script; 
			// Lookup and compile share one lock, so a source is compiled at most once until the
			// cache is cleared. Other callers wait while it compiles. A syntax error throws here
			// and nothing is cached.
			synchronized (precompiledScripts) {
				script = precompiledScripts.get(js);
				if (script == null) {
					long compileBegin = System.currentTimeMillis();
					script = compileScript(js, jsName);
					long compileMs = System.currentTimeMillis() - compileBegin;
					// Only slow compiles are logged, with the source cut to 20 characters.
					if (compileMs > 5) {
						log.info("Compiled Javascript in " + compileMs + "ms: " + 
								FennetroConstants.trimTailWithElipsis(js, 20));
					}
					precompiledScripts.put(js, script);
				}
			}
			if (script != null) {
				script.exec(persistentContext, poi);
				evalSyncd = true;
			}
		}
		if (!evalSyncd) {
			persistentContext.evaluateString(poi, js, "NetwakeVisionEmbedJavascript", 1, null);
		}
	}
	
	public String evalOnPersistentContextWithReturnValue(String js, boolean cacheJavascript) {
		if (cacheJavascript) {
			Script script; 
			synchronized (precompiledScripts) {
				script = precompiledScripts.get(js);
				if (script == null) {
					long compileBegin = System.currentTimeMillis();
					script = compileScript(js);
					long compileMs = System.currentTimeMillis() - compileBegin;
					if (compileMs > 5) {
						log.info("Compiled Javascript in " + compileMs + "ms: " + 
								FennetroConstants.trimTailWithElipsis(js, 20));
					}
					precompiledScripts.put(js, script);
				}
			}
			if (script != null) {
				return(evalOnPersistentContextWithReturnValue(script));
			}
		}
		Object rval = persistentContext.evaluateString(persistentScope, js, 
				"NetwakeVisionEmbedJavascript", 1, null);
		// A script without a value yields Undefined, which maps to null like a missing value.
		if (rval == null || rval instanceof Undefined) {
			return(null);
		}
		return(Context.toString(rval));
	}
	
	/**
	 * Never cached: the code is compiled on every call. Undefined maps to null, and other results
	 * are returned as Rhino values.
	 */
	public Object evalOnPersistentContextWithReturnObject(String js) {
		Script script = compileScript(js);
		if (script == null) {
			return(null);
		}
		Object rval = script.exec(persistentContext, persistentScope);
		if (rval instanceof Undefined) {
			return(null);
		}
		return(rval);
	}
	
	public String evalOnPersistentContextWithReturnValue(Script script) {
		Object rval = script.exec(persistentContext, persistentScope);
		if (rval == null || rval instanceof Undefined) {
			return(null);
		}
		return(Context.toString(rval));
	}

	/**
	 * @return true if the string characters seem to be native json (an object literal).
	 */
	public static boolean isJsonNativeGuessed(String jsCode) {
		// Only blanks, CR, LF and '[' are skipped, tabs are not. Examples: "{a:1}" gives true,
		// "{\"a\":1}" gives false, "[1]" gives false, and "{}" gives false because nothing follows
		// the brace.
		if (jsCode == null || jsCode.length() == 0) {
			return (false);
		}
		boolean is = false;
		for (int i = 0; i < jsCode.length(); i++) {
			char c = jsCode.charAt(i);
			if (c == '[') {
				continue;
			}
			if (c == '{') {
				is = true;
				continue;
			}
			if (c == ' ' || c == '\n' || c == '\r') {
				continue;
			}
			if (c == '"') {
				return (false);
			}
			return (is);
		}
		return (false);
	}

	/**
	 * @return true if the string characters seem to be an object literal starting with a quoted key.
	 */
	public static boolean isJsonStringGuessed(String jsCode) {
		// Counterpart of isJsonNativeGuessed. "{\"a\":1}" gives true, while "\"abc\"" and "{}"
		// give false.
		boolean is = false;
		if (jsCode == null || jsCode.length() == 0) {
			return(false);
		}
		for (int i = 0; i < jsCode.length(); i++) {
			char c = jsCode.charAt(i);
			if (c == '[') {
				continue;
			}
			if (c == '{') {
				is = true;
				continue;
			}
			if (c == ' ' || c == '\n' || c == '\r') {
				continue;
			}
			if (c == '"') {
				return(is);
			}
			return(false);
		}
		return(false);
	}
	
	/**
	 * Interprets the script and returns the top level keys as keys in a map.
	 */
	public Map<String, Object> evalOnPersistentContextWithReturnNativeMap(String jsCodeMaybe, boolean cacheJavascript, boolean wrapJsonGuessedStr) {
		if (jsCodeMaybe == null || jsCodeMaybe.length() == 0) {
			return(new HashMap<String, Object>());
		}
		if (wrapJsonGuessedStr) {
			if (isJsonNativeGuessed(jsCodeMaybe)) {
				if (jsCodeMaybe.endsWith(";")) {
					jsCodeMaybe = jsCodeMaybe.substring(0, jsCodeMaybe.length() - 1);
				}
				// Example: "{x:1}" becomes "var a={x:1}; a". Unwrapped, the braces parse as a
				// block with label x, and the result is 1. This also replaces any global a in the
				// persistent scope, and the wrapped text is the cache key.
				jsCodeMaybe = "var a=" + jsCodeMaybe + "; a"; // assign first so the literal is evaluated as an expression
			}
			else if (isJsonStringGuessed(jsCodeMaybe)) {
				jsCodeMaybe = "var a=" + jsCodeMaybe + "; a"; 
			}
		}
		if (cacheJavascript) {
			Script script; 
			synchronized (precompiledScripts) {
				script = precompiledScripts.get(jsCodeMaybe);
				if (script == null) {
					long compileBegin = System.currentTimeMillis();
					script = compileScript(jsCodeMaybe);
					long compileMs = System.currentTimeMillis() - compileBegin;
					if (compileMs > 5) {
						log.info("Compiled Javascript in " + compileMs + "ms: " + 
								FennetroConstants.trimTailWithElipsis(jsCodeMaybe, 20));
					}
					precompiledScripts.put(jsCodeMaybe, script);
				}
			}
			if (script != null) {
				return(evalOnPersistentContextWithReturnNativeMap(script));
			}
		}
		Object rval = persistentContext.evaluateString(persistentScope, jsCodeMaybe, 
				"NetwakeVisionEmbedJavascript", 1, null);
		if (rval == null) {
			return(new HashMap<String, Object>());
		}
		// Rhino's NativeObject implements Map, so the live script object is returned. Writes to it
		// change that object.
		if (rval instanceof NativeObject && rval instanceof Map) {
			return((Map<String, Object>) rval);
		}
		Map<String, Object> ast = new HashMap<String, Object>();
		// A JSON string is split into its top-level keys, with nested values kept as JSONObject or
		// JSONArray. Any other result, including undefined, goes under the key "value".
		if (rval instanceof String) {
			String str = (String) rval;
			if (FennetroConstants.isJson(str)) {
				JSONObject jo = new JSONObject(str);
				for (String key : jo.keySet()) {
					ast.put(key, jo.get(key));
				}
				return(ast);
			}
		}
		ast.put("value", rval);
		return(ast);
	}
	
	/**
	 * Interprets the script and returns the top level keys as keys in a map.
	 */
	public Map<String, Object> evalOnPersistentContextWithReturnNativeMap(Script script) {
		Object rval = script.exec(persistentContext, persistentScope);
		if (rval instanceof NativeObject) {
			NativeObject no = (NativeObject) rval;
			if (rval instanceof Map) {
				return(no);
			}
		}
		Map<String, Object> ast = new HashMap<String, Object>();
		if (rval instanceof String) {
			String str = (String) rval;
			if (FennetroConstants.isJson(str)) {
				JSONObject jo = new JSONObject(str);
				for (String key : jo.keySet()) {
					ast.put(key, jo.get(key));
				}
				return(ast);
			}
		}
		ast.put("value", rval);
		return(ast);
	}
	
	/**
	 * Evaluate javascript.
	 * @param jsCodeMaybe Javascript to evaluate.
	 * @param defaultVal Default value to return if the evaluation returns nothing or fails.
	 * @param tm Variable replacer applied to the code and source of the injected data.
	 * @param replaceForJavascriptSyntax If true, variables are replaced by tm in javascript syntax.
	 * @param interpRethrow If true, evaluation errors are rethrown, otherwise defaultVal is returned.
	 * @param addJsInjectPoi Inject the values of tm's data into javascript scope.
	 * @return String evaluation result.
	 */
	public String evaluate(String jsCodeMaybe, String defaultVal, PoiReplaceVariable2 tm,
			boolean replaceForJavascriptSyntax, boolean interpRethrow, boolean addJsInjectPoi) 
	{
		String jsmash = null;
		// Reset first, so early returns leave getJsCodeLast reporting "".
		jsCodeLast = null;
		if (jsCodeMaybe == null || jsCodeMaybe.length() == 0) 
		{
			return (defaultVal);
		}
		// Boolean literals are returned as is, without replacement or evaluation.
		if (jsCodeMaybe.equals("true") || jsCodeMaybe.equals("false")) 
		{
			return (jsCodeMaybe);
		}
		if (tm != null && replaceForJavascriptSyntax) 
		{
			// The flag is never reset, so later replace calls on tm also use Javascript syntax.
			tm.setConvertToJavascript(true);
			jsmash = tm.replace(jsCodeMaybe);
		} else 
		{
			jsmash = jsCodeMaybe;
		}
		jsmash = jsmash.trim();
		// Recorded before evaluation, so the substituted code is still available when evaluation
		// throws.
		jsCodeLast = jsmash;
		if (addJsInjectPoi && tm != null) 
		{
			GpsData tmLocalData = tm.getGpsData();
			// Injected values stay in the persistent scope for later evaluations too.
			injectToInterpreter(tm.getPoiConfig(), tmLocalData, false);
		}
		try 
		{
			// Always cached. Since values are substituted into the source, every distinct
			// substituted text adds one cache entry.
			String rval = evalOnPersistentContextWithReturnValue(jsmash, true);
			if (rval == null) 
			{
				log.warn("Interpreter does not return data, please check expression: "
								+ "\""
								+ jsCodeMaybe
								+ "\" which evaluates to \""
								+ jsmash
								+ "\"");
				return (defaultVal);
			}
			if (rval instanceof String)
			{
				return(rval);
			}
			return (rval.toString());
		} 
		catch (Throwable e) 
		{
			log.warn(e.toString() + ": " + jsmash);
			if (interpRethrow) 
			{
				throw e;
			}
			else 
			{
				// Plain text such as "hello world" raises this syntax error. The substituted text
				// is then returned as the result.
				if (e instanceof EvaluatorException && e.getMessage().contains("missing ; before statement")) 
				{
					return(jsmash);
				}
				return (defaultVal);
			}
		}
	}

	/**
	 * Adds the trivial values of the data, its parents and, unless called for a parent,
	 * its std values to the persistent scope.
	 */
	public void injectToInterpreter(PoiConfig config, GpsData localData, boolean fromParent) {
		// Parents are injected first, so the child's own values, put afterwards, overwrite
		// same-named parent values. Std values come only from the outermost call.
		ParentInfo parentData = localData.getParent(false);
		if (parentData != null) {
			injectToInterpreter(config, parentData, true);
		}
		StdInfo std = localData.getStd(false);
		if (!fromParent && std != null) {
			for (Map.Entry<String, GpsDataAttribValue> s : std.getValueMap().entrySet()) {
				if (s.getValue() instanceof GpsDataTrivialValue) {
					addPersistentObject(s.getKey(), s.getValue().toObjectRaw());
				}
			}
		}
		PoiInfo poiData = localData.getPoi(false);
		if (poiData != null) {
			for (Map.Entry<String, GpsDataAttribValue> ent : poiData.getValueMap().entrySet()) {
				String jsName = ent.getKey();
				GpsDataAttribValue val = ent.getValue();
				// Only trivial values are exposed, and all others are skipped.
				if (!(val instanceof GpsDataTrivialValue)) {
					continue;
				}
				Object value = val.toObjectRaw();
				try {
					addPersistentObject(jsName, value);
				}
				catch (Throwable tr) {
					log.warn("Can't add object to javascript scope: " + jsName + " = " + value);
					tr.printStackTrace();
				}
			}
		}
		// Set on every call, including each parent recursion, so these names always win over data
		// values of the same name.
		try {
			addPersistentObject("isAndroid", FennetroConstants.isAndroid());
			addPersistentObject("isWeb", false);
			addPersistentObject("isGeomail", false);
		}
		catch (Throwable t) {
			log.warn("Can't add object to javascript scope: " + t.toString());
			t.printStackTrace();
		}
	}

	/**
	 * Compile a script for later use.
	 * @param js Javascript to compile.
	 * @return Compiled script.
	 */
	public Script compileScript(String js) {
		return(persistentContext.compileString(js, "NetwakeVisionEmbedJavascript", 1, null));
	}
	

	public Script compileScript(String js, String jsName) {
		return(persistentContext.compileString(js, "NetwakeVisionEmbedJavascript", 1, null));
	}
	
	/**
	 * Runtime execute Javascript.
	 * @param jsCodeMaybe JS to execute.
	 * @param assignVariables Object made available as "poi" in the script scope.
	 * @return Result of evaluation.
	 * @throws FennetroRtException Error code and message of the failed evaluation.
	 */
	public String eval(String jsCodeMaybe, Object assignVariables) throws FennetroRtException {
		return(evalRhino(jsCodeMaybe, assignVariables));
	}

	/**
	 * @return The context used for persistent evaluation.
	 */
	public Context getPersistentContext() {
		return(persistentContext);
	}

	/**
	 * @return The scope used for persistent evaluation.
	 */
	public Scriptable getPersistentScope() {
		return(persistentScope);
	}

	/**
	 * The new scope has no link to a parent interpreter's scope, and everything added before is
	 * gone.
	 */
	public void resetPersistentScope() {
		if (persistentContext == null) {
			persistentScope = null;
		}
		else {
			persistentScope = initStandardObjectsPotentiallySandboxed();
		}
	}
	
	/**
	 * Evaluate something dangerous in a rhino context.
	 * @param js Dangerous Javascript code.
	 * @param poi Object made available as "poi" in the script scope, may be null.
	 * @return Result of running the code, represented as ES string.
	 */
	public String evalRhino(String js, Object poi) throws FennetroRtException {
		// If this thread already entered a context, Context.enter returns that same context with
		// its nesting count raised. The exit in finally then only lowers the count. Each call gets
		// a fresh scope, so nothing persists between calls.
		Context rhinoContext = enterContext();
		try {
			Scriptable scope = sandbox ? rhinoContext.initSafeStandardObjects(null, true)
					: rhinoContext.initStandardObjects();
			if (poi != null) {
				scope.put("poi", scope, poi);
			}
			Object rval = rhinoContext.evaluateString(scope, js, "NetwakeVisionEmbedJavascript", 1, null);
			if (rval == null) {
				return(null);
			}
			return(Context.toString(rval));
		}
		catch (Exception e) {
			String values = poi == null ? "" : poi.toString();
			log.error("Javascript native eval failed for js:" + js + " jsValues: " + values + ": " + e.toString());
			throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, e.toString());
		}
		finally {
			Context.exit();
		}
	}

	/**
	 * Used to identify the last Javascript expression passed to evaluate. Used for error reporting.
	 * @return Last javascript that was evaluated.
	 */
	public String getJsCodeLast() {
		return(jsCodeLast == null ? "" : jsCodeLast);
	}


	public static void main(String [] args) {
		// No persistent context is needed here, since evalRhino enters its own.
		JavascriptInterpreter interp = new JavascriptInterpreter(false);
		String answer = interp.evalRhino("2*2", null);
		System.out.println("2*2 = " + answer);
		interp = new JavascriptInterpreter(true);
		answer = interp.evalRhino("'Guten Tag, das Ergebnis ist = ' + 2*2", null);
		System.out.println("result = " + answer);
		// persistent context test
		interp = new JavascriptInterpreter(true);
		for (int i = 0; i < 4; ++i) {
			answer = interp.evalRhino("2*2", null);
			System.out.println("2*2 = " + answer); 
		}
	}
	
}
