/*
 * Drives account authentication. register and login both go through authenticate, which posts the
 * credentials with an empty context, saves the returned session in SessionModel and then tells the
 * listeners; every failure is told and rethrown. Third-party signups are built by init and kept
 * per type. connect, disconnect and signup report failure 14 for a type that init has not
 * registered. A successful third-party signup feeds its token back into register or login.
 */
package com.melnotro.sdk.android.model;

import android.app.Activity;
import android.content.Intent;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.AuthInfo;
import com.melnotro.sdk.android.model.data.Context;
import com.melnotro.sdk.android.model.data.Country;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.data.UserProfile;
import com.melnotro.sdk.android.model.signup.GoogleSignup;
import com.melnotro.sdk.android.model.signup.ISignup;
import com.melnotro.sdk.android.model.signup.SignupCallback;
import com.melnotro.sdk.android.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registers and signs in accounts on the backend, keeps the session through SessionModel and tells
 * the auth listeners. Third-party signups (only GOOGLE has a class) are driven through ISignup.
 */
public class SignupModel {

	private static final String TAG = "Dorvenia-SDK/" + SignupModel.class.getSimpleName();

	private ApplicationModel mAppModel;

	private final Map<MelnotroController.SignupType, ISignup> mSignups = new HashMap<MelnotroController.SignupType, ISignup>();

	public SignupModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	/**
	 * Registers the account on the backend and starts its session. Every failure is also told to
	 * the auth listeners and to listener, when given.
	 */
	public void register(AuthInfo authInfo, UserProfile userProfile, MelnotroController.SignupType type,
			MelnotroController.AuthListener listener) throws MelnotroException {
		Log.i(TAG, "register, type: " + type);
		NetworkRequestObject networkObject = authRequest(authInfo, type);
		networkObject.setUserProfile(userProfile);
		// 1 is /auth/register in URLMapper; 2, used by login, is /auth/login.
		authenticate(1, networkObject, listener);
	}

	/**
	 * Signs the account in on the backend and starts its session, telling the listeners as
	 * register does.
	 */
	public void login(AuthInfo authInfo, MelnotroController.SignupType type,
			MelnotroController.AuthListener listener) throws MelnotroException {
		Log.i(TAG, "login, type: " + type);
		authenticate(2, authRequest(authInfo, type), listener);
	}

	/**
	 * A request carrying authInfo, whose mode defaults to the signup type.
	 */
	private NetworkRequestObject authRequest(AuthInfo authInfo, MelnotroController.SignupType type) {
		// A mode set by the caller wins; otherwise GOOGLE becomes "google". Locale.US keeps the
		// lower-casing the same whatever the device language.
		if (authInfo.getMode() == null) {
			authInfo.setMode(type.toString().toLowerCase(Locale.US));
		}
		// Built with new rather than ApplicationModel.newRequest, so nothing newRequest would add
		// goes along. authenticate then sets a Context whose fields are all null, so no session
		// key is sent.
		NetworkRequestObject networkObject = new NetworkRequestObject();
		networkObject.setAuthInfo(authInfo);
		return networkObject;
	}

	private void authenticate(int urlType, NetworkRequestObject networkObject,
			MelnotroController.AuthListener listener) throws MelnotroException {
		try {
			networkObject.setContext(new Context());
			NetworkResponseObject.Response response = mAppModel.request(urlType, networkObject);
			// The profile comes from the backend if it sent one, else from the one sent on
			// register, else it is a new empty profile; a missing email is filled from authInfo.
			// For example, a login whose response has no profile saves a profile holding only the
			// login email.
			UserProfile profile = response.getUserProfile() != null ? response.getUserProfile()
					: networkObject.getUserProfile();
			String email = networkObject.getAuthInfo().getEmail();
			if (profile == null) {
				profile = new UserProfile();
			}
			if (profile.getEmail() == null) {
				profile.setEmail(email);
			}
			// The session is saved before any listener runs, so listeners can already read it from
			// SessionModel.
			mAppModel.getSessionModel().save(response.getSessionKey(), email, profile);

			mAppModel.notifyAuthSuccess(email, email, response.getSessionKey());
			if (listener != null) {
				listener.onAuthSuccessful(email, email, response.getSessionKey());
			}
		} catch (Exception e) {
			// Wrapping means callers and listeners always get a MelnotroException's code and
			// message, whatever failed.
			MelnotroException me = e instanceof MelnotroException ? (MelnotroException) e
					: new MelnotroException(e);
			Log.wtf(TAG, me);
			mAppModel.notifyAuthFailure(me.getErrorCode(), me.getMessage());
			if (listener != null) {
				listener.onAuthFailure(me.getErrorCode(), me.getMessage());
			}
			// Rethrown after the listeners have been told, so a caller that catches it must not
			// report it to them again.
			throw me;
		}
	}

