/*
 * Holds the credentials for one register or login call. SignupModel builds it, fills mode when it
 * is null and sends it as the request's authInfo.
 */
package com.melnotro.sdk.android.model.data;

/**
 * Credentials sent to register or sign in; mode is a SignupType name in lower case ("guest",
 * "dorvenia", "google", ...). authToken carries the token of a third-party signup.
 */
public class AuthInfo {

	private String email;

	private String password;

	private String mode;

	/**
	 * Third-party signups fill this from Util.getDeviceId.
	 */
	private String deviceId;

	private String authToken;

	/**
	 * Leaves every field null; authRequest then sets mode from the signup type.
	 */
	public AuthInfo() {
	}

	/**
	 * Third-party signups pass null as the password and put their token in authToken.
	 */
	public AuthInfo(String email, String password, String mode, String deviceId) {
		this.email = email;
		this.password = password;
		this.mode = mode;
		this.deviceId = deviceId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	@Override
	public String toString() {
		return "AuthInfo [email=" + email + ", password=" + password + ", mode=" + mode + ", deviceId=" + deviceId + ", authToken=" + authToken + "]";
	}
}
