/*
 * Holds the top-level error of a ValidationObject: an error code kept as its string form, a
 * message and an optional collection of ValidationErrorAttrDetail entries. The static factories
 * wrap a new instance in a ValidationObject, and toErrorCode maps the stored string back to an
 * ErrorCode.
 */
package net.fennetro.poi.validaton;

import java.util.Collection;

import net.fennetro.util.ErrorCode;

public class ValidationExceptionObject {
	
	private String errorCode;
	private String errorMsg;
	/** List of ValidationErrorAttrDetail */
	private Collection /*of ValidationErrorAttrDetail*/ details;
	
	/**
	 * errorCode must not be null, since its string form is read at once; details may be null.
	 */
	public ValidationExceptionObject(ErrorCode errorCode, String errorMsg, Collection /*of ValidationErrorAttrDetail*/ details) {
		this.errorCode = errorCode.getErrorCode();
		this.errorMsg  = errorMsg;
		this.details   = details;
	}
	
	public ValidationExceptionObject(ErrorCode errorCode, String errorMsg) {
		this(errorCode, errorMsg, null);
	}
	
	

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object /*of ValidationErrorAttrDetail*/ getDetails() {
		return details;
	}

	public void setDetails(Collection /*of ValidationErrorAttrDetail*/ details) {
		this.details = details;
	}
	
	public static ValidationObject toValidationObject(ErrorCode errorCode, String errorMsg, Collection /*of ValidationErrorAttrDetail*/ details) {
		ValidationExceptionObject eo= new ValidationExceptionObject(errorCode, errorMsg, details);
		return new ValidationObject(eo);
	}
	
	
	public static ValidationObject toValidationObject(ErrorCode errorCode, String errorMsg) {
		ValidationExceptionObject eo= new ValidationExceptionObject(errorCode, errorMsg, null);
		return new ValidationObject(eo);
	}
	
	
	/**
	 * Any exception raised by ErrorCode.toErrorCode for the stored string yields INTERNAL_UNKNOWN
	 * instead of propagating.
	 */
	public ErrorCode toErrorCode() {
		try {
			return ErrorCode.toErrorCode(this.errorCode);
		} catch (Exception ex) { 
			return ErrorCode.INTERNAL_UNKNOWN;
		}
	}

	
}
