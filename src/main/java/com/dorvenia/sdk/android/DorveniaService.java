/*
 * Handles each start intent by having a MelnotroFactory instance flush consume events; an
 * IntentService handles intents one at a time on a worker thread and stops itself when none
 * remain.
 */
package com.dorvenia.sdk.android;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;

public class DorveniaService extends IntentService {
	private static final String TAG = "Dorvenia-SDK/" + DorveniaService.class.getSimpleName();
	
	public DorveniaService() {
		// The no-argument constructor lets the system create the service.
		this("DorveniaService");
	}
	
	public DorveniaService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			MelnotroFactory.createInstance(this).flushConsumeEvents();
		} catch (MelnotroException e) {
			Log.wtf(TAG, e);
		}
	}
}
