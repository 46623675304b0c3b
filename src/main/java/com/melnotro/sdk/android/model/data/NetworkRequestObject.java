/*
 * Gathers in one object every part that any backend call can send. A model builds it, usually
 * through ApplicationModel.newRequest, sets the parts its call needs and leaves the rest null;
 * ApplicationModel.request then sends it. Which parts a URL number needs is decided by the calling
 * model, not here.
 */
package com.melnotro.sdk.android.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of every backend request, posted as Gson JSON. Only the parts a call needs are set.
 */
public class NetworkRequestObject {

	/**
	 * Set by newRequest, or by authenticate for register and login. appAuth and signout read it
	 * without a null check, so it must be set before they use it.
	 */
	private Context context;

	private AuthInfo authInfo;

	private UserProfile userProfile;

	private RegisterPlan registerPlan;

	private List<ConsumeEvent> consumeEvents;

	/**
	 * Holds the TopPickType's toString, set by getTopPickApps.
	 */
	private String topPickType;

	private Transaction transaction;

	private TransactionQuery transactionQuery;

	/**
	 * Set only by getPayinSkus, for call 32.
	 */
	private String payinId;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public RegisterPlan getRegisterPlan() {
		return registerPlan;
	}

	public void setRegisterPlan(RegisterPlan registerPlan) {
		this.registerPlan = registerPlan;
	}

	public List<ConsumeEvent> getConsumeEvents() {
		return consumeEvents;
	}

	public void setConsumeEvents(List<ConsumeEvent> consumeEvents) {
		this.consumeEvents = consumeEvents;
	}

	public String getTopPickType() {
		return topPickType;
	}

	public void setTopPickType(String topPickType) {
		this.topPickType = topPickType;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public TransactionQuery getTransactionQuery() {
		return transactionQuery;
	}

	public void setTransactionQuery(TransactionQuery transactionQuery) {
		this.transactionQuery = transactionQuery;
	}

	public String getPayinId() {
		return payinId;
	}

	public void setPayinId(String payinId) {
		this.payinId = payinId;
	}

	public void addConsumeEvent(ConsumeEvent consumeEvent) {
		// The list is created on the first add, so consumeEvents stays null until an event is
		// added; adding the same event twice puts it in the list twice.
		if (consumeEvents == null) {
			consumeEvents = new ArrayList<ConsumeEvent>();
		}
		consumeEvents.add(consumeEvent);
	}

	@Override
	public String toString() {
		return "NetworkRequestObject [context=" + context + ", authInfo=" + authInfo + ", userProfile=" + userProfile + ", registerPlan=" + registerPlan + ", consumeEvents=" + consumeEvents + ", topPickType=" + topPickType + ", transaction=" + transaction + ", transactionQuery=" + transactionQuery + ", payinId=" + payinId + "]";
	}
}
