package com.dorvenia.sdk.android;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

/**
 * Overview: Provides utility functions for publishers to manually
 * configure and use Dorvenia analytics functionality.
 * 
 * Sample implementation:
 * <pre>
 * public class AppTimeAnalyticsActivity extends Activity {

	DorveniaApiClient dorvenia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_time_analytics);

		dorvenia = DorveniaAppTimeHelper.onCreate(this,
				APIConstants.BASE64_APP_PUBLIC_KEY,
				getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		DorveniaAppTimeHelper.onResume(dorvenia, new OnInitializeListener() {

			@Override
			public void onInitializeFinished(DorveniaResult result) {
				Log.i("dorvenia", "onInitializeFinished:" + result);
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
}
 * </pre>
 *
 */
public class DorveniaAppTimeHelper {
	/**
	 * Shared by all clients. The last non-empty tag given to onCreate wins.
	 */
	private static String mLogTag;

	public static DorveniaApiClient onCreate(Activity activity,
			String base64AppPubKey, String logTag) {
		DorveniaApiClient dorvenia = new DorveniaApiClient(activity,
				base64AppPubKey);
		// A null or empty tag leaves debug logging as it was.
		if (!TextUtils.isEmpty(logTag)) {
			mLogTag = logTag;
			DorveniaApiClient.enableDebugLogging(mLogTag, true);
		}
		return dorvenia;
	}

	/**
	 * Same as passing no listener.
	 */
	public static void onResume(final DorveniaApiClient dorvenia) {
		onResume(dorvenia, null);
	}

	public static void onResume(final DorveniaApiClient dorvenia,
			final DorveniaApiClient.OnInitializeListener listener) {
		if (dorvenia != null) {
			dorvenia.initialize(new DorveniaApiClient.OnInitializeListener() {

				@Override
				public void onInitializeFinished(DorveniaResult result) {
					Log.d(mLogTag, "onInitializeFinished result: " + result);
					// The caller's listener runs first and for every result, before app time
					// starts.
					if(listener != null) {
						listener.onInitializeFinished(result);
					}
					// App time starts only on success. A failure to start is logged, not thrown to
					// the caller.
					if (result.isSuccess()) {
						try {
							dorvenia.startAppTime();
						} catch (DorveniaException e) {
							Log.wtf(mLogTag, e);
						}
					}
				}
			});
		}
	}

	public static void onPause(DorveniaApiClient dorvenia) {
		// A null client is ignored, so this may be called even if onCreate was skipped.
		if (dorvenia != null) {
			try {
				dorvenia.stopAppTime();
			} catch (DorveniaException e) {
				Log.wtf(mLogTag, e);
			}
		}
	}
	
	public static void onDestroy(DorveniaApiClient dorvenia) {
		if (dorvenia != null) {
			dorvenia.dispose();
		}
	}
}
