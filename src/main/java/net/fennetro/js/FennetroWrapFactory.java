package net.fennetro.js;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaList;
import org.mozilla.javascript.NativeJavaMap;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Standard Fennetro wrapper for javascript natives.
 */
public class FennetroWrapFactory extends WrapFactory
{
	private boolean sandbox;

	public FennetroWrapFactory(boolean sandbox, boolean wrapPrimitivesAsJava)
	{
		this.sandbox = sandbox;
		// With false, strings, numbers and booleans returned from Java reach scripts as JS
		// primitives rather than wrapped Java objects.
		setJavaPrimitiveWrap(wrapPrimitivesAsJava);
	}
	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope,
			Object javaObject, Class<?> staticType)
	{
    	// Lists take this wrapper in sandbox mode too, so their elements are reachable by index,
    	// but there only length, not the list's Java methods. Maps take theirs outside sandbox mode.
    	if (List.class.isAssignableFrom(javaObject.getClass()))
    	{
    		if (this.sandbox)
    		{
    			return(new NativeJavaList(scope, javaObject) {
    				@Override
    				public Object get(String name, Scriptable start)
    				{
    					return("length".equals(name) ? super.get(name, start) : NOT_FOUND);
    				}
    			});
    		}
    		return(new NativeJavaList(scope, javaObject));
    	}
    	else if (!this.sandbox && Map.class.isAssignableFrom(javaObject.getClass()))
    	{
    		return(new NativeJavaMap(scope, javaObject));
    	}
    	else if(this.sandbox)  //only annotated members are reachable
    	{
    		return(new ProtectedNativeJavaObject(scope, javaObject, staticType));
    	}
    	else {
    		return(super.wrapAsJavaObject(cx, scope, javaObject, staticType));
    	}
	}
}
