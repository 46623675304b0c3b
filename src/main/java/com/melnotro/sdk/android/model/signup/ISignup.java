/*
 * One provider's sign-in: init takes the host activity, signup reports through the given
 * SignupCallback, and onActivityResult receives the activity's results.
 */
package com.melnotro.sdk.android.model.signup;

import android.app.Activity;
import android.content.Intent;

import com.melnotro.sdk.android.controller.MelnotroController;

/**
 * A third-party signup (one per SignupType) driven by SignupModel.
 */
public interface ISignup {

	void init(Activity activity);

	void signup(boolean isNewAccount, SignupCallback callback);

	void connect();

	void disconnect();

	void signout();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	MelnotroController.SignupType getType();
}
