/*
 * Value object for one entry returned by KittyModel.getBalances: the payin it belongs to, the
 * amount as a float, and its currency.
 */
package com.melnotro.sdk.android.model.data;

/**
 * Kitty balance of the user for one payin, as the server computes it from top-ups and paid use.
 */
public class Balance {

	private String payinId;
	/**
	 * Kept as returned; nothing here rounds or checks it.
	 */
	private float amount;
	private String currency;

	public String getPayinId() {
		return payinId;
	}

	public void setPayinId(String payinId) {
		this.payinId = payinId;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public String toString() {
		return "Balance [payinId=" + payinId + ", amount=" + amount + ", currency=" + currency + "]";
	}
}
