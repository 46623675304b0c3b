/*
 * Checked exception carrying an int error code beside its message; GuestAccountHandler throws it
 * with the code mapped from a MelnotroException.
 */
package com.dorvenia.sdk.android;

public class DorveniaException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public DorveniaException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public DorveniaException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
