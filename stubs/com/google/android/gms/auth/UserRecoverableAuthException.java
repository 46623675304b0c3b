package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException, as
 * caught by com.melnotro.sdk.android.model.signup.GoogleSignup: a token request the user can fix
 * in the activity that getIntent() starts.
 */
public class UserRecoverableAuthException extends Exception {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
