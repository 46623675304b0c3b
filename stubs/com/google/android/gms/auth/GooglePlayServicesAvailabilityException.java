package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException,
 * as caught by com.melnotro.sdk.android.model.signup.GoogleSignup: a token request that failed
 * because Play services are not usable; the status is a ConnectionResult code.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
