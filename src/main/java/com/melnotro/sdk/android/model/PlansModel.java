/*
 * Fetches plan and product lists, changes plan subscriptions, and answers whether a product has a
 * subscribed or free plan. Each server call builds a data Context carrying the session key plus
 * app, developer, store or product ids. It sends that context through
 * ApplicationModel.processHttpRequest and turns a nonzero status into a MelnotroException with the
 * server's code. Overloads taking an appKeyDigest fill those ids from the stored AppAuthResponse.
 * Subscription checks read the local available-unit table first and sync it from the server once
 * when the unit is missing.
 */
package com.melnotro.sdk.android.model;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.Context;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.data.Plan;
import com.melnotro.sdk.android.model.data.Product;
import com.melnotro.sdk.android.model.data.RegisterPlan;
import com.melnotro.sdk.android.model.db.DBUtil;

import java.util.List;

public class PlansModel {

	private static final String TAG = "Dorvenia-SDK/" + PlansModel.class.getSimpleName();

	private ApplicationModel mAppModel;
	
	public PlansModel(ApplicationModel aAppModel) {
		mAppModel = aAppModel;
	}
	
	/**
	 * A nonzero server status throws with the server's code and message. Any other exception,
	 * including a null response section, is logged and wrapped in a MelnotroException. The returned
	 * list may be null if the response carries none.
	 */
	public List<Plan> getPlanList(String developerId, String storeId, String appId, String productId) throws MelnotroException {
		
		try {
			
			Context context = new Context();
			context.setSessionKey(mAppModel.getSessionModel().getSessionKey());
			context.setAppId(appId);
			context.setDeveloperId(developerId);
			context.setProductId(productId);
			context.setStoreId(storeId);
			
			NetworkRequestObject networkObject = new NetworkRequestObject();
			networkObject.setContext(context);
			
			// Posts to URL type 3, the same type getProductList uses. The two requests differ only
			// in which context fields are set.
			NetworkResponseObject nwResponse = mAppModel.processHttpRequest(URLMapper.getURL(3),
					networkObject);
			
			if (nwResponse.getStatus() != 0) {
				throw new MelnotroException(nwResponse.getErrorCode(), nwResponse.getMessage());
			}
			
			
			// success
			return nwResponse.getResponse().getPlanList();
			
		} catch (MelnotroException be) {
			throw be;
		} catch (Exception e) {
			Log.wtf(TAG, e);
			throw new MelnotroException(e);
		}
	}
	
