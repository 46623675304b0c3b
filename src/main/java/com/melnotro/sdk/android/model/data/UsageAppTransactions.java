/*
 * Groups one app's usage over a queried span: the app's unit and charge totals, beside the
 * per-product UsageTransaction entries the backend sent with them.
 */
package com.melnotro.sdk.android.model.data;

import java.util.List;

/**
 * Usage of one app over a query's span, with one transaction per product used.
 */
public class UsageAppTransactions {

	private String developerId;
	private String appId;
	/**
	 * consumedUnits and chargeAmount are taken as sent; nothing here sums transactions, so the
	 * totals and the list are read separately.
	 */
	private long consumedUnits;
	private float chargeAmount;
	/**
	 * Null when the reply has no transactions key, and empty when it sends an empty array.
	 */
	private List<UsageTransaction> transactions;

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

	public List<UsageTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<UsageTransaction> transactions) {
		this.transactions = transactions;
	}

	@Override
	public String toString() {
		return "UsageAppTransactions [developerId=" + developerId + ", appId=" + appId + ", consumedUnits="
				+ consumedUnits + ", chargeAmount=" + chargeAmount + ", transactions=" + transactions + "]";
	}
}
