package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent), as called by
 * com.melnotro.sdk.android.util.AnalyticsHandler. Sessions are counted and events are logged
 * instead of being sent to Flurry.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static int sOpenSessions;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sOpenSessions++;
		Log.d(TAG, "session started for " + apiKey + ", open: " + sOpenSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (sOpenSessions > 0) {
			sOpenSessions--;
		}
		Log.d(TAG, "session ended, open: " + sOpenSessions);
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static void logEvent(String event, Map<String, String> params) {
		String entry = params == null ? event : event + " " + new HashMap<String, String>(params);
		Log.d(TAG, "event: " + entry);
	}
}