	/**
	 * The stored AppAuthResponse for appKeyDigest supplies the developer, store and app ids,
	 * passed in that order ahead of productId.
	 */
	public List<Plan> getPlanList(String appKeyDigest, String productId) throws MelnotroException {
		AppAuthResponse appAuthRes = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(), appKeyDigest);
		return getPlanList(appAuthRes.getDeveloperId(), appAuthRes.getStoreId(), appAuthRes.getAppId(), productId);
	}
	
	public List<Product> getProductList(String developerId, String appId) throws MelnotroException {
		
		try {
			
			// Only the app and developer ids are set here; the store and product ids stay unset.
			Context context = new Context();
			context.setSessionKey(mAppModel.getSessionModel().getSessionKey());
			context.setAppId(appId);
			context.setDeveloperId(developerId);
			
			NetworkRequestObject networkObject = new NetworkRequestObject();
			networkObject.setContext(context);
			
			NetworkResponseObject nwResponse = mAppModel.processHttpRequest(URLMapper.getURL(3),
					networkObject);
			
			if (nwResponse.getStatus() != 0) {
				throw new MelnotroException(nwResponse.getErrorCode(), nwResponse.getMessage());
			}
			
			
			// success
			Log.d(TAG, "List of products received: " + nwResponse.getResponse().getProductList());
			return nwResponse.getResponse().getProductList();
			
		} catch (MelnotroException be) {
			throw be;
		} catch (Exception e) {
			Log.wtf(TAG, e);
			throw new MelnotroException(e);
		}
	}
	
	// registering plans w.r.t. app Key Digest
	public void registerPlans(String appKeyDigest, List<String> subscribePlans, List<String> unsubscribePlans, Plan plan) throws MelnotroException {
		AppAuthResponse appAuthRes = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(), appKeyDigest);
		// Argument order here is appId, developerId, storeId, unlike getPlanList's developer-first
		// order. Swapping them would send the wrong ids without any error.
		registerPlans(appAuthRes.getAppId(), appAuthRes.getDeveloperId(), appAuthRes.getStoreId(), subscribePlans, unsubscribePlans, plan);
	}

	
	public void registerPlans(String appId, String developerId, String storeId, List<String> subscribePlans, List<String> unsubscribePlans, Plan plan) throws MelnotroException {
		
		try {
			try {
				
				//IF, Trying to change plan/product
				//then make sure to flush all data before changing plans
				mAppModel.getUsageModel().flushConsumeEvents();
				
			} catch (Exception e) {
				// A failed flush is only logged, and the plan change is sent anyway.
				Log.wtf(TAG, e);
			}

			//-----------------------
			Context context = new Context();
			context.setSessionKey(mAppModel.getSessionModel().getSessionKey());
			context.setAppId(appId);
			context.setDeveloperId(developerId);
			context.setStoreId(storeId);
			
			NetworkRequestObject networkObject = new NetworkRequestObject();
			networkObject.setContext(context);
			
			// Both lists are passed on as given. Null or empty lists are not checked here.
			RegisterPlan registerPlan = new RegisterPlan();
			registerPlan.setSubscribePlans(subscribePlans);
			registerPlan.setUnsubscribePlans(unsubscribePlans);
			networkObject.setRegisterPlan(registerPlan);
			
			// Posts to URL type 10. Success returns nothing, so callers learn of it only by the
			// absence of an exception.
			NetworkResponseObject nwResponse = mAppModel.processHttpRequest(URLMapper.getURL(10),
					networkObject);
			
			if (nwResponse.getStatus() != 0) {
				throw new MelnotroException(nwResponse.getErrorCode(), 
						nwResponse.getMessage());
			}	
			
		} catch (MelnotroException be) {
			throw be;
		} catch (Exception ioe) {
			// Unlike the other methods in this class, this wrap is not logged first.
			throw new MelnotroException(ioe);
		}
	}
	
	//
	// IMPORTANT
	// This util API tells the status of the plan whether the product is subscribed or not.
	//
	public boolean isPlanSubscribed(String appKeyDigest, String productId) throws MelnotroException {
		// A unit still missing after one sync means not subscribed. An invalid session throws 1102
		// instead of returning false.
		AvailableUnit au = getLocalOrServerAvailableUnit(appKeyDigest, productId);
		return (au != null);
	}
	
	/**
	 * For example, credit units of Integer.MAX_VALUE (2147483647) give true, 500 gives false, and
	 * a unit still missing after the sync gives false.
	 */
	public boolean isFreePlanSubscribed(String appKeyDigest, String productId) throws MelnotroException {
		AvailableUnit au = getLocalOrServerAvailableUnit(appKeyDigest, productId);
		return isFreePlanSubscribed(au);
	}
	
	/**
	 * Any unit at or above Integer.MAX_VALUE counts as free, and null counts as not free.
	 */
	public boolean isFreePlanSubscribed(AvailableUnit au) {
		// free plans carry the maximum int value as credit units
		return (au != null && au.getCreditUnits() >= Integer.MAX_VALUE);
	}
	
	private AvailableUnit getLocalOrServerAvailableUnit(String appKeyDigest, String productId) throws MelnotroException {
		// The session is checked before the database or network is touched, so an invalid session
		// fails with 1102 at once.
		mAppModel.checkValidSession();
		
		AppAuthResponse appAuth = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(), appKeyDigest);
		
		// first attempt
		AvailableUnit au = mAppModel.getUsageModel().getLocalAvailableUnit(appAuth.getDeveloperId(), appAuth.getStoreId(), appAuth.getAppId(), productId);
		
		// At most one sync is tried, and a second miss returns null. Whatever syncAvailableUnits
		// throws is not caught here and reaches the caller.
		if (au == null) {
			//sync again
			Log.i(TAG, "Local AU not present, trying syncing");
			mAppModel.getUsageModel().syncAvailableUnits();
			au = mAppModel.getUsageModel().getLocalAvailableUnit(appAuth.getDeveloperId(), appAuth.getStoreId(), appAuth.getAppId(), productId);
		}
		
		Log.i(TAG, "Available unit: " + au);
		return au;
	}
}
