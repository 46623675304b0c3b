/*
 * Carries the plan ids to subscribe and those to unsubscribe, so one request can both add and drop
 * plans. A list that is never set stays null rather than empty, and nothing here stops an id from
 * being in both lists.
 */
package com.melnotro.sdk.android.model.data;

import java.util.List;

/**
 * Plan ids to subscribe and to unsubscribe in one registration.
 */
public class RegisterPlan {

	private List<String> subscribePlans;

	private List<String> unsubscribePlans;

	public List<String> getSubscribePlans() {
		return subscribePlans;
	}

	public void setSubscribePlans(List<String> subscribePlans) {
		this.subscribePlans = subscribePlans;
	}

	public List<String> getUnsubscribePlans() {
		return unsubscribePlans;
	}

	public void setUnsubscribePlans(List<String> unsubscribePlans) {
		this.unsubscribePlans = unsubscribePlans;
	}

	@Override
	public String toString() {
		return "RegisterPlan [subscribePlans=" + subscribePlans + ", unsubscribePlans=" + unsubscribePlans + "]";
	}
}
