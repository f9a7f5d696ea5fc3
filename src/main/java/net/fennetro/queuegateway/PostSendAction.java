/*
 * Encodes one delivery outcome in a single long: -99 means success, -1 drop, 0 inactivate, and any
 * positive value is the retry pause in milliseconds.
 */
package net.fennetro.queuegateway;

import org.zenviVex.util.MsgUnit;

public class PostSendAction {
	public static final long SUCCESS = -99L;
	public static final long DROP = -1L;
	public static final long INACTIVATE = 0L;
	
	private long retryIntervalMillis = SUCCESS;

	/**
	 * Defaults to SUCCESS.
	 */
	public PostSendAction() {
	}

	public PostSendAction(MsgUnit msgUnit, long retryIntervalMillis) {
		String onError = null;
		// The message's _onError property overrides the argument: RETRY gives 60000, INACTIVATE 0,
		// DROP_MESSAGE -1; absent or unknown values keep the argument.
		if (msgUnit != null)
			onError = msgUnit.getQosData().getClientProperty("_onError", (String)null);
		if (onError == null) this.retryIntervalMillis = retryIntervalMillis;
		else if ("RETRY".equals(onError)) this.retryIntervalMillis = 1*60*1000L; // pause 1 minute
		else if ("INACTIVATE".equals(onError)) this.retryIntervalMillis = INACTIVATE;
		else if ("DROP_MESSAGE".equals(onError)) this.retryIntervalMillis = DROP; // drop message
		else this.retryIntervalMillis = retryIntervalMillis;
	}

	public PostSendAction(long retryIntervalMillis) {
		this.retryIntervalMillis = retryIntervalMillis;
	}

	public long getRetryIntervalMillis() {
		return this.retryIntervalMillis;
	}
	public boolean success() {
		return this.retryIntervalMillis == SUCCESS; 
	}
	public boolean retry() {
		return this.retryIntervalMillis > 0; 
	}
	public boolean inactivate() {
		return this.retryIntervalMillis == INACTIVATE; 
	}
	public boolean drop() {
		return this.retryIntervalMillis == DROP; 
	}
}
