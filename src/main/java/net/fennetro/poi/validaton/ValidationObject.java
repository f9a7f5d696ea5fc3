/*
 * Wraps an optional ValidationExceptionObject, renders itself as JSON indented by two spaces and
 * reports the wrapped error code, falling back to INTERNAL_UNKNOWN when no exception is set.
 */
package net.fennetro.poi.validaton;

import net.fennetro.util.ErrorCode;

import org.json.JSONObject;

public class ValidationObject {
	
	private ValidationExceptionObject exception;
	
	public ValidationObject() {
	}
	
	public ValidationObject(ValidationExceptionObject eo) {
		this.exception = eo;
	}
	
	
	/**
	 * org.json builds the object from this bean's public getters, so the exception appears under
	 * the key "exception".
	 */
	public String toJson() {
		int indentFactor = 2;
		return (new JSONObject(this).toString(indentFactor));
	}

	
	public ValidationExceptionObject getException() {
		return exception;
	}

	public void setException(ValidationExceptionObject exception) {
		this.exception = exception;
	}
	
	public ErrorCode toErrorCode() {
		if ( exception != null )
			return exception.toErrorCode();
		else
			return ErrorCode.INTERNAL_UNKNOWN;
	}

	
}
