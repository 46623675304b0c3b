/*
 * Sends the backend's kitty calls, each with a fresh request from ApplicationModel.newRequest.
 * creditTopup posts a transaction under 30 (/kitty/topup) and ignores the response, while
 * getBalances (31, /kitty/balances) and getPayinSkus (32) return the list the response carries.
 */
package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.Balance;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.PayinSku;
import com.melnotro.sdk.android.model.data.Transaction;

import java.util.List;

/**
 * The user's kitty on the server: top-ups, balances per payin and the SKUs a payin offers.
 */
public class KittyModel {

	private ApplicationModel mAppModel;

	public KittyModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	/**
	 * Credits the kitty with a top-up paid through the transaction's payin.
	 */
	public void creditTopup(Transaction transaction) throws MelnotroException {
		NetworkRequestObject networkObject = mAppModel.newRequest();
		networkObject.setTransaction(transaction);
		mAppModel.request(30, networkObject);
	}

	public List<Balance> getBalances() throws MelnotroException {
		return mAppModel.request(31, mAppModel.newRequest()).getBalances();
	}

	public List<PayinSku> getPayinSkus(String payinId) throws MelnotroException {
		NetworkRequestObject networkObject = mAppModel.newRequest();
		// payinId is the only thing added to the base request; 32 is /kitty/payinskus.
		networkObject.setPayinId(payinId);
		return mAppModel.request(32, networkObject).getPayinSkus();
	}
}
