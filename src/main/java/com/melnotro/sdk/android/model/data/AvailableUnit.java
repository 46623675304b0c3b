/*
 * Local table row for one product's units, written by AppsModel.appAuth from the backend response.
 * availUnits is derived from creditUnits and consumedUnits by computeAvailUnits. setCreditUnits
 * and setConsumedUnits do not recompute it, so computeAvailUnits must run after either.
 * deductUnits counts local use and recomputes in one step.
 */
package com.melnotro.sdk.android.model.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Units of one product (developerId, storeId, appId, productId) the user may consume, as
 * leased by the backend. creditUnits are the units credited to this device (2147483647 for a free
 * plan), planRemainingUnits what the plan still holds on the backend and maxAllowedUnits what the
 * kitty could procure now.
 */
@DatabaseTable
public class AvailableUnit {

	/**
	 * Assigned by ORMLite on first create; appAuth stores units without setting it.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private String developerId;

	@DatabaseField
	private String storeId;

	@DatabaseField
	private String appId;

	@DatabaseField
	private String productId;

	@DatabaseField
	private String planId;

	@DatabaseField
	private long creditUnits;

	@DatabaseField
	private long consumedUnits;

	@DatabaseField
	private long availUnits;

	/**
	 * Neither computeAvailUnits nor deductUnits touches this; only the setter changes it locally.
	 * The same holds for maxAllowedUnits.
	 */
	@DatabaseField
	private long planRemainingUnits;

	@DatabaseField
	private long maxAllowedUnits;

	/**
	 * This is the only column marked nullable; the other String columns use ORMLite's default,
	 * which also allows null.
	 */
	@DatabaseField(canBeNull = true)
	private String trackerCookie;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public long getCreditUnits() {
		return creditUnits;
	}

	public void setCreditUnits(long creditUnits) {
		this.creditUnits = creditUnits;
	}

	public long getConsumedUnits() {
		return consumedUnits;
	}

	public void setConsumedUnits(long consumedUnits) {
		this.consumedUnits = consumedUnits;
	}

	public long getAvailUnits() {
		return availUnits;
	}

	public void setAvailUnits(long availUnits) {
		this.availUnits = availUnits;
	}

	public long getPlanRemainingUnits() {
		return planRemainingUnits;
	}

	public void setPlanRemainingUnits(long planRemainingUnits) {
		this.planRemainingUnits = planRemainingUnits;
	}

	public long getMaxAllowedUnits() {
		return maxAllowedUnits;
	}

	public void setMaxAllowedUnits(long maxAllowedUnits) {
		this.maxAllowedUnits = maxAllowedUnits;
	}

	public String getTrackerCookie() {
		return trackerCookie;
	}

	public void setTrackerCookie(String trackerCookie) {
		this.trackerCookie = trackerCookie;
	}

	/**
	 * Units still available on this device: the credited units less those consumed since the
	 * credit, never below 0.
	 */
	public void computeAvailUnits() {
		// For example, a credit of 100 with 30 consumed gives 70, while 120 consumed gives 0
		// rather than -20.
		availUnits = Math.max(0L, creditUnits - consumedUnits);
	}

	/**
	 * Counts the units as consumed locally and recomputes the available units. The credited units
	 * stay as they are, so a free plan keeps its maximum credit.
	 */
	public void deductUnits(long units) {
		// For example, with the free plan's credit of 2147483647, deducting 5 leaves 2147483642
		// available, and the credit still reads 2147483647.
		consumedUnits += units;
		computeAvailUnits();
	}

	@Override
	public String toString() {
		return "AvailableUnit [id=" + id + ", developerId=" + developerId + ", storeId=" + storeId + ", appId=" + appId + ", productId=" + productId + ", planId=" + planId + ", creditUnits=" + creditUnits + ", consumedUnits=" + consumedUnits + ", availUnits=" + availUnits + ", planRemainingUnits=" + planRemainingUnits + ", maxAllowedUnits=" + maxAllowedUnits + ", trackerCookie=" + trackerCookie + "]";
	}
}
