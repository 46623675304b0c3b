package com.google.ads.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdMob SDK's internal click tracker (com.google.ads.internal.g), as called by
 * com.google.ads.r: a(adId) records the ad id of a click in clickedAdIds.
 */
public class g {

	public final List<String> clickedAdIds = new ArrayList<String>();

	public void a(String adId) {
		clickedAdIds.add(adId);
	}
}
