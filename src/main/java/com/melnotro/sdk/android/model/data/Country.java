/*
 * Value object describing one country. SignupModel.signup copies codeAlpha3, currency and
 * currencyLabel into a new account's profile; name and codeAlpha2 are not read there.
 */
package com.melnotro.sdk.android.model.data;

/**
 * A country with its ISO codes and currency.
 */
public class Country {

	private String name;

	private String codeAlpha2;

	/**
	 * The three-letter code, sent as the profile's userCountry.
	 */
	private String codeAlpha3;

	private String currency;

	/**
	 * Sent as userCurrencyLabel, alongside currency.
	 */
	private String currencyLabel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCodeAlpha2() {
		return codeAlpha2;
	}

	public void setCodeAlpha2(String codeAlpha2) {
		this.codeAlpha2 = codeAlpha2;
	}

	public String getCodeAlpha3() {
		return codeAlpha3;
	}

	public void setCodeAlpha3(String codeAlpha3) {
		this.codeAlpha3 = codeAlpha3;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrencyLabel() {
		return currencyLabel;
	}

	public void setCurrencyLabel(String currencyLabel) {
		this.currencyLabel = currencyLabel;
	}

	@Override
	public String toString() {
		return "Country [name=" + name + ", codeAlpha2=" + codeAlpha2 + ", codeAlpha3=" + codeAlpha3 + ", currency=" + currency + ", currencyLabel=" + currencyLabel + "]";
	}
}
