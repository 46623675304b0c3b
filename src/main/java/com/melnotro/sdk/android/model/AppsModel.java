package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.AppContext;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.App;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.Context;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.db.DBUtil;

import java.util.List;

/**
 * App lists and app auth. App auth is kept in the local database with the units it brings.
 */
public class AppsModel {

	private static final String TAG = "Dorvenia-SDK/" + AppsModel.class.getSimpleName();

	private ApplicationModel mAppModel;

	public AppsModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}

	public List<App> getAppsList() throws MelnotroException {
		return request(4, newRequest()).getAppsList();
	}

	public List<App> getTopPickApps(MelnotroController.TopPickType type) throws MelnotroException {
		NetworkRequestObject networkObject = newRequest();
		networkObject.setTopPickType(type.toString());
		return request(5, networkObject).getAppsList();
	}

	/**
	 * Authenticates the app on the backend for the session's user, stores the answer (replacing
	 * the one kept for the digest) and the units it brings.
	 */
	public AppAuthResponse appAuth(String appKeyDigest, String payload, String packageName,
			AppContext appContext) throws MelnotroException {
		NetworkRequestObject networkObject = newRequest();
		networkObject.getContext().setAppKeyDigest(appKeyDigest);
		networkObject.getContext().setPackageName(packageName);
		networkObject.getContext().setPayload(payload);
		NetworkResponseObject.Response response = request(6, networkObject);
		AppAuthResponse appAuthRes = response.getAppAuthResponse();
		try {
			try {
				appAuthRes.setId(DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(), appKeyDigest).getId());
			} catch (MelnotroException e) {
				// none stored yet
			}
			DBUtil.createOrUpdate(mAppModel.getDatabaseHelper(), appAuthRes);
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
