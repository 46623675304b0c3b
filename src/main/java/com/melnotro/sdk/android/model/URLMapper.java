/*
 * Holds a fixed table from URL number to path, filled once when the class loads and never changed
 * after. On each call it builds the full URL by putting the configured prodUrl in front of the
 * path.
 */
package com.melnotro.sdk.android.model;

import com.melnotro.config.ConfigHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the URL numbers the models use to backend URLs under the config's prodUrl.
 */
public class URLMapper {

	private static final Map<Integer, String> PATHS = new HashMap<Integer, String>();

	static {
		PATHS.put(1, "/auth/register");
		PATHS.put(2, "/auth/login");
		PATHS.put(3, "/plans/list");
		PATHS.put(4, "/apps/list");
		PATHS.put(5, "/apps/toppicks");
		PATHS.put(6, "/apps/auth");
		PATHS.put(7, "/auth/signout");
		PATHS.put(10, "/plans/register");
		PATHS.put(14, "/units/available");
		PATHS.put(15, "/usage/consume");
		PATHS.put(16, "/usage/procure");
		PATHS.put(30, "/kitty/topup");
		PATHS.put(31, "/kitty/balances");
		PATHS.put(32, "/kitty/payinskus");
		PATHS.put(33, "/analytics/summary");
		PATHS.put(34, "/analytics/transactions");
		PATHS.put(35, "/analytics/apptransactions");
	}

	/**
	 * An unknown number throws IllegalArgumentException.
	 */
	public static String getURL(int urlType) {
		String path = PATHS.get(urlType);
		if (path == null) {
			throw new IllegalArgumentException("Unknown URL type: " + urlType);
		}
		// For example, number 6 with base B gives B/apps/auth; a number missing from the table,
		// such as 8, throws above.
		return ConfigHandler.getConfig().getAppSDK().getProdUrl() + path;
	}
}
