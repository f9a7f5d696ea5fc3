/*
 * Extends CountDownLatch so that a waiter can carry one attached object, set by a constructor or a
 * setter. It also adds an await that reports interruption as a plain false instead of throwing.
 */
package net.fennetro.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CountDownLatchFennetro extends CountDownLatch {
	private Object userObject;

	public CountDownLatchFennetro(int count) {
		super(count);
	}

	public CountDownLatchFennetro(int count, Object userObject) {
		super(count);
		this.userObject = userObject;

	}

	/**
	 * Returns true if the count reached zero within the timeout. It returns false on timeout, and
	 * also on interruption after printing the stack trace.
	 */
	public boolean awaitNoThrow(long timeout, TimeUnit unit) {
		try {
			return super.await(timeout, unit);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

	}

	public Object getUserObject() {
		return userObject;
	}
	
	/**
	 * Never returns null. A null or non-byte-array object yields a new empty array, while a byte
	 * array is returned itself.
	 */
	public byte []getUserBytesNotNull() {
		if (userObject == null) {
			return new byte [0];
		}
		if (userObject instanceof byte [] ) {
			return (byte []) userObject;
		}
		return new byte [0];
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

}
