/*
 * One row of the all-time usage summary, keyed by developerId and appId. Unlike
 * UsageAppTransactions it has no per-product breakdown, and it adds eventCount.
 */
package com.melnotro.sdk.android.model.data;

/**
 * All-time usage of the user in one app: units consumed, amount charged and the number of
 * consume events recorded.
 */
public class UsageSummary {

	private String developerId;
	private String appId;
	private long consumedUnits;
	/**
	 * A float, so charges carry float rounding; 0.1 is kept as about 0.100000001.
	 */
	private float chargeAmount;
	/**
	 * An int that counts events rather than units; a reply without it reads 0, as do the other
	 * numbers.
	 */
	private int eventCount;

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

	public int getEventCount() {
		return eventCount;
	}

	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}

	@Override
	public String toString() {
		return "UsageSummary [developerId=" + developerId + ", appId=" + appId + ", consumedUnits=" + consumedUnits
				+ ", chargeAmount=" + chargeAmount + ", eventCount=" + eventCount + "]";
	}
}
