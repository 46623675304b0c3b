/*
 * Holds one top-up offer as the backend lists it. payinId and skuId together identify the offer,
 * and a Transaction repeats them for a top-up made through it.
 */
package com.melnotro.sdk.android.model.data;

/**
 * A top-up offer of a payin: paying price buys credit in the kitty.
 */
public class PayinSku {

	private String payinId;
	private String skuId;
	private String title;
	/**
	 * price and credit are separate values, and as floats they hold money inexactly: 4.99 is kept
	 * as about 4.9899998.
	 */
	private float price;
	private float credit;
	private String currency;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getCredit() {
		return credit;
	}

	public void setCredit(float credit) {
		this.credit = credit;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public String toString() {
		return "PayinSku [payinId=" + payinId + ", skuId=" + skuId + ", title=" + title + ", price=" + price
				+ ", credit=" + credit + ", currency=" + currency + "]";
	}
}
