package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.Balance;
import com.melnotro.sdk.android.model.data.Context;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.data.PayinSku;
import com.melnotro.sdk.android.model.data.Transaction;

import java.util.List;

/**
 * The user's kitty on the server: top-ups, balances per payin and the SKUs a payin offers.
 */
public class KittyModel {

	private static final String TAG = "Dorvenia-SDK/" + KittyModel.class.getSimpleName();

	private ApplicationModel mAppModel;

	public KittyModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	/**
	 * Credits the kitty with a top-up paid through the transaction's payin.
	 */
	public void creditTopup(Transaction transaction) throws MelnotroException {
		NetworkRequestObject networkObject = newRequest();
		networkObject.setTransaction(transaction);
		request(30, networkObject);
	}

	public List<Balance> getBalances() throws MelnotroException {
		return request(31, newRequest()).getBalances();
	}

	public List<PayinSku> getPayinSkus(String payinId) throws MelnotroException {
		NetworkRequestObject networkObject = newRequest();
		networkObject.setPayinId(payinId);
		return request(32, networkObject).getPayinSkus();
	}

	private NetworkRequestObject newRequest() {
		Context context = new Context();
		context.setSessionKey(mAppModel.getSessionModel().getSessionKey());
		NetworkRequestObject networkObject = new NetworkRequestObject();
		networkObject.setContext(context);
		return networkObject;
	}

	/**
	 * A nonzero server status throws with the server's code and message; other failures are
	 * wrapped in a MelnotroException.
	 */
	private NetworkResponseObject.Response request(int urlType, NetworkRequestObject networkObject)
			throws MelnotroException {
		try {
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
