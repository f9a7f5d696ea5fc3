/*
 * Wraps a Java object for Rhino so that script sees only members marked with ExposeToJsSandbox.
 * The constructors first let NativeJavaObject set up the object and then collect the names of
 * annotated public methods, fields and constructors. has, get and put pass through to
 * NativeJavaObject only for a collected name.
 */
package net.fennetro.js;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * Java object wrapper for JS engine that only exposes the methods, fields and
 * constructors annotated with ExposeToJsSandbox.
 */
public class ProtectedNativeJavaObject extends NativeJavaObject
{
	/**
	 * Matching is by name only, so one annotated overload makes every overload of that name
	 * reachable.
	 */
	private ArrayList<String> exposed = new ArrayList<>();

	/**
	 * Nothing is scanned here, so the list stays empty and no member is visible.
	 */
	public ProtectedNativeJavaObject()
	{
		super();
	}

	public ProtectedNativeJavaObject(Scriptable scope, Object javaObject,
			Class<?> staticType)
	{
		super(scope, javaObject, staticType);

		scanForExposedFields(staticType);

	}

	public ProtectedNativeJavaObject(Scriptable scope, Object javaObject,
			Class<?> staticType, boolean isAdapter)
	{
		super(scope, javaObject, staticType, isAdapter);

		scanForExposedFields(staticType);
	}

	private void scanForExposedFields(Class<?> clazz)
	{

		// The runtime class is scanned when an object exists, so its public members count too.
		// staticType is used only without an object.
		clazz = (this.javaObject != null) ? this.javaObject.getClass() : clazz;

		//Loops over methods, fields and constructors
		for(Method m : clazz.getMethods())
		{
			if(m.getAnnotation(ExposeToJsSandbox.class) != null)
			{
				exposed.add(m.getName());
			}
		}
		for(Field f : clazz.getFields())
		{
			if(f.getAnnotation(ExposeToJsSandbox.class) != null)
			{
				exposed.add(f.getName());
			}
		}
		for(Constructor<?> c : clazz.getConstructors())
		{
			if(c.getAnnotation(ExposeToJsSandbox.class) != null)
			{
				exposed.add(c.getName());
			}
		}

	}

	@Override
	public boolean has(String name, Scriptable start)
	{
		if(exposed.contains(name))
		{
			return super.has(name, start);
		}
		return false;
	}

	@Override
	public Object get(String name, Scriptable start)
	{
		if(exposed.contains(name))
		{
			return super.get(name, start);
		}

		// Returning NOT_FOUND makes a hidden member read as undefined in script.
		return NOT_FOUND;
	}

	@Override
	public void put(String name, Scriptable start, Object value)
	{
		// Writes to names that are not exposed are dropped without an error.
		if(exposed.contains(name))
		{
			super.put(name, start, value);
		}
	}

}
