package com.google.ads.util;

import android.util.Log;

/**
 * Stand-in for the AdMob SDK's internal logger (com.google.ads.util.b), as called by
 * com.google.ads.r: e(message) logs an error under the tag "Ads".
 */
public final class b {

	private b() {
	}

	public static void e(String message) {
		Log.e("Ads", message);
	}
}
