package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, as called by
 * com.melnotro.sdk.android.model.signup.GoogleSignup. It also holds the Google account on the
 * device: a test or the example sets it with setDeviceAccount (none is set at first). getToken
 * issues one token per account and scope, for the device account only.
 */
public final class GoogleAuthUtil {

	private static String sAccountName;
	private static Person sProfile;
	private static final Map<String, String> sTokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	/** Puts a Google account (with its profile, which may be null) on the device; null removes it. */
	public static synchronized void setDeviceAccount(String accountName, Person profile) {
		sAccountName = accountName;
		sProfile = accountName == null ? null : profile;
	}

	public static synchronized String getDeviceAccount() {
		return sAccountName;
	}

	public static synchronized Person getDeviceProfile() {
		return sProfile;
	}

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS) {
			throw new GooglePlayServicesAvailabilityException(status, "Google Play services not available", null);
		}
		if (accountName == null || !accountName.equals(sAccountName)) {
			throw new IllegalArgumentException("No such account on the device: " + accountName);
		}
		String key = accountName + "\n" + scope;
		String token = sTokens.get(key);
		if (token == null) {
			token = UUID.randomUUID().toString();
			sTokens.put(key, token);
		}
		return token;
	}
}
