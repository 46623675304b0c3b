/*
 * Handles the guest account through the per-process MelnotroController. Registration, wrap-up and
 * usage calls each run on a new thread. Registration posts its outcome back to the UI thread
 * through the activity. Usage outcomes go to the client's handleOnConsumeResult from the worker
 * thread. The plan checks run synchronously on the caller's thread and rethrow controller failures
 * as DorveniaException with a mapped code.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;

/**
 * The local SDK path, used when the Dorvenia app is not installed: a guest account on this
 * device, and plan and usage calls made through the in-process MelnotroController.
 */
class GuestAccountHandler {

	private static final String TAG = "Dorvenia-SDK/" + GuestAccountHandler.class.getSimpleName();

	private Activity mActivity;
	private String mAppKeyDigest;
	private DorveniaApiClient mDorvenia;

	GuestAccountHandler(Activity activity, String appKeyDigest, DorveniaApiClient dorvenia) {
		mActivity = activity;
		mAppKeyDigest = appKeyDigest;
		mDorvenia = dorvenia;
	}

	private MelnotroController getController() {
		// MelnotroFactory returns one controller per process, so every call here acts on the same
		// controller.
		return MelnotroFactory.createInstance(mActivity);
	}

	/**
	 * Registers the guest account (if there is no session yet) and authenticates the app on a
	 * background thread. Success completes the client's init; a failure is reported to the
	 * listener and shows the lock screen for its code.
	 */
	void guestRegister(final DorveniaApiClient.OnInitializeListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocking controller call, which is why it runs off the UI thread.
					getController().guestRegister(mAppKeyDigest, mActivity.getPackageName());
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDorvenia.onAccountRegistered(DorveniaApiClient.ACCOUNT_TYPE.GUEST, listener);
						}
					});
				} catch (final MelnotroException e) {
					Log.e(TAG, "Guest registration failed", e);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The listener learns the failure first, with the code mapped for the
							// client. The lock screen then gets the raw code; for example, 1501
							// gives LOCK_TYPE_PRODUCT_NOT_BROUGHT.
							mDorvenia.notifyInitializeFinishedListener(listener, new DorveniaResult(
									mDorvenia.mapResultCodeToDorveniaResultCode(e.getErrorCode()),
									e.getMessage()));
							mDorvenia.lockScreen(LockHandler.mapResultCodeToLockType(e.getErrorCode()),
									e.getErrorCode());
						}
					});
				}
			}
		}).start();
	}

	boolean isPlanSubscribed(String appKeyDigest, String productId) throws DorveniaException {
		try {
			// Runs on the caller's thread, unlike the usage calls, so a blocking controller call
			// blocks the caller.
			return getController().isPlanSubscribed(appKeyDigest, productId);
		} catch (MelnotroException e) {
			throw new DorveniaException(mDorvenia.mapResultCodeToDorveniaResultCode(e.getErrorCode()),
					e.getMessage(), e);
		}
	}

	boolean isFreePlanSubscribed(String appKeyDigest, String productId) throws DorveniaException {
		try {
			return getController().isFreePlanSubscribed(appKeyDigest, productId);
		} catch (MelnotroException e) {
			throw new DorveniaException(mDorvenia.mapResultCodeToDorveniaResultCode(e.getErrorCode()),
					e.getMessage(), e);
		}
	}

	void canConsume(String appKeyDigest, String productId, int units,
			DorveniaApiClient.OnConsumeListener listener) {
		runUsage(USAGE.CAN_CONSUME, appKeyDigest, productId, units, listener);
	}

	void consume(String appKeyDigest, String productId, int units,
			DorveniaApiClient.OnConsumeListener listener) {
		runUsage(USAGE.CONSUME, appKeyDigest, productId, units, listener);
	}

	void procure(String appKeyDigest, String productId, int units,
			DorveniaApiClient.OnConsumeListener listener) {
		runUsage(USAGE.PROCURE, appKeyDigest, productId, units, listener);
	}

	/**
	 * Flushes the guest's pending consume events and ends its session, on a background thread.
	 */
	void wrapUpGuestAccount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Fire and forget: a failure is only logged, and no caller learns of it.
					getController().wrapUpGuestAccount();
				} catch (MelnotroException e) {
					Log.e(TAG, "Guest account wrap up failed", e);
				}
			}
		}).start();
	}

	private enum USAGE {
		CAN_CONSUME, CONSUME, PROCURE
	}

	/**
	 * Runs the usage call on a background thread and hands its outcome, 0 or the
	 * MelnotroException's code, to the client's handleOnConsumeResult.
	 */
	private void runUsage(final USAGE usage, final String appKeyDigest, final String productId,
			final int units, final DorveniaApiClient.OnConsumeListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays 0 with "Success" unless the controller throws, in which case its code and
				// message replace them.
				int resultCode = 0;
				String message = "Success";
				try {
					MelnotroController controller = getController();
					if (usage == USAGE.CAN_CONSUME) {
						controller.canConsume(appKeyDigest, productId, units);
					} else if (usage == USAGE.CONSUME) {
						controller.consume(appKeyDigest, productId, units);
					} else {
						controller.procure(appKeyDigest, productId, units);
					}
				} catch (MelnotroException e) {
					resultCode = e.getErrorCode();
					message = e.getMessage();
				}
				// Called on the worker thread for both success and failure; PROCURE is flagged so
				// the client can tell it apart.
				mDorvenia.handleOnConsumeResult(clientProductId(productId), units, resultCode,
						message, listener, usage == USAGE.PROCURE);
			}
		}).start();
	}

	/**
	 * The client hands over the per-app app-time id ("<package>.apptime"), while
	 * handleOnConsumeResult expects the id as the client's caller gave it (".apptime"), since a
	 * procure it starts prefixes the package again.
	 */
	private String clientProductId(String productId) {
		String appTimeId = mActivity.getPackageName() + DorveniaApiClient.PRODUCT_APPTIME;
		// With package "com.dorvenia.example", "com.dorvenia.example.apptime" becomes the bare
		// PRODUCT_APPTIME; any other id passes through unchanged.
		return appTimeId.equals(productId) ? DorveniaApiClient.PRODUCT_APPTIME : productId;
	}
}
