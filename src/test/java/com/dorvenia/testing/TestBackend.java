/*
 * start must run before any accessor, since server, state, appKey, appKeyDigest and
 * companionCertificate read sServer, which stays null until the first start. It is synchronized,
 * so two callers cannot create two servers.
 */
package com.dorvenia.testing;

import android.content.Context;

import com.dorvenia.backend.BackendServer;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melnotro.config.Config;
import com.melnotro.config.ConfigHandler;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.util.Util;

import java.lang.reflect.Field;

/**
 * Starts the backend stand-in once per JVM (per Robolectric sandbox) on 127.0.0.1 with a free port
 * and points the SDK at it: every start() resets the server to its seed, drops the SDK's controller
 * and ORMLite's cached database helper, and stores a config whose prodUrl is the server, as the
 * SDK reads it before it starts.
 */
public final class TestBackend {

	private static BackendServer sServer;

	private TestBackend() {
	}

	public static synchronized BackendServer start(Context context) {
		try {
			if (sServer == null) {
				BackendServer server = new BackendServer();
				// Port 0 lets the system pick a free port; getUrl then gives the address stored in
				// the config below.
				server.start(0);
				// sServer is assigned only after start succeeds, so a failed start is tried again
				// on the next call.
				sServer = server;
			}
			sServer.reset();
			// Nulling the private static sInstance forces the factory to build a new controller; a
			// missing field throws here and start fails with IllegalStateException.
			Field f = MelnotroFactory.class.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
			// a new controller must open a new database helper, not the previous test's
			OpenHelperManager.setHelper(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Config config = new Config();
		config.getAppSDK().setProdUrl(sServer.getUrl());
		// The config is stored as Gson JSON together with the current time as its fetch time.
		Util.getSharedPref(context.getApplicationContext()).edit()
				.putString(ConfigHandler.PREF_CONFIG, new Gson().toJson(config))
				.putLong(ConfigHandler.PREF_CONFIG_FETCHED_AT, System.currentTimeMillis()).commit();
		return sServer;
	}

	public static BackendServer server() {
		return sServer;
	}

	/** Accounts, sessions, subscriptions, kitty balances and recorded usage of the server. */
	public static BackendServer.State state() {
		return sServer.getState();
	}

	/** The Base64 RSA public key (the SDK's app key) of the seed app named "example" or "test". */
	public static String appKey(String name) {
		return sServer.app(name).publicKey;
	}

	public static String appKeyDigest(String name) {
		return sServer.app(name).appKeyDigest;
	}

	/** The genuine companion app's signing certificate, as installed by tests. */
	public static byte[] companionCertificate() {
		// The seed holds the certificate as hex. Each pair of characters becomes one byte, so "3f"
		// gives 0x3F, and an odd trailing character is dropped. Each call returns a new array, so
		// callers may change it.
		String hex = sServer.getSeed().companion.certificate;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
