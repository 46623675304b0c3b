package com.google.ads.internal;

import com.google.ads.n;

/**
 * Stand-in for the AdMob SDK's internal ad context (com.google.ads.internal.d), as called by
 * com.google.ads.r: i() gives the ad's components, n() its click tracker (null when none).
 */
public class d {

	private final n components;
	private final g clickTracker;

	public d(n components, g clickTracker) {
		this.components = components;
		this.clickTracker = clickTracker;
	}

	public n i() {
		return components;
	}

	public g n() {
		return clickTracker;
	}
}
