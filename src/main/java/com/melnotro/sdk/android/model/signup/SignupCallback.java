/*
 * On success the provider's names, email, token and image URL come with the SignupType; on
 * failure, a code and a message.
 */
package com.melnotro.sdk.android.model.signup;

import com.melnotro.sdk.android.controller.MelnotroController;

/**
 * Told by an ISignup when its signup ends.
 */
public interface SignupCallback {

	void onSignupSuccessful(MelnotroController.SignupType type, String givenName, String familyName,
			String email, String token, String imageUrl);

	void onSignupFailure(int errorCode, String errorMessage);
}
