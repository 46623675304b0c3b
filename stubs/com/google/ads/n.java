package com.google.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK's internal ad components (com.google.ads.n), as read by
 * com.google.ads.r: f holds the ad's context and m the click URL filter.
 */
public class n {

	public final Ref<Context> f;
	public final Ref<al> m;

	public n(Context context, al urlFilter) {
		f = new Ref<Context>(context);
		m = new Ref<al>(urlFilter);
	}

	/** A holder of one component. */
	public static class Ref<T> {
		private final T value;

		Ref(T value) {
			this.value = value;
		}

		public T a() {
			return value;
		}
	}
}
