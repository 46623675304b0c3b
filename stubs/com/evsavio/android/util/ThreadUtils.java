package com.evsavio.android.util;

import android.os.Looper;

/**
 * Stand-in for the EvsaVio SDK's com.evsavio.android.util.ThreadUtils, as called by
 * com.evsavio.android.unity.Plugin.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
