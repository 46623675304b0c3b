/*
 * isEmpty counts null and whitespace-only text, such as three spaces, as empty.
 */
package com.melnotro.sdk.android.util;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
