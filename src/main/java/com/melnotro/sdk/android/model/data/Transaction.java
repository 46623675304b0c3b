/*
 * Records one kitty top-up: the payin and SKU ids, the credited amount, the receipt text and the
 * time. The time goes in as a Date but is kept only as formatted UTC text, so getTransactionTime
 * returns a String, and nothing finer than whole seconds survives.
 */
package com.melnotro.sdk.android.model.data;

import com.melnotro.sdk.android.util.Util;

import java.util.Date;

/**
 * A kitty top-up: the payin and SKU paid through, the amount credited and the payin's receipt.
 */
public class Transaction {

	private String transactionId;
	private String payinId;
	private String skuId;
	/**
	 * A float like PayinSku.credit, so amounts carry float rounding.
	 */
	private float amount;
	private String receipt;
	private String transactionTime;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getPayinId() {
		return payinId;
	}

	public void setPayinId(String payinId) {
		this.payinId = payinId;
	}

	public String getSkuId() {
		return skuId;
	}

	public void setSkuId(String skuId) {
		this.skuId = skuId;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public String getTransactionTime() {
		return transactionTime;
	}

	/**
	 * Stored as the UTC text of Util.getUTCFormattedDate, like a consume event's time.
	 */
	public void setTransactionTime(Date transactionTime) {
		// Formats at once: new Date(0) is stored as 1970-01-01T00:00:00Z, and the milliseconds are
		// dropped.
		this.transactionTime = Util.getUTCFormattedDate(transactionTime);
	}

	@Override
	public String toString() {
		return "Transaction [transactionId=" + transactionId + ", payinId=" + payinId + ", skuId=" + skuId
				+ ", amount=" + amount + ", receipt=" + receipt + ", transactionTime=" + transactionTime + "]";
	}
}
