package com.google.ads;

import android.webkit.WebView;

import java.util.HashMap;

/**
 * Stand-in for the AdMob SDK's internal gmsg handler interface (com.google.ads.o) that
 * com.google.ads.r implements: one handler per gmsg, given the ad's context and the gmsg's parameters.
 */
public interface o {
	void a(com.google.ads.internal.d adContext, HashMap<String, String> params, WebView webView);
}
