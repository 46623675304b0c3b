/*
 * Forwards broadcasts to DorveniaService, which does the work off the main thread.
 */
package com.dorvenia.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnotro.sdk.android.Log;

/**
 * Every broadcast received here only starts DorveniaService. The intent's contents are not used.
 */
public class DorveniaReceiver extends BroadcastReceiver {
	private static final String TAG = "Dorvenia-SDK/" + DorveniaReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive, intent: " + intent);
		try {
			Intent dorveniaIntent = new Intent(context, DorveniaService.class);
			context.startService(dorveniaIntent);
		}
		catch(Exception e) {
			// startService can throw, for example under background start limits; catching keeps
			// onReceive from crashing the app.
			Log.wtf(TAG, "Oops, cannot start the DorveniaService", e);
		}
	}
}
