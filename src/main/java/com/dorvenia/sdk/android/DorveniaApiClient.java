package com.dorvenia.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melnotro.config.ConfigHandler;
import com.melnotro.sdk.android.remote.IRemoteInterface;
import com.melnotro.sdk.android.remote.IRemoteInterfaceCallback;
import com.melnotro.sdk.android.util.AnalyticsHandler;
import com.melnotro.sdk.android.util.Util;

import java.util.HashMap;
import java.util.Map;

public class DorveniaApiClient {

	/**
	 * Determine if debug logging is enabled or not
	 */
	private static boolean mDebugMode = false;

	/**
	 * For debug only, the log tag to append with all the logs.
	 */
	private static String mDebugTag = "Dorvenia-SDK";

	/**
	 * If initialization is done
	 */
	private boolean mInitDone = false;

	/**
	 * If dorvenia instance was disposed
	 */
	private boolean mDisposed = false;

	/**
	 * If asynchronous operation is in progress
	 */
	private boolean mAsyncInProgress = false;

	/**
	 * For debug logs, the description about the mAsyncInProgress operation
	 */
	private String mAsyncOperation = "";

	/**
	 * Main Activity of the APP
	 */
	Activity mActivity;

	/**
	 * Progress dialog
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * App public key base 64encoded
	 */
	private String mBase64AppPubKey;

	/**
	 * SHA1Digest to string of the base64 encoded app public key
	 */
	private String mAppKeyDigest;

	/**
	 * True if Dorvenia app is installed in device
	 */
	private boolean mIsDorveniaAppInstalled = false;

	/**
	 * true if we need to track app time automatically
	 */
	private boolean mIsAutoTrackTime = false;

	/**
	 * For devloper app time tracking
	 */
	private ManualAppTimeTracker mDeveloperAppTimeTracker;

	/**
	 * Guest Account handler to handle guest account related ops
	 */
	private GuestAccountHandler mGuestAcHandler;

