/*
 * Carries the per-request fields inside every NetworkRequestObject. ApplicationModel.newRequest
 * supplies the context most calls use, and authenticate sends one with every field null. appAuth
 * adds appKeyDigest, packageName and payload to the one it gets, and signout reads sessionKey to
 * decide whether to call the backend at all.
 */
package com.melnotro.sdk.android.model.data;

/**
 * The request context sent with every backend call: the session key and the ids the call is about.
 */
public class Context {

	/**
	 * Null on the context authenticate sends, so register and login carry no session key; signout
	 * skips its backend call when this is null.
	 */
	private String sessionKey;

	private String developerId;

	private String storeId;

	private String appId;

	private String productId;

	private String appKeyDigest;

	private String packageName;

	private String payload;

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getDeveloperId() {
		return developerId;
	}

	public void setDeveloperId(String developerId) {
		this.developerId = developerId;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getAppKeyDigest() {
		return appKeyDigest;
	}

	public void setAppKeyDigest(String appKeyDigest) {
		this.appKeyDigest = appKeyDigest;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	@Override
	public String toString() {
		return "Context [sessionKey=" + sessionKey + ", developerId=" + developerId + ", storeId=" + storeId + ", appId=" + appId + ", productId=" + productId + ", appKeyDigest=" + appKeyDigest + ", packageName=" + packageName + ", payload=" + payload + "]";
	}
}
