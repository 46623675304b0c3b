/*
 * Drives AppTimeHandler from the lifecycle of every activity in the application. One
 * DorveniaApiClient per activity class name is kept in a table: made on create, initialized on
 * every resume (success starts the shared timer), and disposed on destroy. On pause the shared
 * timer is stopped. Activities whose local class name starts with the SDK package are skipped in
 * each of these steps. onActivityResumed relies on the table entry that onActivityCreated made for
 * the same name.
 */
package com.dorvenia.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Hashtable;

/**
 * Overview: Capture and manage app time automatically for all activities in the app
 *
 */

@SuppressLint("NewApi")
class AutoAppTimeTracker implements Application.ActivityLifecycleCallbacks {
	/**
	 * Non-null exactly while callbacks are registered through start; start checks it, so a second
	 * call is ignored along with its key.
	 */
	private static AutoAppTimeTracker mInstance;
	/**
	 * Key from the start call that registered the callbacks; it is given to every client this
	 * class creates.
	 */
	private static String mBase64AppPubKey;
	
	/**
	 * Keyed by getLocalClassName, so instances of the same activity class share one entry; put
	 * replaces any earlier client under that name.
	 */
	private Hashtable<String, DorveniaApiClient> mapActivityDorvenia = new Hashtable<String, DorveniaApiClient>();

	private AutoAppTimeTracker() {
		super();
	}

	public static void start(Application app, String base64AppPublicKey) {
		DorveniaApiClient.logDebug("AutoAppTimeTracker: Starting activity lifecycle callbacks");
		if(mInstance != null) {
			DorveniaApiClient.logDebug("Already initilized, returning.");
		}
		else {
			mBase64AppPubKey = base64AppPublicKey;
			mInstance = new AutoAppTimeTracker();
			// register callbacks for any lifecycle changes in the application
			app.registerActivityLifecycleCallbacks(mInstance);
		}
	}

	/**
	 * Clearing mInstance lets a later start register a new instance with a new key.
	 */
	public static void stop(Application app) {

		DorveniaApiClient.logDebug("Stopping activity lifecycle callbacks");
		if(mInstance != null) {
			// unregister the listener
			app.unregisterActivityLifecycleCallbacks(mInstance);
			mInstance = null;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		DorveniaApiClient.logDebug("onActivitySaveInstanceState:" + activity.getLocalClassName());
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		DorveniaApiClient.logDebug("onActivityCreated:" + activity.getLocalClassName());
		if(!checkForDorveniaActivity(activity.getLocalClassName())) {
			DorveniaApiClient dorvenia = mapActivityDorvenia.get(activity.getLocalClassName());
			// An existing client is reused unless it has been disposed; a disposed one is replaced
			// by a new client with auto tracking on.
			if(dorvenia == null || dorvenia.isDisposed()) {
				dorvenia = new DorveniaApiClient(activity, mBase64AppPubKey);
				dorvenia.setAutoTrackTime(true);
			}	
			mapActivityDorvenia.put(activity.getLocalClassName(), dorvenia);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		DorveniaApiClient.logDebug("onActivityStarted:" + activity.getLocalClassName());
		// activity HAS occupied the screen
	}

	@Override
	public void onActivityResumed(final Activity activity) {
		DorveniaApiClient.logDebug("onActivityResumed:" + activity.getLocalClassName());
		if(!checkForDorveniaActivity(activity.getLocalClassName())) {
			final DorveniaApiClient dorvenia = mapActivityDorvenia.get(activity.getLocalClassName());
			// Initialization runs on every resume, and startTimer replaces whatever session the
			// handler held with this client.
			dorvenia.initialize(new DorveniaApiClient.OnInitializeListener() {
				@Override
				public void onInitializeFinished(DorveniaResult result) {
					if(result.isSuccess()) {
						DorveniaApiClient.logDebug("Melnotro initialization successful");
						AppTimeHandler.getInstance().startTimer(dorvenia);
					}
					else {
						DorveniaApiClient.logDebug("Melnotro initialization failed");
					}
				}
			});
		}
		// activity HAS taken to foreground
	}

	@Override
	public void onActivityPaused(Activity activity) {
		DorveniaApiClient.logDebug("onActivityPaused:" + activity.getLocalClassName());
		if(!checkForDorveniaActivity(activity.getLocalClassName())) {
			// The handler holds one session, so this stops it no matter which activity started it;
			// when A pauses before B resumes, A's last seconds are reported before B's session
			// begins.
			AppTimeHandler.getInstance().stopTimer();
		}
		// activity has NOT taken to foreground
	}

	@Override
	public void onActivityStopped(Activity activity) {
		DorveniaApiClient.logDebug("onActivityStopped:" + activity.getLocalClassName());
		// activity has NOT occupied the screen
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		DorveniaApiClient.logDebug("onActivityDestroyed:" + activity.getLocalClassName());
		if(!checkForDorveniaActivity(activity.getLocalClassName())) {
			// Removing before dispose means a recreated activity of the same name gets a new
			// client in onActivityCreated.
			DorveniaApiClient dorvenia = mapActivityDorvenia.remove(activity.getLocalClassName());
			if(dorvenia != null) {
				dorvenia.dispose();
			}
		}
	}
	
	/**
	 * getLocalClassName strips the app's package only for classes inside it, so SDK activities
	 * keep their full name and match this prefix.
	 */
	private boolean checkForDorveniaActivity(String activityName) {
		return activityName.startsWith("com.dorvenia.sdk.android");
	}
}
