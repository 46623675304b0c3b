package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.Context;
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

	private static final String TAG = "Dorvenia-SDK/" + AnalyticsModel.class.getSimpleName();

	private ApplicationModel mAppModel;

	public AnalyticsModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	public List<UsageSummary> getUsageSummary() throws MelnotroException {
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

	/**
	 * A nonzero server status throws with the server's code and message; other failures are
	 * wrapped in a MelnotroException.
	 */
	private NetworkResponseObject.Response request(int urlType, TransactionQuery query,
			String developerId, String appId, String productId) throws MelnotroException {
		try {
			Context context = new Context();
			context.setSessionKey(mAppModel.getSessionModel().getSessionKey());
			context.setDeveloperId(developerId);
			context.setAppId(appId);
			context.setProductId(productId);

			NetworkRequestObject networkObject = new NetworkRequestObject();
			networkObject.setContext(context);
			networkObject.setTransactionQuery(query);

			NetworkResponseObject nwRespnse = mAppModel.processHttpRequest(URLMapper.getURL(urlType),
					networkObject);
			if (nwRespnse.getStatus() != 0) {
				throw new MelnotroException(nwRespnse.getErrorCode(), nwRespnse.getMessage());
			}
			return nwRespnse.getResponse();
		} catch (MelnotroException be) {
			throw be;
		} catch (Exception e) {
			Log.wtf(TAG, e);
			throw new MelnotroException(e);
		}
	}
}
