/*
 * Queries usage figures through ApplicationModel. Each method gets a request from newRequest and
 * sets the developer, app and product ids and the transaction query on it. It then sends the
 * request with a numeric url type and returns one list from the response. Any of the ids may be
 * null.
 */
package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.data.TransactionQuery;
import com.melnotro.sdk.android.model.data.UsageAppTransactions;
import com.melnotro.sdk.android.model.data.UsageSummary;
import com.melnotro.sdk.android.model.data.UsageTransaction;

import java.util.List;

/**
 * Usage figures the server computes from the consume events it recorded. A null query asks for
 * all time.
 */
public class AnalyticsModel {

	private ApplicationModel mAppModel;

	public AnalyticsModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	public List<UsageSummary> getUsageSummary() throws MelnotroException {
		// Sends no ids and no query.
		return request(33, null, null, null, null).getUsageSummary();
	}

	public List<UsageTransaction> getUsageTransactions(TransactionQuery query, String developerId,
			String appId, String productId) throws MelnotroException {
		return request(34, query, developerId, appId, productId)
				.getUsageTransactions();
	}

	public List<UsageAppTransactions> getUsageAppTransactions(TransactionQuery query,
			String developerId, String appId, String productId) throws MelnotroException {
		return request(35, query, developerId, appId, productId)
				.getUsageAppTransactions();
	}

	private NetworkResponseObject.Response request(int urlType, TransactionQuery query,
			String developerId, String appId, String productId) throws MelnotroException {
		NetworkRequestObject networkObject = mAppModel.newRequest();
		networkObject.getContext().setDeveloperId(developerId);
		networkObject.getContext().setAppId(appId);
		networkObject.getContext().setProductId(productId);
		networkObject.setTransactionQuery(query);
		// urlType is passed unchanged to ApplicationModel.request, and any MelnotroException it
		// throws reaches the caller.
		return mAppModel.request(urlType, networkObject);
	}
}
