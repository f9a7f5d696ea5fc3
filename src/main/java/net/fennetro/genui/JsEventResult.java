/*
 * Holds, in final fields, a script event outcome: the returned object, whether a handler existed,
 * and any throwable raised; hasException is true exactly when a throwable was given.
 */
package net.fennetro.genui;

public class JsEventResult {
	private final Object returnObject;
	private final boolean isImplemented;
	private final Throwable exception;
	
	public JsEventResult(Object returnObject, boolean isImplemented, Throwable throwable) {
		this.returnObject = returnObject;
		this.isImplemented = isImplemented;
		this.exception = throwable;
	}
	
	public boolean hasException() {
		return exception != null;
	}
	
	public Throwable getException() {
		return exception;
	}

	public boolean isImplemented() {
		return isImplemented;
	}
	
	public Object getReturnObject() {
		return returnObject;
	}
}
