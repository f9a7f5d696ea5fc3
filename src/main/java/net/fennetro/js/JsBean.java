/*
 * Abstract base for objects handed to Javascript. Its toString and getJsName carry
 * ExposeToJsSandbox, so a sandbox wrapper still shows the bean's name. The protected get helpers
 * read a key from a script object and fall back to a default.
 */
package net.fennetro.js;

import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.NativeObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsBean 
{
	private static transient Logger log = LoggerFactory.getLogger(JsBean.class);
	
	@ExposeToJsSandbox
	@Override
	public String toString() {
		return(getJsName());
	}
	//Name under which the bean is exposed to Javascript.
	@ExposeToJsSandbox
	public abstract String getJsName();
	
	/**
	 * A null lookup yields the default. Other values become text and are parsed leniently, so a
	 * script boolean true arrives as "true".
	 */
	protected boolean get(NativeObject no, String key, boolean defaultBoolVal) {
		Object rval = no.get(key);
		if (rval == null) {
			return(defaultBoolVal);
		}
		else {
			String str = rval instanceof String ? (String) rval : rval.toString();
			return(FennetroConstants.toBooleanRelaxed(str, defaultBoolVal));
		}
	}
	protected String get(NativeObject no, String key, String defaultVal) {
		Object rval = no.get(key);
		if (rval == null) {
			return(defaultVal);
		}
		else {
			if (rval instanceof String) {
				return((String) rval);
			}
			return(rval.toString());
		}
	}	
}
