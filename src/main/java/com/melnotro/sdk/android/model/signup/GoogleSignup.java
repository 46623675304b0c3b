package com.melnotro.sdk.android.model.signup;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.util.StringUtil;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

/**
 * Signup object for Google.
 * 
 */
public class GoogleSignup implements ISignup, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = getClass().getSimpleName();
	private final String EMAIL_SCOPE = "email";
	private final String LOGIN_SCOPE = "https://www.googleapis.com/auth/plus.login";

	/**
	 * Activity to start error resolution Google play service.
	 */
	private Activity mActivity;

	/**
	 * Callback to call after signup finish.
	 */
	private SignupCallback mCallback;

	private GoogleApiClient mGoogleApiClient;
	private boolean mIsNewAccount;
	
	/**
	 * Data which will populated after successful sign in. 
	 */
	private String mEmail;
	private String mGivenName;
	private String mFamilyName;
	private String mImageUrl;
	private String mLocation;

	private int mSignInProgress = STATE_DEFAULT;
	private PendingIntent mSignInIntent;
	private int mSignInError = 0;

	/**
	 * State of singing in. STATE_DEFAULT when not connecting
	 * STATE_SIGN_IN when need to resolve any error.
	 */
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_SIGN_IN = 1;

	/**
	 * Sign in progress code.
	 */
	private static final int STATE_IN_PROGRESS = 2;

	/**
	 * Must run before any other method, since they all use mGoogleApiClient. Building the client
	 * does not connect it.
	 */
	public void init(Activity activity) {
		mActivity = activity;

		Log.d(TAG, "Initialising the Google Signup Object");
		mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(new Scope(EMAIL_SCOPE))
				.build();
	}

	/**
	 * Initialize the signup process. And on successful signup call callback
	 * 
	 * @param isNewAccount
	 * @param callback
	 */
	public void signup(boolean isNewAccount, SignupCallback callback) {
		
		if (mActivity == null) {
			Log.e(TAG, "Danger. Activity is null");
			callback.onSignupFailure(13, "Try again restarting the app.");
		} else {
		
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
			if (status != ConnectionResult.SUCCESS) {
				callback.onSignupFailure(12,
						"Install/Enable Google play services or Try other signup.");
				GooglePlayServicesUtil.getErrorDialog(status, mActivity, 101).show();
			} else {
				mCallback = callback;
				mIsNewAccount = isNewAccount;
		
				// A signup during a running connection attempt is refused rather than starting a
				// second resolution. With no stored resolution, resolveSignInError either shows
				// the Play services dialog or reconnects.
				if (!mGoogleApiClient.isConnecting()) {
					resolveSignInError();
				} else {
					if (mCallback != null) {
						mCallback.onSignupFailure(13,
								"Still connecting! Try after sometime.");
					}
				}
			}
		}
	}

	@Override
	public void signout() {
		Log.i(TAG, "signout..." + mGoogleApiClient);

		// Any exception while clearing the account, for example when not connected, is swallowed
		// so signout never throws.
		try {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void connect() {
		Log.i(TAG, "connect");
		mGoogleApiClient.connect();
	}
	
	@Override
	public void disconnect() {
		Log.i(TAG, "disconnect");
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public MelnotroController.SignupType getType() {
		return MelnotroController.SignupType.GOOGLE;
	}

	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "onConnected");
		try {
		
			// With no pending signup, such as after dispose or a plain connect(), the account is
			// cleared and the state set to STATE_SIGN_IN. The next onConnectionFailed then goes
			// straight into resolveSignInError. The return skips the reset to STATE_DEFAULT at the
			// end.
			if (mCallback == null) {
				Log.d(TAG, "No callback available, exiting the onConnected callback");
				signout();
				mSignInProgress = STATE_SIGN_IN;
				return;
			}
	
			mEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
			if (mEmail == null) {
				mCallback.onSignupFailure(11,
						"Google connect error - Cannot retrieve email address. Try later or other login options.");
				return;
			}
	
			// Get user's information
			if (mIsNewAccount) {
				Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
				Log.d(TAG, "Google current user: " + currentUser);
				if (currentUser == null) {
					Log.i(TAG, "No profile data from Google.  ");
					// The fallback given name is the text before the first "@". An email without
					// "@" makes substring throw, and the catch below reports it as failure 11.
					mGivenName = mEmail.substring(0, mEmail.indexOf("@"));
					mFamilyName = null;
					mImageUrl = null;
					mLocation = null;
				} else {
					if (StringUtil.isEmpty(currentUser.getName().getGivenName())) {
						mGivenName = mEmail.substring(0, mEmail.indexOf("@"));
					} else {
						mGivenName = currentUser.getName().getGivenName();
					}
					mFamilyName = currentUser.getName().getFamilyName();
					if (currentUser.getImage()!= null) {
						mImageUrl = currentUser.getImage().getUrl();
					} else {
						mImageUrl = null;
					}
					mLocation = currentUser.getCurrentLocation();
				}
			}
	
			Log.i(TAG, "Email: " + mEmail);
			Log.i(TAG, "given name: " + mGivenName);
			Log.i(TAG, "family name: " + mFamilyName);
			Log.i(TAG, "imageUrl: " + mImageUrl);
			Log.i(TAG, "location: " + mLocation);

			getAndUseAuthTokenInAsync(mEmail, mGivenName, mFamilyName, mImageUrl, mLocation);
				
		} catch (Exception e) {
			Log.wtf(TAG, e);
			if (mCallback != null) {
				mCallback.onSignupFailure(11, e.getMessage());
			}
		}
		// Reached after success, a reported failure, or a caught exception, but not on the
		// no-callback path above.
		mSignInProgress = STATE_DEFAULT;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects immediately on any suspension cause.
		mGoogleApiClient.connect();
	}

	/**
	 * getToken blocks, so each call starts a new thread. The signup callbacks are then invoked on
	 * that thread, not the caller's; the Play services dialog is shown on the UI thread.
	 */
	void getAndUseAuthTokenInAsync(final String email, final String givenName,
			final String familyName, final String imageUrl, final String location) {

		(new Thread(new Runnable() {
			public void run() {
				getAndUseAuthTokenBlocking(email, givenName, familyName, imageUrl, location);
			}
		})).start();
	}

	void getAndUseAuthTokenBlocking(String email, String givenName, String familyName,
			String imageUrl, String location) {
		try {

			// Builds "oauth2:" followed by the login scope and "email", separated by one space.
			String scope = "oauth2:" + LOGIN_SCOPE + " " + EMAIL_SCOPE;
			final String token = GoogleAuthUtil.getToken(mActivity,
					Plus.AccountApi.getAccountName(mGoogleApiClient), scope);
			// dispose() may clear the callback while getToken blocks; the result is then dropped.
			SignupCallback callback = mCallback;
			if (callback == null) {
				return;
			}
			if (StringUtil.isEmpty(token)) {
				callback.onSignupFailure(11,
						"Google connect error - Cannot retrieve auth token. Try later or other login options.");
			} else {
				callback.onSignupSuccessful(getType(), givenName,  familyName, email, token, imageUrl);
			}

		} catch (final GooglePlayServicesAvailabilityException playEx) {
			// A dialog needs the UI thread, and this runs on the token thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Dialog alert = GooglePlayServicesUtil.getErrorDialog(playEx.getConnectionStatusCode(),
							mActivity, 3002);
					alert.show();
				}
			});

		} catch (UserRecoverableAuthException userAuthEx) {
			// Start the user recoverable action using the intent returned by
			// getIntent()
			mActivity.startActivityForResult(userAuthEx.getIntent(), 3002);

		} catch (Exception e) {
			SignupCallback callback = mCallback;
			if (callback != null) {
				callback.onSignupFailure(11,
						"Google connect error - Cannot retrieve auth token. Try later or other login options.");
			}
		}
	}

	/**
	 * Only the callback is dropped. Later connection results skip reporting, and onConnected signs
	 * out instead.
	 */
	public void dispose() {
		mCallback = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		Log.i(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode() + " result: " + result);

		boolean isResolveSignin = false;
		// While a resolution activity is showing, a new result is neither stored nor resolved. It
		// is reported as a failure using the error code kept from the earlier result.
		if (mSignInProgress != STATE_IN_PROGRESS) {

			// Store the ConnectionResult so that we can use it later when the
			// user clicks
			// 'sign-in'.
			mSignInIntent = result.getResolution();
			mSignInError = result.getErrorCode();

			if (mSignInProgress == STATE_SIGN_IN) {
				// STATE_SIGN_IN indicates the user already clicked the
				// sign-in button
				// so we should continue processing errors until the user
				// is signed in
				// or they click cancel.
				resolveSignInError();
				isResolveSignin = true;
			}
		}

		if (!isResolveSignin && mCallback != null) {
			// SIGN_IN_REQUIRED maps to 12; every other error maps to 11.
			mCallback.onSignupFailure(mSignInError == ConnectionResult.SIGN_IN_REQUIRED ? 12 : 11,
					"Google connect error. Try later or other login options.");
		}
	}

	private void resolveSignInError() {
		Log.d(TAG, "resolveSignInError, mSignInIntent: " + mSignInIntent
				+ " ,mSignInError: " + mSignInError);

		if (mSignInIntent != null) {
			// We have an intent which will allow our user to sign in
			// or
			// resolve an error. For example if the user needs to
			// select an account to sign in with, or if they need to
			// consent
			// to the permissions your app is requesting.

			try {
				// Flag that we are now in the process of trying to
				// sign
				// in.
				mSignInProgress = STATE_IN_PROGRESS;

				// Send the pending intent that we stored on the most
				// recent
				// OnConnectionFailed callback. This will allow the
				// user
				// to resolve the error. The result will be received in
				// onActivityResult.
				mActivity.startIntentSenderForResult(mSignInIntent.getIntentSender(), 3001, null,
						0, 0, 0);

			} catch (IntentSender.SendIntentException e) {
				Log.i(TAG, "Sign in intent could not be sent: " + e.getLocalizedMessage());

				// The intent was cancelled before it was sent.
				// Return the
				// state to STATE_SIGN_IN so the next call to
				// connect
				// will
				// keep trying to resolve the result.
				mSignInProgress = STATE_SIGN_IN;

				// Connect automatically keeps trying to resolve
				// the
				// error.
				mGoogleApiClient.connect();
			}
		} else {
			// With no resolution intent, recoverable errors get the Play services dialog, and
			// cancelling it resets the state and reports 12. Any other error resets and
			// reconnects, so the cycle restarts through onConnectionFailed.
			if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
				
				GooglePlayServicesUtil.getErrorDialog(mSignInError, mActivity, 0, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.e(TAG, "Google Play services resolution cancelled");
						mSignInProgress = STATE_DEFAULT;
						if (mCallback != null) {
							mCallback.onSignupFailure(12,
									"Google connect error. Try later or other login options.");
						}
					}
				}).show();
			} else {
				mSignInProgress = STATE_DEFAULT;
				disconnect();
				connect();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult {requestCode: " + requestCode + ", resultCode: " + resultCode
				+ ", data: " + data + "}");
		switch (requestCode) {
		
			case 3001: // Activity launched as part of google signin
				if (resultCode == Activity.RESULT_OK) {
					// If the error resolution was successful we should continue
					// processing errors.
					mSignInProgress = STATE_SIGN_IN;
					if (!mGoogleApiClient.isConnecting()) {
						// If Google Play services resolved the issue with a
						// dialog then
						// onStart is not called so we need to re-attempt
						// connection here.
						disconnect();
						connect();
					}
				} else {
					// If the error resolution was not successful or the user
					// canceled,
					// we should stop processing errors.
					mSignInProgress = STATE_DEFAULT;
					if (mCallback != null) {
						mCallback.onSignupFailure(12, "User cancelled.");
					}
				}
				break;
	
			// On RESULT_OK the token fetch reruns with the fields stored by the last onConnected.
			case 3002: // Activity launched to recover the auth token request
				if (resultCode == Activity.RESULT_OK) {
					getAndUseAuthTokenInAsync(mEmail, mGivenName, mFamilyName, mImageUrl, mLocation);
				} else if (mCallback != null) {
					mCallback.onSignupFailure(12, "Permission denied: User cancelled.");
				}
				break;
		}
	}
	
}
