/*
 * Wraps one JavascriptInterpreter's persistent scope and context so Java code can load script
 * libraries and a main script, then call script functions named after JsEventType constants.
 * setJavascript evaluates the script and scans the scope for a function per constant, filling
 * functionMap; onEvent looks a handler up there, converts arguments to script values and calls it,
 * reporting the outcome as a JsEventResult. Because only setJavascript fills the map, library
 * functions named like events are registered only if the libraries are loaded before it. onEvent,
 * callRawFunction and execMemberFunction are synchronized on the wrapper, so calls through them do
 * not overlap on the shared context.
 */
package net.fennetro.genui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.js.JavascriptInterpreter;
import net.fennetro.js.JsBean;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsWrapper {
	private static final Logger log = LoggerFactory.getLogger("JsWrapper");
		
	/**
	 * Keeps the last text given to setJavascript, even when its evaluation failed.
	 */
	private String javascript;
	private List<String> javascriptLibrary;
	/**
	 * Event constant to handler, refilled by each setJavascript; a TreeMap over enum keys orders
	 * entries by declaration order.
	 */
	private Map<JsEventType, Function> functionMap = new TreeMap<>();
		
	protected JavascriptInterpreter interpreter;
	protected Scriptable jsScope;
	protected Context jsContext;
	/**
	 * The constructors here set it to "", and it is prepended to log lines and error texts.
	 */
	protected String logId;		// as an identification printed at log-Info
	 
	/** classic ctor<br> 
	 *  logId is set to empty ""
	 */
	public JsWrapper() {
		this(false);
	}
	
	public JsWrapper(JsWrapper templateEngine) {
		this(templateEngine, false);
	}
	
	/** 
	 * @param templateEngine
	 * @param sandbox
	 */
	public JsWrapper(JsWrapper templateEngine, boolean sandbox) {
		// Both branches take scope and context from the new interpreter; they differ only in
		// whether a template interpreter is passed on.
		if (templateEngine != null) {
			interpreter = createJsInterpreter(templateEngine.interpreter, sandbox);
			jsScope = interpreter.getPersistentScope();
			jsContext = interpreter.getPersistentContext();
		} else {
			interpreter = createJsInterpreter(null, sandbox);
			jsScope = interpreter.getPersistentScope();
			jsContext = interpreter.getPersistentContext();
		}
		this.logId = "";
	}

	/** 
	 * @param sandbox
	 */
	public JsWrapper(boolean sandbox) {
		interpreter = createJsInterpreter(null, sandbox);
		jsScope = interpreter.getPersistentScope();
		jsContext = interpreter.getPersistentContext();
		this.logId = "";
	}
		
	public ScriptableObject initFennetroJsPackage() {
		// Binds the script name "fennetro" to two Java packages, then adds JsEventType to that
		// object.
		ScriptableObject so = interpreter.addJavaPackage("fennetro", 
				Arrays.asList(new String[] {
				"net.fennetro.android.js",
				"net.fennetro.js.sandboxsafe"}));
		// Exposes the JsEventType class on the "fennetro" package object, so scripts can refer to
		// its constants.
		so.put("JsEventType", so, jsContext.getWrapFactory().wrapJavaClass(jsContext, interpreter.getPersistentScope(), JsEventType.class));
		return so;
	}
	
	/**
	 * The constructors call this, so a subclass override runs before that subclass's own fields
	 * are initialized.
	 */
	protected JavascriptInterpreter createJsInterpreter(JavascriptInterpreter templateEngine, boolean sandbox) {
		return new JavascriptInterpreter(templateEngine, sandbox);
	}

	public Context getJsContext() {
		return jsContext;
	}
	
	public Scriptable getJsScope() {
		return jsScope;
	}
			
	/**
	 * Evaluates entries in list order and stops at the first failure, returning its message;
	 * entries evaluated before it stay in scope. A null or empty list returns null.
	 */
	public String setJavascriptLibrary(List<String> javascriptLibrary) {
		this.javascriptLibrary = javascriptLibrary;
		if (javascriptLibrary == null) {
			return null;
		}

		String lastError = null;

		for (String jsLibItem: javascriptLibrary) {
			lastError = setJavascriptLibrary(jsLibItem);
			
			if (lastError != null) {
				break;
			}
		}
		
		return lastError;
	}


	/**
	 * Returns its argument as is; both load paths pass script text through it before evaluation.
	 */
	public static String javascriptWorkaround(String incomingJsString) {
		if (incomingJsString != null) {
			int length = incomingJsString.length();
		}
		
		return incomingJsString;
	}
	
	/**
	 * set javascript lib
	 * 
	 * @param javascriptLib
	 * @return error message or null on success
	 */
	public String setJavascriptLibrary(String javascriptLib) {
		String lastError = null;
		
		// A null or empty library is skipped and counts as success.
		if (javascriptLib != null && javascriptLib.length() != 0) {
			String js = javascriptWorkaround(javascriptLib);
			try {
				interpreter.evalOnPersistentContext(js, true, null, null);
				log.info("Javascript library added: " + FennetroConstants.trimTailWithElipsis(javascriptLib, 128));
			} catch (Throwable ex) {
				lastError = ex.getMessage();
				// With logId "" and a failing "function foo(a){...}", the message becomes
				// "Javascript  foo(): " plus the exception message.
				String extractFuncName = extractFunctionName(javascriptWorkaround(js));
				log.error(logId + " Failed to add javascript library: " + lastError + "\n" + FennetroConstants.trimTailWithElipsis(js, 256));
				lastError = "Javascript " + logId + " " + extractFuncName + "(): " + lastError;
			}
		}
		
		return lastError;
	}
	
	/**
	 * extracts the functionName from javascript, used for logging error purposes
	 * @param javascript
	 * @return	String. If any problems the empty String is returned
	 */
	private String extractFunctionName(String javascript) {
		// Takes the text between the first "function " and the next "(": "var x; function
		// onPoint(a)" gives "onPoint", while "function (a)" gives "" because the parenthesis
		// follows at once.
		if (javascript == null || javascript.length() == 0) {			
			return "";
		}
		
		final String sKeySearchStart = "function ";
		final String sKeySearchEnd = "(";
		
		int startInd = javascript.indexOf(sKeySearchStart);
		if (startInd == -1) {
			return "";
		}
		
		String inner = javascript.substring(startInd+sKeySearchStart.length());
		int endInd = inner.indexOf(sKeySearchEnd);
		if (endInd == -1) {
			return "";
		}
		
		return inner.substring(0, endInd);
	}
	
	
	/**
	 * sets javascript and registers the event functions it defines
	 * 
	 * @param javascriptCode
	 * @param sourceName
	 * @return error message or null on success
	 */
	public String setJavascript(String javascriptCode, String sourceName) {
		// The map is cleared before any check, so a null, empty or failing script leaves no
		// handlers registered, even if functions from earlier scripts remain in scope.
		javascript = javascriptCode;
		functionMap.clear();
		
		if (javascript == null || javascript.length()==0) {
			return null;
		}
		
		String lastError = null;
			
		String js = javascriptWorkaround(javascript);
		
		try {
			interpreter.evalOnPersistentContext(js, true, null, sourceName);
			
			log.info("Javascript added: " + FennetroConstants.trimTailWithElipsis(javascriptCode, 128));
			
		} catch (Throwable ex) {
			// On an evaluation error no scan happens and the exception text is returned.
			log.error("Failed to parse javascript: " + ex.toString() + "\n" + FennetroConstants.trimTailWithElipsis(js, 256));
			return "Javascript: " + ex.toString();
		}
		
		
		// Every constant is tried, groups included, by its default name, so any scope function
		// with that name is bound, also one defined by a library.
		for (JsEventType jsEventType : JsEventType.values()) {
			String jsMethodName = jsEventType.toString();
			try {
				Object obj = jsScope.get(jsMethodName, jsScope);
				if (obj instanceof Function) {
					Function function = (Function) obj;
					this.addFunction(jsEventType, function);
					log.info("Function " + jsMethodName + " is found and used for calculations " + logId);
				}
			} catch (Throwable ex) {
				if (log.isDebugEnabled()) {
					log.debug("Function " + jsMethodName + " is not defined in javascript and ignored " + logId);
				}
			}
		}

		// Reached only after evaluation succeeded, so this is null.
		return lastError;
	}
	
	public synchronized JsEventResult onEvent(JsEventType eventType, Object[] args, String infoMsg) {
		JsBean[] jsBeanArr = new JsBean[args == null ? 0 : args.length];
		if (args != null) {
			for (int a = 0; a < (args == null ? 0 : args.length); a++) {
				Object param = args[a];
				if (param instanceof JsBean) {
					jsBeanArr[a] = (JsBean) param;
				} else {
					jsBeanArr[a] = null;					
				}
			}
		}
		
		try {
			// Only the exact constant is looked up; a member event does not fall back to a
			// function registered under its group's name.
			Function function = getFunction(eventType);
			if (function == null) {
				if (log.isDebugEnabled()) {
					log.debug("Can't call " + eventType.toString() + "(), js-function is not implemented by user");
				}
				return new JsEventResult(null, false, null);
			}

			// convert the parameters (Java-types to JS-types)
			if (args == null) {
				args = new Object[0];
			}
			// Converts in place, so the caller's array ends up holding script values instead of
			// the objects it passed.
			for(int index=0;index<args.length;index++) {
				args[index] = Context.javaToJS(args[index], jsScope);
			}
			
			long startNanoTime = System.nanoTime();
			
			// The function runs with a fresh empty object, created in the shared scope, as its
			// this.
			Object jsResult = function.call(jsContext, jsScope, jsContext.newObject(jsScope), args);
			// Wrapped Java objects are unwrapped for the caller; other values come back as the
			// interpreter returned them.
			if (jsResult instanceof NativeJavaObject) {
				jsResult = ((NativeJavaObject)jsResult).unwrap();
			}
			
			long diffNanoTime = System.nanoTime() - startNanoTime;
			// 2,500,000 ns elapsed gives 2.5 ms.
			double ms =  diffNanoTime / 1000000.0;
			// These two events are left out of the timing log.
			if ((eventType != JsEventType.onTaskListItemVisible) && (eventType != JsEventType.onBluetooth)) {
				log.info("Javascript " + eventType.toString() + "(" + infoMsg + ") was executed in " + String.valueOf(ms) + "ms");
			}
			
			return new JsEventResult(jsResult, true, null);
		} catch (Throwable ex) {
			log.warn("Failed to call Javascript function " + eventType.toString() + "(" + infoMsg + "): " + ex.getMessage());
			return new JsEventResult(null, true, ex);
		}
	}	
	
	/**
	 * @return javascript or null if unset
	 */
	public String getJavascript() {
		return javascript;
	}

	/**
	 * @return true, if javascript is set and not empty
	 */
	public boolean hasJavascript() {
		return ((javascript != null) && (javascript.length() > 0));
	}
	
	public boolean hasJavascriptLibrary() {
		return (javascriptLibrary != null && javascriptLibrary.size() > 0);
	}

	/**
	 * Replaces any earlier function for the event; entries added here are dropped by the next
	 * setJavascript.
	 */
	public void addFunction(JsEventType eventType, Function function) {
		functionMap.put(eventType, function);
	}
	
	public Function getFunction(JsEventType eventType) {
		return functionMap.get(eventType);
	}
	
	/**
	 * works also for groups
	 * @param eventType
	 * @return true if a function is registered for the event
	 */
	public boolean implementsEvent(JsEventType eventType) {
		return getFunction(eventType) != null;
	}
	
	public JsEventType[] getRegisteredEventArr() {
		// The array follows the map's order, which is enum declaration order.
		return functionMap.keySet().toArray(new JsEventType[functionMap.size()]);
	}
	
	public int countEventTypes() {
		return functionMap.size();
	}

	/**
	 * get a js-function from Java-code
	 * This is only for building bridges, when a JsEvent is not needed
	 * @param methodName
	 * @return Function or null
	 */
	public Function getRawFunction(String methodName) {
		// Reads any name from the scope; anything that is not a Function, an absent name included,
		// yields null.
		Object result = jsScope.get(methodName, jsScope);
		if (result == null) {
			return null;
		}
		if (result instanceof Function) {
			return (Function)result;
		}
		
		return null;
	}
	
	/**
	 * Same test as getRawFunction, returned as a boolean.
	 */
	public boolean hasJsFunction(String methodName) {
		Object result = jsScope.get(methodName, jsScope);
		if (result == null) {
			return false;
		}
		if (result instanceof Function) {
			return true;
		}
		
		return false;
	}

	/**
	 * exec function
	 * This is only for building bridges
	 * @param function
	 * @param args
	 */
	public synchronized Object callRawFunction(Function function, Object... args) {
		// Arguments are passed without conversion and the result is not unwrapped; a throwable is
		// printed and null returned, so a null result cannot tell a failure apart from a script
		// returning null.
		if (function == null) {
			return null;
		}
		
		Object jsResult = null;
		try {
			jsResult = function.call(jsContext, jsScope, jsContext.newObject(jsScope), args);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
					
		return jsResult;
	}
	
	/**
	 * @param js - javascript to eval
	 * @param localScope - the scope to use
	 */
	public void evalOnScope(String js, Scriptable localScope) {
		interpreter.evalOnPersistentContext(js, true, localScope, null);
	}

	/**
	 * same but return the result of the evaluation
	 * @param js - javascript to eval
	 */
	public Object evalWithReturnObject(String js) {
		return interpreter.evalOnPersistentContextWithReturnObject(js);
	}

	public synchronized Object execMemberFunction(NativeObject _this, Function function, Object... args) {
		// Runs with the function's own parent scope and the given this; exceptions are not caught
		// here.
		return function.call(jsContext, function.getParentScope(), _this, args);
	}	
	
	public NativeObject createJsObject(String name) {
		// The new object is stored in the scope under the name, replacing any existing property of
		// that name.
		NativeObject value = new NativeObject();
		value.setParentScope(jsScope);
		jsScope.put(name, jsScope, value);
		return value;
	}
		
	
	public void addGlobalObjectToJs(String globalVar, Object object) {
		interpreter.addPersistentObject(globalVar, object);
	}

	public void addJavaPackageToJs(String name, String packageName) {
		interpreter.addJavaPackage(name, Collections.singletonList(packageName));
	}
	
	public void cleanup() {
		interpreter.cleanup();
	}
	
	@Override
	public String toString() {
		// Lists each library and then the main script, each trimmed to 128 characters and
		// separated by newlines, with a fixed text when neither is set.
		StringBuilder sb = new StringBuilder();
		
		if (javascriptLibrary != null) {
			for(String jsLib:javascriptLibrary) {
				if (sb.length() > 0) {
					sb.append("\n"); 
				}

				String trimmed = FennetroConstants.trimTailWithElipsis(jsLib, 128);
				sb.append(trimmed);
			}
		}
		
		if (hasJavascript()) {
			if (sb.length() > 0) {
				sb.append("\n"); 
			}
			String javascript = getJavascript();
			String trimmed = FennetroConstants.trimTailWithElipsis(javascript, 128);
			sb.append(trimmed);
		}
		
		if (sb.length() == 0) {
			sb.append("JsWrapper without library or javascript coding");
		}
		
		return sb.toString();
	}
}
