/*
 * Turns a ValidationObject into a FennetroException built from the object's error code and JSON
 * text; the shorter constructors first build a ValidationObject from a code and message.
 */
package net.fennetro.poi.validaton;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroException;

public class ValidationObjectException extends FennetroException {
	private static final long serialVersionUID = 1L;

	public ValidationObjectException(ValidationObject vo) {
		super(vo.toErrorCode(), vo.toJson());
	}
	
	public ValidationObjectException(ValidationObject vo, Throwable ex) {
		super(vo.toErrorCode(), vo.toJson(), ex);
	}
	
	public ValidationObjectException(ErrorCode errorCode, String errorMsg, Throwable ex) {
		// The cause is appended to the message through its string form but is not passed on as a
		// cause.
		this(ValidationExceptionObject.toValidationObject(errorCode, errorMsg + ", Exception: " + ex));
	}
	
	
	public ValidationObjectException(ErrorCode errorCode, String errorMsg) {
		this(ValidationExceptionObject.toValidationObject(errorCode, errorMsg, null));
	}
	
	
	/**
	 * Returns getMessage(); the constructors pass vo.toJson() as the second superclass argument.
	 */
	public String toJson() {
		return this.getMessage();
	}
}
