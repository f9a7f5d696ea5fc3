/*
 * Checked exception carrying an ErrorCode, an optional user data string and an HTTP status, and it
 * can be built from a FennetroRtException. Its text forms put the error code first.
 */
package net.fennetro.util;

import java.io.Serializable;

public class FennetroException extends Exception implements Serializable {

	private static final long serialVersionUID = -5633894465962483508L;
	private String userData;
	private ErrorCode errorCode;
	private int httpStatusCode;

	/**
	 * Only the message, cause and error code carry over; the status code and user values stay
	 * unset.
	 */
	public FennetroException(FennetroRtException ex) {
		super(ex.getMessage(), ex.getCause());
		this.errorCode = ex.getErrorCode();
	}

	public FennetroException(ErrorCode error, String shortMsg) {
		super(shortMsg);
		this.errorCode = error;
	}

	public FennetroException(ErrorCode error, String shortMsg, Throwable cause) {
		super(shortMsg, cause);
		this.errorCode = error;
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

	public String toStringWithCause() {
		
		Throwable cause = this.getCause();
		if (cause != null) {
			// Whenever a cause exists, its toString is used in place of this exception's own
			// message.
			return errorCode + " " + cause.toString();
		}
		return errorCode + " " + this.getMessage();
	}

	public String toString() {
		String msg = this.getMessage();
		// A null or blank message falls back to the cause's message: empty text with cause
		// "timeout" prints the error code followed by " timeout".
		if (msg == null || msg.trim().length() == 0) {
			Throwable cause = this.getCause();
			if (cause != null) {
				msg = cause.getMessage();
			}
		}
		return errorCode + " " + msg;
	}

	public String getUserData() {
		return this.userData == null ? "" : this.userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public int getHttpStatusCodeInt() {
		return this.httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
}