	/**
	 * Makes the signup object of the type; a type without one tells the listeners failure 14.
	 */
	public void init(Activity activity, MelnotroController.SignupType signupType) {
		ISignup signup = null;
		switch (signupType) {
		case GOOGLE:
			signup = new GoogleSignup();
			break;
		default:
			break;
		}
		if (signup == null) {
			notifyUnsupported(signupType);
			return;
		}
		// init runs before the object is stored, so if it throws the type stays unregistered; a
		// second init of the same type replaces the stored object.
		signup.init(activity);
		mSignups.put(signupType, signup);
	}

	public void connect(MelnotroController.SignupType signupType) {
		ISignup signup = getSignup(signupType);
		if (signup != null) {
			signup.connect();
		}
	}

	public void disconnect(MelnotroController.SignupType signupType) {
		ISignup signup = getSignup(signupType);
		if (signup != null) {
			signup.disconnect();
		}
	}

	/**
	 * Starts the signup; on success the account is registered (new account) or signed in on the
	 * backend with the token the signup got.
	 */
	public void signup(final MelnotroController.SignupType signupType, final boolean isNewAccount,
			final Country country) {
		ISignup signup = getSignup(signupType);
		if (signup == null) {
			return;
		}
		// isNewAccount and country are final because the anonymous callback captures them and may
		// run later.
		signup.signup(isNewAccount, new SignupCallback() {
			@Override
			public void onSignupSuccessful(MelnotroController.SignupType type, String givenName,
					String familyName, String email, String token, String imageUrl) {
				// The password is null and the mode is the lower-case type; the third-party token
				// travels in authToken instead.
				AuthInfo authInfo = new AuthInfo(email, null, type.toString().toLowerCase(Locale.US),
						Util.getDeviceId(mAppModel.getApplicationContext()));
				authInfo.setAuthToken(token);
				try {
					if (isNewAccount) {
						UserProfile up = new UserProfile();
						up.setFirstName(givenName);
						up.setLastName(familyName);
						up.setEmail(email);
						up.setImageUrl(imageUrl);
						up.setUserLocale(Util.getLocale());
						if (country != null) {
							up.setUserCountry(country.getCodeAlpha3());
							up.setUserCurrency(country.getCurrency());
							up.setUserCurrencyLabel(country.getCurrencyLabel());
						}
						register(authInfo, up, type, null);
					} else {
						login(authInfo, type, null);
					}
				} catch (MelnotroException e) {
					// the listeners were told by register or login
					Log.wtf(TAG, e);
				}
			}

			@Override
			public void onSignupFailure(int errorCode, String errorMessage) {
				mAppModel.notifyAuthFailure(errorCode, errorMessage);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every signup sees every result, so each must ignore request codes that are not its own.
		for (ISignup signup : mSignups.values()) {
			signup.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Ends the session: locally first, then on the backend (failures only logged), and signs out
	 * of every third-party signup. Without a session only the signups are signed out.
	 */
	public void signout() {
		Log.i(TAG, "signout");
		// The request is built before reset so that it can still carry the session key being
		// removed; without one, the backend call is skipped.
		NetworkRequestObject networkObject = mAppModel.newRequest();
		mAppModel.getSessionModel().reset();
		if (networkObject.getContext().getSessionKey() != null) {
			try {
				// 7 is /auth/signout. A failure here is only logged, because the local session is
				// already gone.
				mAppModel.processHttpRequest(URLMapper.getURL(7), networkObject);
			} catch (Exception e) {
				Log.wtf(TAG, e);
			}
		}
		for (ISignup signup : mSignups.values()) {
			signup.signout();
		}
	}

	private ISignup getSignup(MelnotroController.SignupType signupType) {
		ISignup signup = mSignups.get(signupType);
		if (signup == null) {
			// Reports failure 14 and returns null for any type that init did not register.
			notifyUnsupported(signupType);
		}
		return signup;
	}

	private void notifyUnsupported(MelnotroController.SignupType signupType) {
		Log.e(TAG, "No signup for type " + signupType);
		mAppModel.notifyAuthFailure(14, "Signup type " + signupType + " is not supported or not initialized.");
	}
}
