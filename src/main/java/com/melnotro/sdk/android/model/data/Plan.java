/*
 * Describes one plan of a product as the backend sends it: its type text, unit count, price and
 * whether this user holds it. isFree, isTrial and isPaid read planType, and enabledForUser can be
 * changed locally through either of its two setters. getAnalyticsParams turns the identity fields
 * into event parameters.
 */
package com.melnotro.sdk.android.model.data;

import com.melnotro.sdk.android.util.AnalyticsHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * A plan of a product. planType is "free", "trial" or "paid"; enabledForUser tells whether the
 * user is subscribed to it.
 */
public class Plan {

	private String id;

	private String productId;

	private String name;

	private String description;

	/**
	 * The type checks below compare this case-sensitively; a null or unknown value makes all three
	 * of them false.
	 */
	private String planType;

	private long units;

	private double price;

	private String currency;

	private String statusMessage;

	private boolean enabledForUser;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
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

	public String getPlanType() {
		return planType;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	public long getUnits() {
		return units;
	}

	public void setUnits(long units) {
		this.units = units;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Writes the same field as enableForUser, so either can be used; the later call wins.
	 */
	public void setEnabledForUser(boolean enabledForUser) {
		this.enabledForUser = enabledForUser;
	}

	/**
	 * The literal comes first, so a null planType gives false instead of throwing; "Free" with a
	 * capital also gives false.
	 */
	public boolean isFree() {
		return "free".equals(planType);
	}

	public boolean isTrial() {
		return "trial".equals(planType);
	}

	public boolean isPaid() {
		return "paid".equals(planType);
	}

	public boolean isEnabledForUser() {
		return enabledForUser;
	}

	public void enableForUser(boolean enabled) {
		this.enabledForUser = enabled;
	}

	/**
	 * Parameters for the analytics events of a plan tap.
	 */
	public Map<String, String> getAnalyticsParams() {
		// Builds a new map on each call, so callers may add their own keys; HashMap accepts the
		// null values that an unset field gives.
		Map<String, String> params = new HashMap<String, String>();
		params.put(AnalyticsHandler.PLAN_ID, id);
		params.put(AnalyticsHandler.PLAN_NAME, name);
		params.put(AnalyticsHandler.PLAN_TYPE, planType);
		// Uses a literal key, unlike the AnalyticsHandler constants above, so a rename there won't
		// reach it.
		params.put("product_id", productId);
		return params;
	}

	@Override
	public String toString() {
		return "Plan [id=" + id + ", productId=" + productId + ", name=" + name + ", description=" + description + ", planType=" + planType + ", units=" + units + ", price=" + price + ", currency=" + currency + ", statusMessage=" + statusMessage + ", enabledForUser=" + enabledForUser + "]";
	}
}
