/*
 * One product's usage over a queried span, identified by developer, app and product id.
 * UsageAppTransactions holds a list of these for one app, and a usage reply may also carry them
 * directly in Response.usageTransactions.
 */
package com.melnotro.sdk.android.model.data;

/**
 * Usage of one product over a query's span: the units consumed (seconds for app time) and the
 * amount charged to the kitty for them.
 */
public class UsageTransaction {

	private String developerId;
	private String appId;
	private String productId;
	/**
	 * A long count of units; since app time counts seconds, 90 units is a minute and a half.
	 */
	private long consumedUnits;
	private float chargeAmount;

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

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public long getConsumedUnits() {
		return consumedUnits;
	}

	public void setConsumedUnits(long consumedUnits) {
		this.consumedUnits = consumedUnits;
	}

	public float getChargeAmount() {
		return chargeAmount;
	}

	public void setChargeAmount(float chargeAmount) {
		this.chargeAmount = chargeAmount;
	}

	@Override
	public String toString() {
		return "UsageTransaction [developerId=" + developerId + ", appId=" + appId + ", productId=" + productId
				+ ", consumedUnits=" + consumedUnits + ", chargeAmount=" + chargeAmount + "]";
	}
}
