/*
 * Unchecked counterpart of FennetroException, carrying an ErrorCode, an HTTP status and an
 * optional user object or string. Its message and text forms merge in the cause's message.
 */
package net.fennetro.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class FennetroRtException extends RuntimeException implements Serializable {

	private static final long serialVersionUID = -2785350835758734762L;
	private Object userObject;
	private String userString;
	private ErrorCode errorCode;
	private int httpStatusCode;

	public FennetroRtException(FennetroException ex) {
		// Throwable's cause-only constructor sets the message to the cause's toString. So
		// getMessage below yields that text followed by the checked exception's own message.
		super(ex);
		this.errorCode = ex.getErrorCode();
		this.httpStatusCode = ex.getHttpStatusCodeInt();
	}

	public FennetroRtException(ErrorCode error, String shortMsg) {
		super(shortMsg);
		this.errorCode = error;
	}

	public FennetroRtException(ErrorCode error, String shortMsg, Throwable cause) {
		super(shortMsg, cause);
		this.errorCode = error;
	}

	public FennetroRtException(ErrorCode error, String shortMsg, Throwable cause, Object userObject) {
		super(shortMsg, cause);
		this.errorCode = error;
		this.userObject = userObject;
	}

	public FennetroRtException(ErrorCode error, String shortMsg, Throwable cause, String userData) {
		super(shortMsg, cause);
		this.errorCode = error;
		this.userString = userData;
	}

	public ErrorCode getErrorCode() {
		return this.errorCode;
	}

	public String getErrorCodeStr() {
		if (this.errorCode != null) {
			return this.errorCode.getErrorCode();
		}
		return "";
	}

	public Object getUserObject() {
		return this.userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public String getUserString() {
		return this.userString;
	}

	public void setUserString(String userString) {
		this.userString = userString;
	}

	public String getMessage() {
		String ret = super.getMessage();
		// A non-empty cause message is appended: "load failed" with cause "timeout" becomes "load
		// failed timeout". An empty own message gives just "timeout", and null is never returned.
		if (this.getCause() != null && this.getCause().getMessage() != null && this.getCause().getMessage().length() > 0) {
			if (ret == null || ret.length() == 0) {
				return this.getCause().getMessage();
			}
			return ret + " " + this.getCause().getMessage();
		}
		if (ret != null) {
			return ret;
		} else {
			return "";
		}
	}

	public String getStackTraceStr() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The cause's trace is written first, then this exception's own trace, and the trimmed
		// text is returned.
		if (this.getCause() != null) {
			this.getCause().printStackTrace(pw);
		}
		this.printStackTrace(pw);
		return sw.toString().trim();
	}

	public String toString() {
		String msg = this.getMessage();
		// Uses the merged getMessage, so the cause text also appears after the error code.
		if (msg != null && msg.length() > 0) {
			return errorCode.getErrorCode() + " " + msg;
		}
		return errorCode.getErrorCode();
	}

	public int getHttpStatusCodeInt() {
		return this.httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
}
