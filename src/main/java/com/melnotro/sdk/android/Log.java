/*
 * Static pass-throughs to android.util.Log with the caller's tag and message, adding no filtering
 * or formatting; the private constructor keeps it from being instantiated.
 */
package com.melnotro.sdk.android;

/**
 * Thin wrapper over android.util.Log in the forms the SDK calls.
 */
public final class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}

	public static void wtf(String tag, Throwable tr) {
		android.util.Log.wtf(tag, tr);
	}

	public static void wtf(String tag, String msg, Throwable tr) {
		android.util.Log.wtf(tag, msg, tr);
	}
}
