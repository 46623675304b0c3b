/*
 * Checked exception that controller calls throw with an int error code. GuestAccountHandler reads
 * the code to map it into Dorvenia result codes and lock types.
 */
package com.melnotro.sdk.android.controller;

public class MelnotroException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public MelnotroException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public MelnotroException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		mErrorCode = errorCode;
	}

	/**
	 * Wraps an unexpected failure under code 1001.
	 */
	public MelnotroException(Throwable cause) {
		// The message is the cause's toString, or "null" when the cause is null.
		this(1001, String.valueOf(cause), cause);
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
