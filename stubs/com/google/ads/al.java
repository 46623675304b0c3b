package com.google.ads;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

/**
 * Stand-in for the AdMob SDK's internal click URL filter (com.google.ads.al), as called by
 * com.google.ads.r: URLs of the ad server (admob.com) are filtered by tagging them with the
 * package of the app that showed the ad; other URLs are left alone.
 */
public class al {

	public boolean a(Uri uri) {
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("admob.com") || host.endsWith(".admob.com");
	}

	public Uri a(Uri uri, Context context) {
		return uri.buildUpon().appendQueryParameter("app", context.getPackageName()).build();
	}
}
