/*
 * Stores the session in SharedPreferences under three keys. SignupModel writes key, email and
 * profile through save after a successful register or login, and signout clears them with reset.
 * save is package-private, so only code in this package writes the session. Every getter reads the
 * preferences afresh, so nothing is cached here, and the profile is kept as Gson JSON.
 */
package com.melnotro.sdk.android.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.model.data.UserProfile;
import com.melnotro.sdk.android.util.StringUtil;
import com.melnotro.sdk.android.util.Util;

/**
 * The signed-in session: session key, email and user profile, kept in the SDK's preferences.
 */
public class SessionModel {

	private static final String TAG = "Dorvenia-SDK/" + SessionModel.class.getSimpleName();

	private static final String PREF_SESSION_KEY = "sessionKey";
	private static final String PREF_EMAIL = "email";
	private static final String PREF_USER_PROFILE = "userProfile";

	private ApplicationModel mAppModel;

	public SessionModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	private SharedPreferences getPref() {
		return Util.getSharedPref(mAppModel.getApplicationContext());
	}

	public String getSessionKey() {
		return getPref().getString(PREF_SESSION_KEY, null);
	}

	public String getEmail() {
		return getPref().getString(PREF_EMAIL, null);
	}

	public UserProfile getUserProfile() {
		String json = getPref().getString(PREF_USER_PROFILE, null);
		// A missing key gives null; otherwise a new Gson parses the JSON that save wrote.
		return json == null ? null : new Gson().fromJson(json, UserProfile.class);
	}

	/**
	 * A session is valid while a session key is stored.
	 */
	public boolean isValidSession() {
		return !StringUtil.isEmpty(getSessionKey());
	}

	void save(String sessionKey, String email, UserProfile userProfile) {
		Log.d(TAG, "Session saved for " + email);
		// A null profile is put as a null string, which SharedPreferences treats as removing the
		// key; commit writes synchronously before returning.
		getPref().edit().putString(PREF_SESSION_KEY, sessionKey).putString(PREF_EMAIL, email)
				.putString(PREF_USER_PROFILE, userProfile == null ? null : new Gson().toJson(userProfile))
				.commit();
	}

	/**
	 * Forgets the session key, email and profile.
	 */
	public void reset() {
		Log.d(TAG, "Session reset");
		getPref().edit().remove(PREF_SESSION_KEY).remove(PREF_EMAIL).remove(PREF_USER_PROFILE).commit();
	}
}
