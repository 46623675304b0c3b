/*
 * Models the backend's JSON reply: an outer status with errorCode and message, and a nested
 * Response holding whatever results the call returned, as single objects or lists. Gson fills
 * fields by name, so a key absent from the JSON leaves its field at the default: null for objects
 * and lists, and 0 for numbers. Check status first, then test each Response part for null, since
 * one reply fills only the parts its call answers.
 */
package com.melnotro.sdk.android.model.data;

import java.util.List;

/**
 * The backend's answer to every request, read from Gson JSON.
 */
public class NetworkResponseObject {

	/**
	 * 0 on success; otherwise errorCode and message tell the failure.
	 */
	private int status;

	private int errorCode;

	private String message;

	/**
	 * Null when the JSON has no response key, so a reader must check for that as well as checking
	 * status.
	 */
	private Response response;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	@Override
	public String toString() {
		// Nested parts print through their own toString, and unset ones print as null, so a full
		// reply can make a very long line.
		return "NetworkResponseObject [status=" + status + ", errorCode=" + errorCode + ", message=" + message + ", response=" + response + "]";
	}

	/**
	 * The result part of a response; each call fills the parts it answers.
	 */
	public static class Response {

		/**
		 * Every object and list field below is null when its key is missing, while an empty JSON
		 * array gives an empty list, so readers must handle both.
		 */
		private String sessionKey;

		private UserProfile userProfile;

		/**
		 * Time of the last change of the user's units on the backend; a newer value than the one
		 * stored makes the SDK sync its units.
		 */
		private long lastUpdate;

		private List<AvailableUnit> availableUnits;

		private AppAuthResponse appAuthResponse;

		private List<App> appsList;

		private List<Plan> planList;

		private List<Product> productList;

		/**
		 * Balances, like the other lists, keep the order of the JSON array; nothing here sorts or
		 * merges them.
		 */
		private List<Balance> balances;

		private List<PayinSku> payinSkus;

		private List<UsageSummary> usageSummary;

		private List<UsageTransaction> usageTransactions;

		private List<UsageAppTransactions> usageAppTransactions;

		public String getSessionKey() {
			return sessionKey;
		}

		public void setSessionKey(String sessionKey) {
			this.sessionKey = sessionKey;
		}

		public UserProfile getUserProfile() {
			return userProfile;
		}

		public void setUserProfile(UserProfile userProfile) {
			this.userProfile = userProfile;
		}

		/**
		 * A primitive can't be null, so a reply without lastUpdate reads as 0 here, just like a
		 * real 0.
		 */
		public long getLastUpdate() {
			return lastUpdate;
		}

		public void setLastUpdate(long lastUpdate) {
			this.lastUpdate = lastUpdate;
		}

		public List<AvailableUnit> getAvailableUnits() {
			return availableUnits;
		}

		public void setAvailableUnits(List<AvailableUnit> availableUnits) {
			this.availableUnits = availableUnits;
		}

		public AppAuthResponse getAppAuthResponse() {
			return appAuthResponse;
		}

		public void setAppAuthResponse(AppAuthResponse appAuthResponse) {
			this.appAuthResponse = appAuthResponse;
		}

		public List<App> getAppsList() {
			return appsList;
		}

		public void setAppsList(List<App> appsList) {
			this.appsList = appsList;
		}

		public List<Plan> getPlanList() {
			return planList;
		}

		public void setPlanList(List<Plan> planList) {
			this.planList = planList;
		}

		public List<Product> getProductList() {
			return productList;
		}

		public void setProductList(List<Product> productList) {
			this.productList = productList;
		}

		public List<Balance> getBalances() {
			return balances;
		}

		public void setBalances(List<Balance> balances) {
			this.balances = balances;
		}

		public List<PayinSku> getPayinSkus() {
			return payinSkus;
		}

		public void setPayinSkus(List<PayinSku> payinSkus) {
			this.payinSkus = payinSkus;
		}

		public List<UsageSummary> getUsageSummary() {
			return usageSummary;
		}

		public void setUsageSummary(List<UsageSummary> usageSummary) {
			this.usageSummary = usageSummary;
		}

		public List<UsageTransaction> getUsageTransactions() {
			return usageTransactions;
		}

		public void setUsageTransactions(List<UsageTransaction> usageTransactions) {
			this.usageTransactions = usageTransactions;
		}

		public List<UsageAppTransactions> getUsageAppTransactions() {
			return usageAppTransactions;
		}

		public void setUsageAppTransactions(List<UsageAppTransactions> usageAppTransactions) {
			this.usageAppTransactions = usageAppTransactions;
		}

		@Override
		public String toString() {
			// Prints every list in full, so the text grows with the size of the usage and plan
			// lists.
			return "Response [sessionKey=" + sessionKey + ", userProfile=" + userProfile + ", lastUpdate=" + lastUpdate + ", availableUnits=" + availableUnits + ", appAuthResponse=" + appAuthResponse + ", appsList=" + appsList + ", planList=" + planList + ", productList=" + productList + ", balances=" + balances + ", payinSkus=" + payinSkus + ", usageSummary=" + usageSummary + ", usageTransactions=" + usageTransactions + ", usageAppTransactions=" + usageAppTransactions + "]";
		}
	}
}
