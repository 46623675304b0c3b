package com.melnotro.sdk.android.controller;

public class MelnotroException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public MelnotroException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
