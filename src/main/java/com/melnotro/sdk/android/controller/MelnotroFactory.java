/*
 * Lazy per-process singleton. The first caller's application context is used; contexts passed on
 * later calls are ignored.
 */
package com.melnotro.sdk.android.controller;

import android.content.Context;

/**
 * Gives one MelnotroController per process, built on the application context.
 */
public final class MelnotroFactory {

	private static MelnotroController sInstance;

	private MelnotroFactory() {
	}

	public static synchronized MelnotroController createInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MelnotroController(context.getApplicationContext(), null);
		}
		return sInstance;
	}
}
