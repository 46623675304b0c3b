/*
 * Process-wide singleton that attaches a long-click listener to an activity's content view. On a
 * long press, the listener asks the per-process MelnotroController to show stats for the given app
 * key digest and product.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.remote.IRemoteInterface;

/**
 * A long press on an activity's content shows the floating stats widget for a product.
 */
class GestureHelper {

	private static final String TAG = "Dorvenia-SDK/" + GestureHelper.class.getSimpleName();

	/**
	 * Created on first use under the class lock. It holds only the application context, so no
	 * activity is kept alive through it.
	 */
	private static GestureHelper mInstance;

	private Context mContext;

	private GestureHelper(Context context) {
		mContext = context;
	}

	static synchronized GestureHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GestureHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * The remote interface has no stats call, so the widget comes from the in-process controller.
	 */
	void addGestureView(Activity activity, IRemoteInterface service, final String appKeyDigest,
			final String productId) {
		View content = activity.findViewById(android.R.id.content);
		// Replaces any long-click listener already on the content view; calling again for the same
		// activity swaps in the new product.
		content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					MelnotroFactory.createInstance(mContext).showStats(appKeyDigest, productId);
				} catch (MelnotroException e) {
					Log.wtf(TAG, e);
				}
				// Returns true even when showStats throws, so the long press is always consumed.
				return true;
			}
		});
	}
}
