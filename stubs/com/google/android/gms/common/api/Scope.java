package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.Scope, as used by
 * com.melnotro.sdk.android.model.signup.GoogleSignup: an OAuth scope a client asks for.
 */
public final class Scope {

	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
