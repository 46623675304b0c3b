/*
 * Example host activity that passes each lifecycle callback to DorveniaAppTimeHelper, together
 * with the client it got back in onCreate. On resume it keeps the init result the SDK reports, so
 * ExampleRunner can read it. The app key is read from the package's meta-data under "appId".
 */
package com.dorvenia.example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorvenia.sdk.android.DorveniaApiClient;
import com.dorvenia.sdk.android.DorveniaApiClient.OnInitializeListener;
import com.dorvenia.sdk.android.DorveniaAppTimeHelper;
import com.dorvenia.sdk.android.DorveniaResult;

/**
 * The example app's launcher activity: the sample of DorveniaAppTimeHelper's javadoc. The app key is
 * the "appId" meta-data that DorveniaLauncherActivity also reads.
 */
public class ExampleActivity extends Activity {

	/**
	 * Set by onCreate, so every later lifecycle call depends on onCreate having run first;
	 * package-private so ExampleRunner can query it.
	 */
	DorveniaApiClient dorvenia;

	/**
	 * Null until the listener given in onResume fires; ExampleRunner polls it for that.
	 */
	DorveniaResult initResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dorvenia = DorveniaAppTimeHelper.onCreate(this, appKey(), getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		DorveniaAppTimeHelper.onResume(dorvenia, new OnInitializeListener() {

			@Override
			public void onInitializeFinished(DorveniaResult result) {
				Log.i("dorvenia", "onInitializeFinished:" + result);
				initResult = result;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		DorveniaAppTimeHelper.onPause(dorvenia);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DorveniaAppTimeHelper.onDestroy(dorvenia);
	}

	private String appKey() {
		try {
			return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("appId");
		} catch (PackageManager.NameNotFoundException e) {
			// Wrapping the checked exception lets appKey be called inline as an argument in
			// onCreate.
			throw new IllegalStateException(e);
		}
	}
}