	/**
	 * simple constructor.
	 * 
	 * @param activity
	 *            : MainActivity
	 * @param base64RSAPubKey
	 *            : Your RSA public key in Base64 encoded format
	 */
	public DorveniaApiClient(Activity activity, String base64RSAPubKey) {
		Util.checkNotNull(activity, "activity");
		Util.checkNotNull(base64RSAPubKey, "App public key");
		try {
			mActivity = activity;
			mBase64AppPubKey = base64RSAPubKey;

			// This throws exception
			Security.generatePublicKey(base64RSAPubKey);
			// The digest of the key's UTF-8 bytes identifies the app in every service and
			// guest-account call.
			mAppKeyDigest = Security.generateSHA1Digest(base64RSAPubKey
					.getBytes("UTF-8"));
			mDeveloperAppTimeTracker = new ManualAppTimeTracker(this);
			mGuestAcHandler = new GuestAccountHandler(mActivity,
					mAppKeyDigest, this);
			logDebug("Dorvenia object created.");

		} catch (Exception e) {
			// When the key is rejected, the tracker and guest handler stay null, so the object is
			// marked disposed. LockActivity is started with code 2101.
			Log.wtf(mDebugTag, e);
			lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_APP_CONFIG, 2101);
			mDisposed = true;
		}
	}

	// INITIALIZE=============================================

	/**
	 * Starts setup of Dorvenia. Need to call initialize before using the Dorvenia
	 * instance.
	 * 
	 * @param listener
	 *            A listener object to notify when setup is complete
	 */
	public void initialize(final OnInitializeListener listener) {
		logInfo("STARTING DORVENIA INIT >>>");

		// Check for lock screen first
		if (!checkScreenOn()) {
			logDebug("Screen is not On. Ignoring dorvenia init");
			return;
		}

		boolean isNowDorveniaAppInstalled = Util
				.isDorveniaAppAvailable(mActivity);
		// The install state decides between the remote-service path and the guest path. If the
		// Dorvenia app was installed or removed since the last init, the earlier init belongs to
		// the other path and is cleared so setup runs again.
		if (mIsDorveniaAppInstalled != isNowDorveniaAppInstalled) {
			setInitDone(false);
			mIsDorveniaAppInstalled = isNowDorveniaAppInstalled;
		}

		// dispose() clears mInitDone, so a disposed object never takes the "already done" branch
		// and reaches the disposed check instead.
		if (isInitDone()) {
			logDebug("Thanks but init already done.");
			dismissProgressDialog();
			notifyInitializeFinishedListener(listener, new DorveniaResult(0,
					"Init already done."));
		} else if (isDisposed()) {
			notifyInitializeFinishedListener(listener, new DorveniaResult(
					1002,
					"Object already disposed"));
		}

		else if (mIsDorveniaAppInstalled) {
			followRemoteServicePath(listener);
		} else {
			followLocalSDKPath(listener);
		}
	}

	@SuppressLint("NewApi")
	private boolean checkScreenOn() {
		PowerManager powerManager = (PowerManager) mActivity
				.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20, so older devices fall back to isScreenOn. The runtime
		// check is why the NewApi lint is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return powerManager.isInteractive();
		} else {
			return powerManager.isScreenOn();
		}
	}

	/**
	 * Start the interaction to create a Guest Account
	 * 
	 * @param listener
	 */
	private void followLocalSDKPath(final OnInitializeListener listener) {
		logInfo("Following Local SDK path >>>");
		showProgressDialog();
		mGuestAcHandler.guestRegister(listener);
	}

	private void followRemoteServicePath(final OnInitializeListener listener) {
		logInfo("Following Remote Service path >>>");
		// If a binding from an earlier call is still live, only authentication is repeated; no new
		// bind is made.
		if (mService != null) {
			try {
				doRemoteServiceAppAuth(listener);
			} catch (RemoteException e) {
				Log.wtf("Dorvenia-SDK", e);
				notifyInitializeFinishedListener(listener, new DorveniaResult(
						2003,
						"Dorvenia service remote error. Try reopening the app"));
				lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_INIT_FAILED, 2104);
			}
		}

		else {

			// A binding from an earlier call that never connected, or that was disconnected, is
			// released before the new one replaces it.
			if (mServiceConn != null) {
				mActivity.unbindService(mServiceConn);
			}
			mServiceConn = new ServiceConnection() {
				public void onServiceDisconnected(ComponentName name) {
					logDebug("Melnotro service disconnected.");
					// Clearing mService makes the next initialize create a fresh binding instead
					// of calling a dead interface.
					mService = null;
					setInitDone(false);
					notifyInitializeFinishedListener(
							listener,
							new DorveniaResult(
									2002,
									"Dorvenia service disconnected. Try reopening the app"));
					lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_SERVICE_DISCONNECTED,
							2102);
				}

				public void onServiceConnected(ComponentName name,
						IBinder service) {
					try {
						// The bind can complete after dispose(). The connection is then ignored so
						// no auth or lock screen runs on a released object.
						if (mDisposed) {
							return;
						}

						// Only a binding to the package com.dorvenia.app.mgmt is accepted. Anything
						// else is reported as 3004 and locks the app.
						logDebug("Melnotro service connected. name: "
								+ name.getPackageName());

						// Security: we are connected to the wrong service
						if (!"com.dorvenia.app.mgmt"
								.equals(name.getPackageName())) {

							notifyInitializeFinishedListener(listener,
									new DorveniaResult(
											3004,
											"Service connected to wrong app. Aborting"));
							lockScreen(
									LockHandler.LOCK_TYPE.LOCK_TYPE_INSTALL,
									2103);
						}

						else {

							// Now we are connected to the Melnotro app service
							mService = IRemoteInterface.Stub
									.asInterface(service);
							doRemoteServiceAppAuth(listener);
						}
					} catch (RemoteException e) {
						Log.wtf("Dorvenia-SDK", e);
						notifyInitializeFinishedListener(
								listener,
								new DorveniaResult(
										2003,
										"Dorvenia service remote error. Try reopening the app"));
						lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_INIT_FAILED,
								2104);
					}
				}
			};
			showProgressDialog();
			Intent serviceIntent = new Intent(IRemoteInterface.class.getName());
			// The explicit package pins the bind to the Dorvenia app. Android 5.0 and later also
			// reject bindService with an implicit intent.
			serviceIntent.setPackage("com.dorvenia.app.mgmt");
			boolean flag = mActivity.bindService(serviceIntent, mServiceConn,
					Context.BIND_AUTO_CREATE);
			logDebug("Dorvenia service bound requested: " + flag);
		}
	}

	void notifyInitializeFinishedListener(
			final OnInitializeListener listener,
			final DorveniaResult dorveniaResult) {
		// Results are posted to the UI thread. They are dropped when there is no listener or after
		// dispose(), which nulls mActivity.
		if (listener != null && mActivity != null && !mDisposed) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onInitializeFinished(dorveniaResult);
				}
			});

		}
	}

	/**
	 * Check if initialization completed and if dorvenia can be used.
	 * 
	 * @return boolean - true is initialization done else return false
	 */
	public boolean isInitDone() {
		return mInitDone;
	}

	/**
	 * Check if dorvenia object is disposed. This could happen in error cases
	 * 
	 * @return boolean - true if disposed, false otherwise.
	 */
	public boolean isDisposed() {
		return mDisposed;
	}

	void setInitDone(boolean isInitDone) {
		mInitDone = isInitDone;
	}

	/**
	 * Disposes of the object so that resources are released leaks. Only call
	 * this after the object is no longer needed.
	 */
	public void dispose() {
		logDebug("Disposing.");
		// mServiceConn is only set on the remote path, so guest-path clients skip the unbind.
		if (mServiceConn != null && mActivity != null) {
			logDebug("Unbinding dorvenia service.");
			mActivity.unbindService(mServiceConn);
		}

		dismissProgressDialog();

		// Unbinding and dismissing must happen before mActivity is nulled, because both need it.
		// Afterwards every notify helper drops its result.
		mDisposed = true;
		mInitDone = false;
		mActivity = null;
		mServiceConn = null;
		mService = null;
		mIsAutoTrackTime = false;
		mIsDorveniaAppInstalled = false;
		mGuestAcHandler = null;
		LockHandler.disposeDorveniaApiClient();
	}

	// ////////////////////
	// == AUTO APP TIME ==
	// ////////////////////

	/**
	 * Start automatic app time tracking for an app.
	 * <p>
	 * IMPORTANT: You need to call this method with the android Application
	 * object (android.app.Application)
	 * <p>
	 * To do this add a method definition in your Application class and call this
	 * method fron there. For example
	 * 
	 * 
	 * <code>
		* <in your android manifest file> <br>
		* &lt;application
		* android:name=".MyApplication"  <br>
		* .......
		* 
		* <br>
		* <br>
		* <hr>
		* public class MyApplication extends Application {
		* 
		* @Override public void onCreate() { super.onCreate();
		*           DorveniaApiClient.enableDebugLogging(true);
		* 
		*           // CALLING DORVENIA DEVELOPER SDK METHOD FOR AUTO TRACKING
		*           DorveniaApiClient.startAutoAppTimeTracker(this, FREE_KEY);
		*           }
		* }
	 * </code>
	 * 
	 * @param application
	 *            Android application object
	 * @param base64RSAPubKey
	 *            Dorvenia public key in base64 encoded format.
	 */
	public static void startAutoAppTimeTracker(Application application,
			String base64RSAPubKey) {
		logDebug("Entering trackAppTime");
		AutoAppTimeTracker.start(application, base64RSAPubKey);

	}

	/**
	 * Stop auto app time tracking. This stops any running auto tracking.
	 * 
	 * @param application
	 *            : Android application. This application should be the same
	 *            application that you passed when starting this application
	 */
	public static void stopAutoAppTimeTracker(Application application) {
		AutoAppTimeTracker.stop(application);
	}

	private void notifyTrackAppTimeFinishedListener(
			final onTrackAppTimeListener listener,
			final DorveniaResult dorveniaResult) {
		if (listener != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onTrackAppTimeFinished(dorveniaResult);
				}
			});

		}
	}

	public static final String PRODUCT_APPTIME = ".apptime";

	public void startAppTime() throws DorveniaException {
		logDebug("Entering startAppTime");
		checkNotDisposed();
		checkInitDone("startAppTime");
		doAppTimeTracking(false, null);
	}

	public void stopAppTime() throws DorveniaException {
		logDebug("Entering stopAppTime");
		mDeveloperAppTimeTracker.stopAppTime();
	}

	/**
	 * Checks if the current device has a paid subscription to the specified
	 * product or not.
	 * 
	 * @param productId
	 * @return
	 */
	public boolean isPlanSubscribed(String productId) throws DorveniaException {
		logDebug("Enter isPlanSubscribed");
		checkNotDisposed();
		checkInitDone("isPlanSubscribed");
		// With the Dorvenia app installed the remote service answers. Otherwise the guest account
		// handler does. RemoteException is rethrown as DorveniaException 2003.
		if (mIsDorveniaAppInstalled) {
			try {
				return mService.isPlanSubscribed(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId));
			} catch (RemoteException e) {
				throw new DorveniaException(
						2003, e.getMessage(),
						e);
			}
		} else {
			return mGuestAcHandler.isPlanSubscribed(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId));
		}
	}

	/**
	 * Checks if the current device has a paid subscription to the specified
	 * product or not.
	 * <p>
	 * Note: This is an asynchronous method and can be called from the main UI
	 * thread.
	 * 
	 * @param productId
	 *            = The actual product id defined in the Dorvenia backend.
	 * @param listener
	 *            = This object would be notified with about the status of the
	 *            request.
	 */
	public void isPlanSubscribedAsync(final String productId,
			final OnAsyncOperationListener listener) {
		// Thread that will do the job for us
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Let's do the job
				try {
					// Each call starts its own thread. true maps to 0, false to 4002, and any
					// exception to 1001 carrying its message. The result is delivered on the UI
					// thread.
					boolean result = isPlanSubscribed(productId);
					if (result) {
						notifyAsyncOperationListener(listener,
								new DorveniaResult(0,
										"product enabled"));
					}

					else {
						notifyAsyncOperationListener(
								listener,
								new DorveniaResult(
										4002,
										"product disabled"));
					}

				} catch (Exception e) {
					notifyAsyncOperationListener(
							listener,
							new DorveniaResult(1001, e
									.getMessage()));
				}
			}
		}).start();
	}

	/**
	 * Check if the current device has actively subscribed for a free product
	 * plan.
	 * 
	 * Note: This method would trigger synchronous network calls and should be
	 * called from a background thread.
	 * <p>
	 * Use {@link #isFreePlanSubscribedAsync(String, OnAsyncOperationListener)}
	 * instead to asynchronously.
	 * 
	 * @param productId
	 *            = The actual product id defined in the Dorvenia backend.
	 * @return
	 */
	public boolean isFreePlanSubscribed(String productId)
			throws DorveniaException {
		logDebug("Enter isFreePlanSubscribed");
		checkNotDisposed();
		checkInitDone("isFreePlanSubscribed");
		if (mIsDorveniaAppInstalled) {
			try {
				return mService.isFreePlanSubscribed(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId));
			} catch (RemoteException e) {
				throw new DorveniaException(
						2003, e.getMessage(),
						e);
			}
		} else {
			return mGuestAcHandler.isFreePlanSubscribed(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId));
		}
	}

	/**
	 * Check if the current device has actively subscribed for a free product
	 * plan.
	 * <p>
	 * Note: This is an asynchronous method and can be called from the main UI
	 * thread.
	 * 
	 * @param productId
	 *            = The actual product id defined in the Dorvenia backend.
	 * @param listener
	 *            = This object would be notified with about the status of the
	 *            request.
	 */
	public void isFreePlanSubscribedAsync(final String productId,
			final OnAsyncOperationListener listener) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// This uses the same mapping as isPlanSubscribedAsync: 0 enabled, 4002
					// disabled, 1001 on any exception.
					boolean result = isFreePlanSubscribed(productId);
					if (result) {
						notifyAsyncOperationListener(listener,
								new DorveniaResult(0,
										"product enabled"));
					}

					else {
						notifyAsyncOperationListener(
								listener,
								new DorveniaResult(
										4002,
										"product disabled"));
					}

				} catch (Exception e) {
					Log.wtf(mDebugTag, e);
					notifyAsyncOperationListener(
							listener,
							new DorveniaResult(1001, e
									.getMessage()));
				}
			}
		}).start();
	}

	private void notifyAsyncOperationListener(
			final OnAsyncOperationListener listener,
			final DorveniaResult dorveniaResult) {
		if (mActivity != null && listener != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listener.onAsyncOperationFinished(dorveniaResult);
				}
			});
		}
	}

	private OnPlanSubscribeListener mOnSubscribeListener;

	/**
	 * Start the plan subscription flow from the provided activity.<br>
	 * This should be called from the main UI thread and will notify the
	 * {@link OnPlanSubscribeListener#onPlanSubscribeFinished(DorveniaResult)}
	 * with the state.
	 * 
	 * @param activity
	 *            = The current activity within your app that is making the
	 *            request
	 * @param productId
	 *            = The actual product id defined in the Dorvenia backend
	 * @param listener
	 *            = This listener object would be notified when plan subscribe
	 *            is done and it is mandatory.
	 */
	public void startPlanSubscribeFlow(final Activity activity,
			final String productId, final OnPlanSubscribeListener listener) {

		try {
			this.mOnSubscribeListener = listener;

			// Show the welcome screen

			showPlanScreen(activity, productId, true);
		} catch (Exception e) {
			Log.wtf("Dorvenia-SDK", e);
			// This resets the async marker so a later flagStartAsync is not rejected.
			flagEndAsync();

			if (listener != null)
				notifyPlanSubscribeListener(listener, new DorveniaResult(
						1001,
						"Failed to start the product screen."));
		}
	}

	private void notifyPlanSubscribeListener(
			final OnPlanSubscribeListener listener,
			final DorveniaResult dorveniaResult) {
		if (mActivity != null && listener != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listener.onPlanSubscribeFinished(dorveniaResult);
				}
			});
		}
	}

	/**
	 * Checks if the units of the property have been accrued and notifies the
	 * onConsumeFinished method of the provided listener object with the result.
	 * No actual consumption happens here. So its up to the caller to do
	 * consumption when it gets the result as success. <br>
	 * This is asynchronous and will notify the
	 * {@link OnConsumeListener#onConsumeFinished(DorveniaResult)} with the
	 * state. The {@link OnConsumeListener} object should do any further work
	 * needed to actually consume the accrued usage/property.
	 * 
	 * @param productId
	 *            = The actual product id defined in the Dorvenia backend
	 * @param listener
	 *            = This listener object would be notified
	 */
	void canConsume(final String productId, final OnConsumeListener listener) {
		if (isDisposed()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					1002,
					"Object already disposed"));
		}

		else if (!isInitDone()) {
			notifyConsumeFinishedListener(
					listener,
					new DorveniaResult(1003,
							"Object not initialized. Call initialize() first."));
		} else {
			logInfo("Enter canConsume, productId: " + productId);
			// App-time products are checked 60 units at a time; every other product uses 1 unit.
			final int units = isAppTimeProduct(productId) ? 60 : 1;
			if (mIsDorveniaAppInstalled) {

				// Make a request
				try {
					mService.canConsume(mAppKeyDigest,
							modifyIfAppTimeProduct(mActivity, productId),
							units, new IRemoteInterfaceCallback.Stub() {

								@Override
								public void onComplete(int resultCode,
										String message, String data)
										throws RemoteException {
									logDebug("canConsume onComplete, resultCode:"
											+ resultCode
											+ " ,message: "
											+ message
											+ " ,data: " + data);
									// The callback arrives on a binder thread.
									// handleOnConsumeResult posts the listener call to the UI
									// thread.
									handleOnConsumeResult(productId, units,
											resultCode, message, listener, false);

								}
							});
				} catch (RemoteException e) {
					notifyConsumeFinishedListener(listener, new DorveniaResult(2003,
							e.getMessage()));
				}
			} else {
				mGuestAcHandler.canConsume(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId), units,
						listener);
			}

		}
	}

	/**
	 * Consumes the accrued property usage from the database. No need to check
	 * using canConsume. Notifies the Callback with the state of this operation.
	 * 
	 * @param productId
	 *            - the identifier of the Product in the Store
	 * @param listener
	 *            - the callback that this module would do any property
	 *            consumption
	 */
	void consume(String productId, final OnConsumeListener listener) {
		// This uses the same unit rule as canConsume: 60 for app-time products, 1 otherwise.
		int units = isAppTimeProduct(productId) ? 60 : 1;
		consume(productId, units, listener);
	}

	/**
	 * Consumes the accrued property usage from the database. No need to check
	 * using canConsume.
	 * 
	 * @param productId
	 *            - the identifier of the Product in the Store
	 * @param listener
	 *            - the callback that this module would do any property
	 *            consumption
	 */
	void consume(final String productId, final int units,
			final OnConsumeListener listener) {
		logInfo("Enter consume, productId: " + productId + ", units: " + units);
		Util.checkNotNull(productId, "productId");
		// With zero units the method returns before any check and the listener is never called.
		// Callers waiting on it get no result. Negative values are passed on unchanged.
		if (units == 0) {
			return;
		}
		if (isDisposed()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					1002,
					"Object already disposed"));
		}

		else if (!isInitDone()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					1003,
					"Object not initialized. Call initialize() first."));

		}

		else if (mIsDorveniaAppInstalled) {

			try {
				mService.consume(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId), units,
						new IRemoteInterfaceCallback.Stub() {

							@Override
							public void onComplete(int resultCode,
									String message, String data)
									throws RemoteException {
								logDebug("consume onComplete, resultCode:"
										+ resultCode + " ,message: " + message
										+ " ,data: " + data);
								handleOnConsumeResult(productId, units,
										resultCode, message, listener, false);

							}
						});
			} catch (RemoteException e) {
				notifyConsumeFinishedListener(listener, new DorveniaResult(2003,
						e.getMessage()));
			}
		} else {
			mGuestAcHandler.consume(mAppKeyDigest,
					modifyIfAppTimeProduct(mActivity, productId), units,
					listener);
		}
	}

	void handleOnConsumeResult(final String productId, int units,
			final int resultCode, final String message,
			final OnConsumeListener listener, boolean isProcure) {
		logInfo("Enter handleOnConsumeResult ==> productId: " + productId
				+ ", units: " + units + " resultCode: " + resultCode
				+ " message: " + message);
		int result;
		// Backend codes are translated to SDK result codes. For app-time products each failure
		// also raises a lock screen. Other products only get the translated result.
		switch (resultCode) {
		case 0:
			result = 0;
			break;

		case 201:
			result = 1006;
			if (isAppTimeProduct(productId))
				lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_NO_DATA_CONNECTION,
						resultCode);
			break;

		case 1208:
			result = 1007;
			if (isAppTimeProduct(productId))
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED,
						resultCode);
			break;

		case 1501:
			result = 4002;
			if (isAppTimeProduct(productId))
				lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_PRODUCT_NOT_BROUGHT,
						resultCode);
			break;

		case 1602:
			result = 5002;
			if (isAppTimeProduct(productId))
				lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_INSUFFICIENT_BALANCE,
						resultCode);
			break;

		// Code 1632 on an app-time product gets one procure attempt before the failure is
		// reported. The procure callback passes isProcure = true, so a second 1632 falls through
		// to a plain 5005 instead of looping.
		case 1632:
			result = 5005;
			// Try to procure the units before reporting failure
			if (isAppTimeProduct(productId) && !isProcure) {
				// If procure succeeds, the original consume is reported as success (0). If it
				// fails, the result is 5002 and the lock screen shows the original 1632 code, not
				// the procure code.
				procure(productId, units, new OnConsumeListener() {

					@Override
					public void onConsumeFinished(DorveniaResult result) {
						if (result.isSuccess())
							notifyConsumeFinishedListener(listener,
									new DorveniaResult(
											0,
											message));
						else {
							notifyConsumeFinishedListener(listener,
									new DorveniaResult(
											5002,
											message));
							if (isAppTimeProduct(productId))
								lockScreen(
										LockHandler.LOCK_TYPE.LOCK_TYPE_INSUFFICIENT_BALANCE,
										resultCode);
						}

					}
				});
				// This return skips the shared notify below, so the listener receives exactly one
				// result, the one from the procure callback.
				return;
			}

			break;

		case 1633:
			result = 5006;
			if (isAppTimeProduct(productId))
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED,
						resultCode);
			break;

		default:
			result = 5004;
			if (isAppTimeProduct(productId))
				lockScreen(
						LockHandler.LOCK_TYPE.LOCK_TYPE_CONSUMPTION_NOT_ALLOWED,
						resultCode);
			break;
		}

		notifyConsumeFinishedListener(listener, new DorveniaResult(result,
				message));
	}

	private void notifyConsumeFinishedListener(
			final OnConsumeListener listener, final DorveniaResult dorveniaResult) {
		if (listener != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onConsumeFinished(dorveniaResult);
				}
			});
		}
	}

	/**
	 * Not exposed by Dorvenia at present.
	 * Subtracts the usage units from the databse even if the units accrued is
	 * 0. The units is subtracted from the database regardless of whether or not
	 * the units accured is 0.
	 * 
	 * @param productId
	 *            - the identifier of the Product in the Store
	 * @param units
	 *            - the units to be subtracted and handed over to the callback
	 * @param listener
	 *            - the callback that is called with the result.
	 */
	void procure(final String productId, final int units,
			final OnConsumeListener listener) {
		Util.checkNotNull(productId, "productId");
		// With zero units the method returns silently, as in consume, and the listener receives
		// nothing.
		if (units == 0) {
			return;
		}
		if (isDisposed()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					1002,
					"Object already disposed"));
		}

		else if (!isInitDone()) {
			notifyConsumeFinishedListener(listener, new DorveniaResult(
					1003,
					"Object not initialized. Call initialize() first."));

		}

		else {
			logInfo("Enter procure, productId: " + productId + ", units: "
					+ units);
			if (mIsDorveniaAppInstalled) {
				try {
					mService.procure(mAppKeyDigest,
							modifyIfAppTimeProduct(mActivity, productId), units,
							new IRemoteInterfaceCallback.Stub() {

								@Override
								public void onComplete(int resultCode,
										String message, String data)
										throws RemoteException {
									logDebug("consume onComplete, resultCode:"
											+ resultCode
											+ " ,message: "
											+ message
											+ " ,data: " + data);
									handleOnConsumeResult(productId, units,
											resultCode, message, listener, true);

								}
							});
				} catch (RemoteException e) {
					notifyConsumeFinishedListener(listener, new DorveniaResult(2003,
							e.getMessage()));
				}
			} else {
				mGuestAcHandler.procure(mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, productId), units,
						listener);
			}
		}
	}

	/**
	 * Enables or disable the logging. By default logging is set to false and
	 * must be enabled for any logging to work.
	 * 
	 * @param enableLog
	 *            if true logging will be enabled otherwise disabled
	 */
	public static void enableDebugLogging(boolean enableLog) {
		// The flag is static, so it applies to every client instance in the process.
		mDebugMode = enableLog;
	}

	/**
	 * A more customised way to enable logging for better traceability along
	 * with any application logs. This allows you to define at your activity
	 * level the logging string(symbol) that you require and filter through that
	 * string while running logcat.
	 * 
	 * @param tag
	 *            String tag that you would like to see before all logs made by
	 *            the Dorvenia SDK.
	 * @param enableLog
	 *            if true logging will be enabled otherwise disabled
	 */
	public static void enableDebugLogging(String tag, boolean enableLog) {
		mDebugTag = tag;
		mDebugMode = enableLog;
	}

	/**
	 * Return the sdk version
	 * 
	 * @return
	 */
	public String getSDKVersion() {
		return "0.0.1";
	}

	/**
	 * Return the sdk api level
	 * 
	 * @return
	 */
	public int getSDKAPILevel() {
		return 1;
	}

	/**
	 * Called from when response received. Can be directly called by developer
	 * if it is activated by activating onActivityResult method in necessary
	 * activity
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 * @throws DorveniaException
	 */
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data) throws DorveniaException {
		logDebug("handleActivityResult, requestCode: " + requestCode
				+ ", resultCode: " + resultCode + ", data: " + data);

		// Only request code 3004 from showPlanScreen is handled. Other codes return false so the
		// host can process them. For 3004 this throws if the object is disposed or init is not
		// done.
		if (requestCode == 3004) {
			checkNotDisposed();
			checkInitDone("handleActivityResult");
			flagEndAsync();
			DorveniaResult result;

			if (resultCode == Activity.RESULT_OK) {
				result = new DorveniaResult(0,
						"Success");
				// The listener stored by the last startPlanSubscribeFlow receives the result:
				// RESULT_OK gives 0, RESULT_CANCELED gives 1004, and anything else gives 4003.
				notifyPlanSubscribeListener(mOnSubscribeListener, result);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				logDebug("Plan choose canceled - Response: ");
				result = new DorveniaResult(1004,
						"User canceled.");
				notifyPlanSubscribeListener(mOnSubscribeListener, result);
			} else {
				logDebug("Unknown purchase response");
				result = new DorveniaResult(
						4003,
						"Error - Unknow response during plan selection.");
				notifyPlanSubscribeListener(mOnSubscribeListener, result);
			}
			return true;
		} else {
			return false;
		}
	}

	enum ACCOUNT_TYPE {
		GUEST, DORVENIA,
	}

	// Helpers...........................

	// Helpers to be used within the library

	static void logDebug(String message) {
		if (mDebugMode)
			Log.d(mDebugTag, message);
	}

	static void logInfo(String message) {
		if (mDebugMode)
			Log.i(mDebugTag, message);
	}

	static void logError(String message) {
		if (mDebugMode)
			Log.e(mDebugTag, message);
	}

	/**
	 * Unlike the other helpers, this logs even when debug mode is off.
	 */
	static void logError(Throwable e) {
		Log.wtf(mDebugTag, e);
	}

	static void logWarn(String message) {
		if (mDebugMode)
			Log.w(mDebugTag, message);
	}

	void checkNotDisposed() throws DorveniaException {
		if (mDisposed)
			throw new DorveniaException(1002,
					"Melnotro was disposed of, so it cannot be used.");
	}

	void checkInitDone(String operation) throws DorveniaException {
		if (!isInitDone()) {
			logError("Illegal state for operation (" + operation
					+ "): Melnotro is not set up.");
			throw new DorveniaException(
					1003,
					"Melnotro is not set up. Can't perform operation: "
							+ operation);
		}
	}

	/**
	 * Only one async operation may be flagged at a time. A second one throws 1001 and names the
	 * operation already running.
	 */
	void flagStartAsync(String operation) throws DorveniaException {
		if (mAsyncInProgress)
			throw new DorveniaException(
					1001,
					"Can't start async operation ("
							+ operation
							+ ") because another async operation("
							+ mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * This clears the marker unconditionally, even if no operation was flagged.
	 */
	void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void doRemoteServiceAppAuth(final OnInitializeListener listener)
			throws RemoteException {
		// Init succeeds only if the service returns 0 and the returned data passes the signature
		// check. A bad signature reports 3005 and locks the app with code 1432.
		mService.appAuth(mAppKeyDigest, "1234", null,
				new IRemoteInterfaceCallback.Stub() {

					@Override
					public void onComplete(int resultCode, String message,
							String data) throws RemoteException {
						logDebug("doAppAuth onComplete resultCode: "
								+ resultCode + ", message:" + message
								+ ", data: " + data);
						if (resultCode == 0) {
							if (checkSignature(data)) {
								onAccountRegistered(ACCOUNT_TYPE.DORVENIA,
										listener);
							} else {

								notifyInitializeFinishedListener(listener,
										new DorveniaResult(
												3005,
												"Signature not valid"));
								lockScreen(
										LockHandler.LOCK_TYPE.LOCK_TYPE_SIGNATURE_INVALID,
										1432);
							}
						}

						else {
							// Every non-zero backend code is reported through
							// mapResultCodeToDorveniaResultCode. The lock type and shown code are
							// taken from the raw backend code.
							notifyInitializeFinishedListener(listener,
									new DorveniaResult(mapResultCodeToDorveniaResultCode(resultCode),
											message));
							lockScreen(LockHandler.mapResultCodeToLockType(resultCode),
									resultCode);
						}
					}
				});
	}

	private void initGesture() {
		GestureHelper.getInstance(mActivity.getApplicationContext())
				.addGestureView(mActivity, mService, mAppKeyDigest,
						modifyIfAppTimeProduct(mActivity, PRODUCT_APPTIME));

	}

	/**
	 * When account is registered and verified successfully. It should not be
	 * called directly. Should be called from the child class. This ensures that
	 * the dorvenia system is good for go and deivce has some link with the
	 * Dorvenia network.<br>
	 * Sets up the mInitDone to true, changes the initialization listener and
	 * call for event to this listener<br>
	 * Also it calls for the welcome screen if necessary.
	 * 
	 * @param acType
	 * @param listener
	 */
	void onAccountRegistered(ACCOUNT_TYPE acType,
			final OnInitializeListener listener) {
		logDebug("Yippee, Account registration and security check succesfull, a/c type: "
				+ acType);
		// Init is flagged done before the welcome screen can start. onActivityResult rejects
		// request 3004 while init is not done.
		setInitDone(true);
		dismissProgressDialog();
		boolean isWelcomeScreenShown = checkForWelcomeScreen();

		// On the first run checkForWelcomeScreen returns true, and the init listener is not called
		// here.
		if (!isWelcomeScreenShown)
			notifyInitializeFinishedListener(listener, new DorveniaResult(
					0, "Init successful."));
		// The guest account is wrapped up only once a Dorvenia account has been verified.
		if(acType == ACCOUNT_TYPE.DORVENIA && mGuestAcHandler != null)
			mGuestAcHandler.wrapUpGuestAccount();
	}

	/**
	 * Any exception, for example when no fingerprint can be read for com.dorvenia.app.mgmt, makes
	 * the signature count as invalid.
	 */
	boolean checkSignature(String response) {

		try {
			// Get the dorvenia app certificate fingerprint
			String data = Security.getCertificateFingerprint(mActivity,
					"com.dorvenia.app.mgmt");
			return Security.verifyAppAuthSignature(mBase64AppPubKey,
					data, response);

		} catch (Exception e) {
			logError(e);
		}

		return false;
	}

	/**
	 * App-time product ids are made per-app by prefixing the host package name. For example,
	 * package "com.example.game" with ".apptime" becomes "com.example.game.apptime". Other ids
	 * pass through unchanged.
	 */
	private String modifyIfAppTimeProduct(Activity activity, String productId) {
		return isAppTimeProduct(productId) ? activity.getPackageName()
				+ productId : productId;
	}

	/**
	 * This is a plain suffix match, so a null productId throws NullPointerException here and in
	 * every caller that routes through it.
	 */
	private boolean isAppTimeProduct(String productId) {
		return productId.endsWith(PRODUCT_APPTIME);
	}

	void setAutoTrackTime(boolean isAuto) {
		mIsAutoTrackTime = isAuto;
	}

	/**
	 * The check runs on a new thread. Tracking starts only if canConsume succeeds. On failure, a
	 * lock screen for app-time products is the only visible outcome.
	 */
	private void doAppTimeTracking(final boolean isAuto,
			final onTrackAppTimeListener listener) {
		// Now lets check the consume
		showProgressDialog();
		mIsAutoTrackTime = isAuto;
		mOnTrackAppTimeListener = listener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				canConsume(PRODUCT_APPTIME, new OnConsumeListener() {

					@Override
					public void onConsumeFinished(DorveniaResult result) {
						logDebug("canConsume onConsumeFinished result:" + result);
						dismissProgressDialog();
						if (result.isSuccess())
							startTrackingAppTime(isAuto, listener);
					}
				});
			}
		}).start();
	}

	private void startTrackingAppTime(boolean isAuto,
			onTrackAppTimeListener listener) {
		// Auto mode registers the Application-level tracker with the same key and reports success.
		// Manual mode hands off to the developer tracker and notifies no listener.
		if (isAuto) {
			startAutoAppTimeTracker(mActivity.getApplication(), mBase64AppPubKey);
			notifyTrackAppTimeFinishedListener(listener, new DorveniaResult(0,
					"Success in auto tracking"));
		} else {
			mDeveloperAppTimeTracker.startAppTime();
		}
	}

	private onTrackAppTimeListener mOnTrackAppTimeListener;

	/**
	 * Fire request for plan subscription
	 */
	void requestForPlanSubscribeFlow() {
		// The plan result is only logged here, never passed on.
		startPlanSubscribeFlow(mActivity, PRODUCT_APPTIME,
				new OnPlanSubscribeListener() {

					@Override
					public void onPlanSubscribeFinished(DorveniaResult result) {
						logDebug("OnPlanSelectFinishedListener, result: "
								+ result);
					}
				});
	}

	/**
	 * This runs once per install, keyed on the default preference "isWelcomeScreenShown". The flag
	 * is written true whether or not the config lets the screen show, so it returns true on the
	 * first run and false afterwards. It also returns false on any exception.
	 */
	private boolean checkForWelcomeScreen() {
		boolean called = true;
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mActivity);
			boolean isWelcomeScreenShown = pref.getBoolean(
					"isWelcomeScreenShown", false);
			logDebug("isWelcomeScreenShown: " + isWelcomeScreenShown);

			if (!isWelcomeScreenShown) {

				Map<String, String> map = new HashMap<String, String>();
				map.put(AnalyticsHandler.APP_ID, mActivity.getPackageName());
				// fire analytics for app initialization.
				AnalyticsHandler.logEvent(AnalyticsHandler.SDK_DEV_APP_INITIALISED, map);

				if (ConfigHandler.getConfig().getDevSDK()
						.isShowWelcomeScreen())
					showPlanScreen(mActivity, PRODUCT_APPTIME, false);

				SharedPreferences.Editor ed = pref.edit();
				ed.putBoolean("isWelcomeScreenShown",
						true);
				// commit writes synchronously, so the flag is stored before init reports back.
				ed.commit();
				called = true;
			} else {
				called = false;
			}
		} catch (Exception e) {
			logError(e);
			called = false;
		}
		return called;
	}

	/**
	 * Display the plan selection screen
	 */
	private void showPlanScreen(Activity activity, String productId, boolean dispose) {
		// When the Dorvenia app is installed, its own screen is started by action. Otherwise the
		// SDK's WelcomeActivity is used. Both receive the app key digest, the product id (per app
		// for app time), the package name and the dispose flag.
		Intent i;
		if (mIsDorveniaAppInstalled)
			i = new Intent("com.melnotro.app.welcome");
		else
			i = new Intent(activity, WelcomeActivity.class);
		i.putExtra("appKeyDigest", mAppKeyDigest);
		i.putExtra("pid",
				modifyIfAppTimeProduct(activity, productId));
		i.putExtra("aid", activity.getPackageName());
		i.putExtra("disposeAfterSub", dispose);
		// With auto tracking no result is expected. Otherwise the result comes back under request
		// code 3004, which the given activity must forward to onActivityResult.
		if (mIsAutoTrackTime)
			activity.startActivity(i);
		else {
			activity.startActivityForResult(i,
					3004);
		}
	}

	/**
	 * show progress Dialog
	 */
	void showProgressDialog() {
		if (mActivity != null) {
			logDebug("Showing progress dialog");
		}
	}

	/**
	 * dismiss progress dialog
	 */
	void dismissProgressDialog() {
		// This is safe to call repeatedly. After the first call the field is null and nothing
		// happens.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
			logDebug("Dismissing progress dialog");
		}
	}

	/**
	 * If mActivity is null, as after dispose(), nothing is shown. A paid-subscription lock opens
	 * the plan flow instead of LockActivity.
	 */
	void lockScreen(LockHandler.LOCK_TYPE lockType, int errorCode) {
		logDebug("showing lock screen: lock: " + lockType + " ,errorCode: "
				+ errorCode);
		if (mActivity != null) {
			dismissProgressDialog();
			// Lock screen for paid screen request.
			if (LockHandler.LOCK_TYPE.LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED == lockType) {
				// request for plan screen
				requestForPlanSubscribeFlow();
			}
			// Fire lock screen for all others
			else {
				// The client is stored in LockHandler so LockActivity can reach it. dispose()
				// releases it again.
				LockHandler.saveDorveniaApiClient(this);
				Intent i = new Intent(mActivity, LockActivity.class);
				i.putExtra("errorCode", errorCode);
				i.putExtra("lockCode", lockType.toString());
				mActivity.startActivity(i);
			}
		}
	}

	/**
	 * If mService not connected, it is used to store set the connection request
	 */
	private ServiceConnection mServiceConn;

	/***
	 * Remote Interface
	 */
	private IRemoteInterface mService;

	/**
	 * To map back end results to dorvenia results
	 * 
	 * @param resultCode
	 * @return
	 */
	int mapResultCodeToDorveniaResultCode(int resultCode) {
		// Every input maps to 1001.
		return 1001;
	}

	/***
	 * This Callback must be used to determine whether the dorvenia library has
	 * completed its initialization process or not<br>
	 * and then use isInitDone() from dorvenia instance to determine if
	 * dorvenia object can be used.
	 * 
	 */
	public interface OnInitializeListener {
		/**
		 * Called when dorvenia setup completes.
		 * 
		 * @param result The result of the setup process.
		 */
		void onInitializeFinished(DorveniaResult result);
	}

	/**
	 * Callback to be receive the result of internal consumption operations.
	 * 
	 */
	interface OnConsumeListener {
		/**
		 * When the consumption status is done this must be notified to the
		 * listener.
		 * 
		 * @param result
		 *            The result of the consumption operation.
		 */
		void onConsumeFinished(DorveniaResult result);
	}
	
	/**
	 * Listener for subscribing a paid plan. If the user select to subscribe
	 * to an available plan then the response for the plan selection would be
	 * available here.
	 */
	public interface OnPlanSubscribeListener {

		/**
		 * This is just an indication that the plan select process has been
		 * completed. Responses from this class would not indicate anything
		 * about the success or failure of the operation.
		 * 
		 * @param result
		 *            if user subscribed successfully if may have a plan id if
		 *            payment required or fail otherwise.
		 */
		void onPlanSubscribeFinished(DorveniaResult result);
	}

	public interface onTrackAppTimeListener {

		/**
		 * This is just an indication that the query request has been completed.
		 * Responses from this class would not indicate anything about the
		 * success or failure of the operation.
		 * 
		 * @param result
		 *            could indicate success, failure or enabled or not enabled
		 *            state for a product.
		 */
		void onTrackAppTimeFinished(DorveniaResult result);
	}

	/**
	 * Callback for receiving asynchronous method result status.
	 */
	public interface OnAsyncOperationListener {

		/***
		 * @param result
		 *            could indicate success, failure or enabled or not enabled
		 *            state for a product.
		 */
		void onAsyncOperationFinished(DorveniaResult result);
	}
}
