/*
 * Record of one app auth answer, filled from the backend response and kept as a row in the local
 * ORMLite table. AppsModel.appAuth looks the stored row up by appKeyDigest, copies that row's id
 * onto the new answer and saves it, so the new answer takes the place of the stored one.
 */
package com.melnotro.sdk.android.model.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The backend's answer to app auth, stored locally and found again by appKeyDigest.
 * signature is the Base64 SHA1withRSA signature, made with the app's private key, of the
 * certificate fingerprint of the genuine companion app.
 */
@DatabaseTable
public class AppAuthResponse {

	/**
	 * Null on a fresh answer until appAuth copies in the stored row's id, or until the first
	 * create assigns one.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	/**
	 * This is the value appAuth's lookup matches on; the request also sends it as the context's
	 * appKeyDigest.
	 */
	@DatabaseField
	private String appKeyDigest;

	@DatabaseField
	private String developerId;

	@DatabaseField
	private String storeId;

	@DatabaseField
	private String appId;

	@DatabaseField
	private String packageName;

	@DatabaseField
	private String appName;

	/**
	 * Stored as the text the backend returns; this class does not check it.
	 */
	@DatabaseField
	private String signature;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAppKeyDigest() {
		return appKeyDigest;
	}

	public void setAppKeyDigest(String appKeyDigest) {
		this.appKeyDigest = appKeyDigest;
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

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public String toString() {
		return "AppAuthResponse [id=" + id + ", appKeyDigest=" + appKeyDigest + ", developerId=" + developerId + ", storeId=" + storeId + ", appId=" + appId + ", packageName=" + packageName + ", appName=" + appName + ", signature=" + signature + "]";
	}
}
