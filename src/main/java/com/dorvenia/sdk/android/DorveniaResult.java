/*
 * Immutable pair of a response code and a message, handed to init listeners. isSuccess tests only
 * for 0, so any other code, negative ones included, counts as a failure.
 */
package com.dorvenia.sdk.android;

/**
 * Result of a Dorvenia operation: a response code (0 is success) and a message.
 */
public class DorveniaResult {

	private final int mResponse;
	private final String mMessage;

	public DorveniaResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	@Override
	public String toString() {
		return "DorveniaResult: " + mResponse + ", " + mMessage;
	}
}
