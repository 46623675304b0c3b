/*
 * Shows one floating StatsWidget at a time. addWidget and removeWidget only post work to the main
 * looper, so they return at once and their effects happen there in the order of the calls. The
 * widget shows today's usage, read from the preferences value keyed by appId plus productId. A tap
 * comes back through showDialog, which hands the ids kept by addWidget on to StatsDialogActivity.
 */
package com.melnotro.sdk.android.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.util.UXUtil;
import com.melnotro.sdk.android.util.Util;
import com.melnotro.sdk.android.ux.StatsDialogActivity;
import com.melnotro.sdk.android.ux.StatsWidget;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps the floating stats widget of one product. The widget shows today's app time from the
 * daily usage that UsageModel keeps, and a tap on it opens StatsDialogActivity.
 */
public class StatsModel {

	private static final String TAG = "Dorvenia-SDK/" + StatsModel.class.getSimpleName();

	private ApplicationModel mAppModel;
	/**
	 * The widget is built, added and destroyed on the main thread, in the order of the calls.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private StatsWidget mStatsWidget;

	private String mDeveloperId;
	private String mAppId;
	private String mProductId;

	public StatsModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	/**
	 * Replaces any widget shown before with one for this product.
	 */
	public void addWidget(final String developerId, final String appId, final String productId) {
		// removeWidget's post is queued ahead of the one below, so the old widget is destroyed
		// before the new one is built.
		removeWidget();
		mMainHandler.post(new Runnable() {
			public void run() {
				// Kept for showDialog, which a tap on the widget calls later.
				mDeveloperId = developerId;
				mAppId = appId;
				mProductId = productId;
				// The key joins appId and productId with nothing between them; for example, "a1"
				// and "p2" give "a1p2".
				String usageTime = UXUtil.getDisplayTime(getTodaysUsage(appId + productId)).toString();
				Log.d(TAG, "Showing stats widget, today's usage: " + usageTime);
				mStatsWidget = new StatsWidget(StatsModel.this, mAppModel.getApplicationContext());
				mStatsWidget.createAndAdd(usageTime);
			}
		});
	}

	public void removeWidget() {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (mStatsWidget != null) {
					mStatsWidget.destroy();
					mStatsWidget = null;
				}
			}
		});
	}

	/**
	 * Called by the widget on a tap.
	 */
	public void showDialog() {
		Context context = mAppModel.getApplicationContext();
		Intent intent = new Intent(context, StatsDialogActivity.class);
		// Needed because an activity is started here from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("developerIdKey", mDeveloperId);
		intent.putExtra("appIdKey", mAppId);
		intent.putExtra("productIdKey", mProductId);
		context.startActivity(intent);
	}

	/**
	 * Reads UsageModel.updateLocalDailyUsage's "yyyy-MM-dd/units" value; a value of another day,
	 * a missing one or an unreadable one counts as 0.
	 */
	private long getTodaysUsage(String key) {
		String value = Util.getSharedPref(mAppModel.getApplicationContext()).getString(key, null);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		// If today formats as D, a stored "D/90" gives 90, while "D/x" is logged and gives 0.
		if (value != null && value.startsWith(today + "/")) {
			try {
				return Long.parseLong(value.substring(today.length() + 1));
			} catch (NumberFormatException e) {
				Log.wtf(TAG, e);
			}
		}
		return 0;
	}
}
