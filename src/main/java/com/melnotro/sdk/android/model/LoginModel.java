/*
 * Holds the application model only and sends no backend call of its own.
 */
package com.melnotro.sdk.android.model;

/**
 * Login sub model; signing in itself is done by SignupModel.login.
 */
public class LoginModel {

	private ApplicationModel mAppModel;

	public LoginModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}
}
