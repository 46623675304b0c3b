/*
 * Plain bean of one product as the backend lists it, tying productId to its developer and app.
 * Plan.productId and UsageTransaction.productId refer to a product by this id, which lets plans
 * and usage be matched to it.
 */
package com.melnotro.sdk.android.model.data;

/**
 * A product of an app, the unit of what plans are sold for.
 */
public class Product {

	private String productId;

	private String developerId;

	private String appId;

	private String name;

	private String description;

	/**
	 * Kept as the backend's text; no check here limits it to known values.
	 */
	private String productType;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getDeveloperId() {
		return developerId;
	}

	public void setDeveloperId(String developerId) {
		this.developerId = developerId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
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

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	@Override
	public String toString() {
		return "Product [productId=" + productId + ", developerId=" + developerId + ", appId=" + appId + ", name=" + name + ", description=" + description + ", productType=" + productType + "]";
	}
}
