/*
 * Wraps the backend's app calls. Each method builds a request with ApplicationModel.newRequest,
 * sends it under a URLMapper number through ApplicationModel.request and reads its part of the
 * response. appAuth alone also writes to the local database through DBUtil: first the answer, then
 * the units that came with it, and only after the network call has returned.
 */
package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.AppContext;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.App;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.db.DBUtil;

import java.util.List;

/**
 * App lists and app auth. App auth is kept in the local database with the units it brings.
 */
public class AppsModel {

	private static final String TAG = "Dorvenia-SDK/" + AppsModel.class.getSimpleName();

	/**
	 * Supplies new requests, the network call and the database helper to every method here.
	 */
	private ApplicationModel mAppModel;

	public AppsModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	public List<App> getAppsList() throws MelnotroException {
		// 4 is /apps/list in URLMapper; the list is taken straight from the response.
		return mAppModel.request(4, mAppModel.newRequest()).getAppsList();
	}

	public List<App> getTopPickApps(MelnotroController.TopPickType type) throws MelnotroException {
		NetworkRequestObject networkObject = mAppModel.newRequest();
		// The type's toString is what goes out as topPickType, and 5 is /apps/toppicks.
		networkObject.setTopPickType(type.toString());
		return mAppModel.request(5, networkObject).getAppsList();
	}

	/**
	 * Authenticates the app on the backend for the session's user, stores the answer (replacing
	 * the one kept for the digest) and the units it brings.
	 */
	public AppAuthResponse appAuth(String appKeyDigest, String payload, String packageName,
			AppContext appContext) throws MelnotroException {
		NetworkRequestObject networkObject = mAppModel.newRequest();
		networkObject.getContext().setAppKeyDigest(appKeyDigest);
		networkObject.getContext().setPackageName(packageName);
		networkObject.getContext().setPayload(payload);
		// The network call sits outside the try, so its MelnotroException reaches the caller
		// unchanged; only failures while storing become error 1431.
		NetworkResponseObject.Response response = mAppModel.request(6, networkObject);
		AppAuthResponse appAuthRes = response.getAppAuthResponse();
		try {
			try {
				// Carrying the stored row's id over is what lets createOrUpdate replace that row
				// rather than add another one for the same digest.
				appAuthRes.setId(DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(), appKeyDigest).getId());
			} catch (MelnotroException e) {
				// none stored yet
			}
			DBUtil.createOrUpdate(mAppModel.getDatabaseHelper(), appAuthRes);
			// Units are written only after the auth answer is stored; a response without units
			// leaves the stored units as they are.
			if (response.getAvailableUnits() != null) {
				for (AvailableUnit au : response.getAvailableUnits()) {
					DBUtil.createOrUpdate(mAppModel.getDatabaseHelper(), au);
				}
			}
		} catch (Exception e) {
			Log.wtf(TAG, e);
			throw new MelnotroException(1431, "Could not store app auth.", e);
		}
		return appAuthRes;
	}
}
