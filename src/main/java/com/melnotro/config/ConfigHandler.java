/*
 * Caches a Config fetched over HTTP, both in a volatile static field and as Gson JSON in
 * SharedPreferences along with the fetch time. refreshConfig loads the stored copy first and
 * starts a background fetch only when nothing is stored or the stored copy is older than its ttl
 * in milliseconds. getConfig serves whatever was loaded last, falling back to defaults.
 */
package com.melnotro.config;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melnotro.sdk.android.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the Config as Gson JSON, with the time it was fetched, in the SDK's preferences. The ttl is
 * read as milliseconds.
 */
public final class ConfigHandler {

	private static final String TAG = "Dorvenia-SDK/" + ConfigHandler.class.getSimpleName();

	public static final String PREF_CONFIG = "config";
	public static final String PREF_CONFIG_FETCHED_AT = "configFetchedAt";

	/**
	 * Volatile so that a config set by the fetch thread is seen by threads calling getConfig.
	 */
	private static volatile Config sConfig;

	private ConfigHandler() {
	}

	/**
	 * Uses what is stored; only when nothing is stored or it is older than its ttl is url fetched,
	 * on a background thread. A failed fetch keeps what was there.
	 */
	public static void refreshConfig(final String url, final SharedPreferences pref) {
		Config stored = null;
		String json = pref.getString(PREF_CONFIG, null);
		if (json != null) {
			try {
				stored = new Gson().fromJson(json, Config.class);
			} catch (Exception e) {
				// Unreadable stored JSON is logged and treated as nothing stored, which forces a
				// fetch.
				Log.wtf(TAG, e);
			}
		}
		if (stored != null) {
			// A stale stored config is still installed, so it is served while the fetch runs.
			sConfig = stored;
			long fetchedAt = pref.getLong(PREF_CONFIG_FETCHED_AT, 0L);
			// With ttl 3600000 and a fetch 10 minutes ago, 600000 <= 3600000, so nothing is
			// fetched. A missing fetch time reads as 0, which makes the age the whole current
			// time.
			if (System.currentTimeMillis() - fetchedAt <= stored.getTtl()) {
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch(url, pref);
			}
		}, "ConfigRefresh").start();
	}

	private static void fetch(String url, SharedPreferences pref) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			try (Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8")) {
				Config config = new Gson().fromJson(reader, Config.class);
				// Gson returns null for an empty body; nothing is stored or changed then.
				if (config == null) {
					return;
				}
				// commit writes synchronously; the time is recorded only after a successful parse.
				pref.edit().putString(PREF_CONFIG, new Gson().toJson(config))
						.putLong(PREF_CONFIG_FETCHED_AT, System.currentTimeMillis()).commit();
				sConfig = config;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any failure, an HTTP error status included (getInputStream throws then), leaves the
			// stored and cached config untouched.
			Log.i(TAG, "Config fetch failed, keeping the current one: " + e);
		}
	}

	/**
	 * The last config read or fetched; the built-in defaults until then.
	 */
	public static Config getConfig() {
		Config config = sConfig;
		if (config == null) {
			// Defaults are cached so that every later call returns the same instance until a
			// refresh replaces it.
			config = new Config();
			sConfig = config;
		}
		return config;
	}
}
