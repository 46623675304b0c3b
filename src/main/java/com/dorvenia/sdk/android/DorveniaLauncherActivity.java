/*
 * Acts as a trampoline launcher. onCreate reads this package's manifest meta-data, starts
 * automatic app time tracking for the whole application and turns on debug logging in test mode.
 * It then starts the configured launcher activity by explicit component and finishes itself. Any
 * exception in that sequence, such as a null meta-data bundle or launcher name, keeps the activity
 * open with a support dialog instead.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.melnotro.sdk.android.util.UXUtil;

/**
 * Overview: Reads the app id, package names and launcher activity from the
 * manifest meta-data, starts automatic app time tracking and then launches
 * the real launcher activity.
 */
public class DorveniaLauncherActivity extends Activity {
	
	/**
	 * Meta-data keys read in onCreate.
	 */
	static final String ANDROID_APPID = "appId";
	
	static final String ANDROID_ORIGINAL_PACKAGE = "origPackageName";
	static final String ANDROID_LAUNCHER = "launcherActivity";
	static final String ANDROID_TIMEOUT = "timeout";
	static final String ANDROID_DEBUG = "debugmode";
	static final String ANDROID_TESTMODE = "testmode";

	static final String ANDROID_NEW_PACKAGE = "newPackageName";

	static final String START = "start";
	static final String END = "end";
	static final String ANDROID_WHERE = "where";
	static final String BOTH = "both";

	private static String launcherActivity;
	public static String newPackage;
	public static String origPackage;
	/**
	 * Reset to 3 on every onCreate.
	 */
	public static int endRetryCounter = 3;
	public static int startRetryCounter = 3;
	public static String DEBUG_TAG = "DORVENIA_SDK_V_1_0_0";
	private static ProgressDialog progressDialog;
	private String appId;
	boolean mIsBound;
	Messenger mService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// This value is what onCreate passes as the key argument to startAutoAppTimeTracker.
			appId = bundle.getString(ANDROID_APPID);
			boolean isTestMode = bundle.getBoolean(ANDROID_TESTMODE, false);
			origPackage = bundle.getString(ANDROID_ORIGINAL_PACKAGE);
			newPackage = bundle.getString(ANDROID_NEW_PACKAGE);
			launcherActivity = bundle.getString(ANDROID_LAUNCHER);
			// a relative activity name is resolved against the original package
			if (launcherActivity.startsWith(".")) {
				// For example, origPackage "com.example.app" and ".MainActivity" give
				// "com.example.app.MainActivity".
				launcherActivity = origPackage + launcherActivity;
			}
			endRetryCounter = 3;
			// Called before launchUserActivity, so tracking is in place when the launched activity
			// is created.
			DorveniaApiClient.startAutoAppTimeTracker(getApplication(), appId);
			
			if(isTestMode) {
				DorveniaApiClient.enableDebugLogging(DEBUG_TAG, true);
			}
			launchUserActivity();
			// Finishing keeps this activity out of the back stack, so Back from the launched
			// activity does not return here.
			finish();
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Error", e);
			showErrorMsg();
		}
	}

	/**
	 * The dialog's single button opens the feedback screen and then dismisses the dialog.
	 */
	private void showErrorMsg() {
		UXUtil.createLockDialog(this, "Dorvenia did not get initialized. Please contact support.", "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	UXUtil.openFeedback(DorveniaLauncherActivity.this);
            	dialog.dismiss();
            }
        }).show();
	}

	private void launchUserActivity() {
		Log.d(DEBUG_TAG, "Launching app activity");
		Intent startMainActivity = new Intent();
		// The package comes from newPackage, while a relative class name was qualified with
		// origPackage; the two values may differ.
		ComponentName comp = new ComponentName(newPackage, launcherActivity);
		startMainActivity.setComponent(comp);
		// The explicit component chooses the target; the action is only extra data on the intent.
		startMainActivity.setAction(Intent.ACTION_VIEW);
		startActivity(startMainActivity);
	}
}
