package net.fennetro.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a field, method or constructor as an exception that unlocks
 * portions of denied fields, methods or constructors when a java object 
 * is wrapped with a ProtectedNativeJavaObject object within the
 * Rhino engine.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface ExposeToJsSandbox 
{
}
