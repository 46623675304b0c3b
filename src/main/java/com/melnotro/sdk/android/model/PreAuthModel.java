package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AuthInfo;
import com.melnotro.sdk.android.model.data.Country;
import com.melnotro.sdk.android.model.data.UserProfile;
import com.melnotro.sdk.android.util.Util;

import java.util.Locale;

/**
 * Sets up a guest account and authenticates the app without user sign-in.
 */
public class PreAuthModel {
	
	private static final String TAG = "Dorvenia-SDK/" + PreAuthModel.class.getSimpleName();

	private ApplicationModel mAppModel;
	
	public PreAuthModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	/**
	 * Registers a guest account if there is no valid session, then authenticates the app.
	 * 
	 * @param appKeyDigest
	 * @param packageName
	 * @return the app auth response
	 * @throws MelnotroException
	 */
	public AppAuthResponse register(String appKeyDigest, String packageName) throws MelnotroException {
		
		AppAuthResponse response;
		// With a valid session only app auth runs. Otherwise a guest is signed up first. Both
		// paths pass the same "1234" and null arguments to appAuth.
		if (mAppModel.getSessionModel().isValidSession()) {
			// this is case of LOGIN event in a relogin scenario.
			Log.d(TAG, "Already registered as guest, Going for app auth.");
			response = mAppModel.getAppsModel().appAuth(appKeyDigest, "1234", packageName, null);
		}
		else {
			// this is default case, normal.

			// the guest email is derived from the device id
			String deviceId = Util.getDeviceId(mAppModel.getApplicationContext());
			// Built from the device id, so repeated runs on one device produce the same guest
			// email.
			String email =  deviceId + "@guest.vendor.example";
			AuthInfo authInfo = new AuthInfo(email, null, MelnotroController.SignupType.GUEST.toString().toLowerCase(Locale.US), deviceId);

			UserProfile up = new UserProfile();
			// The first name is the primary account email of type "com.google".
			up.setFirstName(Util.getPrimaryEmail(mAppModel.getApplicationContext(), "com.google"));
			up.setLastName("Guest");
			up.setUserLocale(Util.getLocale());
			Country country = Util.getDefaultCountry(mAppModel.getApplicationContext());
			// If no country is detected, falls back to "unknown", "USD" and "$".
			if (country != null) {
				up.setUserCountry(country.getCodeAlpha3());
				up.setUserCurrency(country.getCurrency());
				up.setUserCurrencyLabel(country.getCurrencyLabel());
			} else {
				up.setUserCountry("unknown");
				up.setUserCurrency("USD");
				up.setUserCurrencyLabel("$");
			}
			
			//register
			mAppModel.getSignupModel().register(authInfo, up, MelnotroController.SignupType.GUEST, null);
			response = mAppModel.getAppsModel().appAuth(appKeyDigest, "1234", packageName, null);
			
		}
		return response;
	}
	
	/**
	 * Flush failures are swallowed, so the session reset always runs. Only exceptions from reset
	 * propagate.
	 */
	public void wrapUpGuestAccount() throws MelnotroException {
		// flush pending events, then clear local session
		try {
			mAppModel.getUsageModel().flushConsumeEvents();
		} catch (Exception e) {
		}
		mAppModel.getSessionModel().reset();
	}
}
