/*
 * Plain record of one app from the backend's app list or top picks. ORMLite also maps it to a
 * local table through the annotations. The fields are reached only through the accessors.
 */
package com.melnotro.sdk.android.model.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An app listed by the backend (app list and top picks); also a table of the local database.
 */
@DatabaseTable
public class App {

	/**
	 * Assigned by ORMLite when the row is first created, and null until then.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String appId;

	@DatabaseField
	private String developerId;

	@DatabaseField
	private String storeId;

	@DatabaseField
	private String packageName;

	@DatabaseField
	private String name;

	@DatabaseField
	private String description;

	@DatabaseField
	private String iconUrl;

	@DatabaseField
	private String category;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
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

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public String toString() {
		// Prints every field, the row id included, in declaration order.
		return "App [id=" + id + ", appId=" + appId + ", developerId=" + developerId + ", storeId=" + storeId + ", packageName=" + packageName + ", name=" + name + ", description=" + description + ", iconUrl=" + iconUrl + ", category=" + category + "]";
	}
}
