/*
 * Acts as one facade over an ApplicationModel. Each public method either forwards to a single
 * model that ApplicationModel exposes or, as switchPlan, canConsume and showStats do, first
 * combines lookups or calls. The ApplicationModel is built in the constructor with a reference
 * back to this controller, so the two hold each other from then on. Authentication listeners live
 * in a synchronized set that callers fill with registerAuthListener and can read back through
 * getAllAuthListeners.
 */
package com.melnotro.sdk.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melnotro.sdk.android.AppContext;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.model.ApplicationModel;
import com.melnotro.sdk.android.model.data.App;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AuthInfo;
import com.melnotro.sdk.android.model.data.Balance;
import com.melnotro.sdk.android.model.data.Country;
import com.melnotro.sdk.android.model.data.PayinSku;
import com.melnotro.sdk.android.model.data.Plan;
import com.melnotro.sdk.android.model.data.Product;
import com.melnotro.sdk.android.model.data.SwitchResult;
import com.melnotro.sdk.android.model.data.Transaction;
import com.melnotro.sdk.android.model.data.TransactionQuery;
import com.melnotro.sdk.android.model.data.UsageAppTransactions;
import com.melnotro.sdk.android.model.data.UsageSummary;
import com.melnotro.sdk.android.model.data.UsageTransaction;
import com.melnotro.sdk.android.model.data.UserProfile;
import com.melnotro.sdk.android.model.db.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MelnotroController {

	/**
	 * Joins a fixed prefix with the simple class name. onActivityResult uses it as the log tag.
	 */
	private static final String TAG = "Dorvenia-SDK/" + MelnotroController.class.getSimpleName();
	private ApplicationModel mAppModel;
	private Context mContext;
	/**
	 * Wrapped with Collections.synchronizedSet, so single add and remove calls are atomic.
	 * Iterating or copying the set must still hold its monitor. Because it is a HashSet,
	 * registering the same listener twice keeps one entry.
	 */
	private Set<AuthListener> authListeners = Collections.synchronizedSet(new HashSet<AuthListener>());

	/**
	 * Only the Context and this controller are handed to the new ApplicationModel. Every other
	 * method reaches its models through mAppModel.
	 */
	public MelnotroController(Context appContext, String sdkKey) {
		this.mContext = appContext;
		mAppModel = new ApplicationModel(mContext, this);
	}

	/**
	 * The id returned here is read from the session model's email.
	 */
	public String getDorveniaId() {
		return mAppModel.getSessionModel().getEmail();
	}

	public UserProfile getUserProfile() {
		return mAppModel.getSessionModel().getUserProfile();
	}

	/**
	 * Only request code 3001 is forwarded, to the signup model. Any other code is logged and then
	 * dropped with no further effect.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult {requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data + "}");
		switch (requestCode) {
		case 3001:
			mAppModel.getSignupModel().onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	public enum TopPickType {
		NEW, TRENDING, RECOMMENDED
	}

	public List<App> getAppsList() throws MelnotroException {
		return mAppModel.getAppsModel().getAppsList();
	}

	public List<App> getTopPickApps(TopPickType type) throws MelnotroException {
		return mAppModel.getAppsModel().getTopPickApps(type);
	}

	/**
	 * Two ways to address an app run through the plan methods: explicit developer, store and app
	 * ids, or a single app key digest. switchPlan chooses between these two forms.
	 */
	public List<Plan> getPlanList(String developerId, String storeId, String appId, String productId)
			throws MelnotroException {
		return mAppModel.getPlansModel().getPlanList(developerId, storeId, appId, productId);
	}

	public List<Plan> getPlanList(String appKeyDigest, String productId) throws MelnotroException {
		return mAppModel.getPlansModel().getPlanList(appKeyDigest, productId);
	}

	public List<Product> getProductList(String developerId, String appId) throws MelnotroException {
		return mAppModel.getPlansModel().getProductList(developerId, appId);
	}

	public void registerPlans(String appId, String developerId, String storeId, List<String> subscribePlans,
			List<String> unsubscribePlans, Plan plan) throws MelnotroException {
		mAppModel.getPlansModel().registerPlans(appId, developerId, storeId, subscribePlans, unsubscribePlans, plan);
	}

	public void registerPlans(String appKeyDigest, List<String> subscribePlans,
			List<String> unsubscribePlans, Plan plan) throws MelnotroException {
		mAppModel.getPlansModel().registerPlans(appKeyDigest, subscribePlans, unsubscribePlans, plan);
	}

	/**
	 * Switches the plan on (subscribing it in place of the active plans) or off, through the
	 * digest form when a digest is given, and reports whether the plan is subscribed afterwards.
	 */
	public SwitchResult switchPlan(String developerId, String storeId, String appId, String productId,
			String planId, List<String> activePlanIds, String appKeyDigest, boolean switchOn)
			throws MelnotroException {
		// Example with planId "p2" and activePlanIds ["p1","p2"]: switching on yields subscribe
		// ["p2"] and unsubscribe ["p1"]. Switching off yields subscribe [] and unsubscribe ["p2"],
		// and activePlanIds is ignored.
		List<String> subscribePlans = new ArrayList<String>();
		List<String> unsubscribePlans = new ArrayList<String>();
		if (switchOn) {
			subscribePlans.add(planId);
			if (activePlanIds != null) {
				unsubscribePlans.addAll(activePlanIds);
				// List.remove(Object) drops only the first match. Without this line the plan being
				// switched on would be both subscribed and unsubscribed in the same call.
				unsubscribePlans.remove(planId);
			}
		} else {
			unsubscribePlans.add(planId);
		}
		List<Plan> plans;
		// A non-null digest takes precedence, and developerId, storeId and appId are then unused.
		// Both registration and the reread of plans use the same addressing form, so the result
		// reflects the call just made.
		if (appKeyDigest != null) {
			registerPlans(appKeyDigest, subscribePlans, unsubscribePlans, null);
			plans = getPlanList(appKeyDigest, productId);
		} else {
			registerPlans(appId, developerId, storeId, subscribePlans, unsubscribePlans, null);
			plans = getPlanList(developerId, storeId, appId, productId);
		}
		// The result comes from the freshly reread plan list, not from the request. If the list is
		// null or holds no plan with planId, the switch reports false.
		if (plans != null) {
			for (Plan plan : plans) {
				if (plan.getId().equals(planId)) {
					return new SwitchResult(plan.isEnabledForUser());
				}
			}
		}
		return new SwitchResult(false);
	}

	/**
	 * A null varargs array is ignored rather than iterated.
	 */
	public void registerAuthListener(AuthListener... listeners) {
		if (null != listeners) {
			for (AuthListener listener : listeners) {
				authListeners.add(listener);
			}
		}
	}

	public void unregisterAuthListener(AuthListener... listeners) {
		if (null != listeners) {
			for (AuthListener listener : listeners) {
				authListeners.remove(listener);
			}
		}
	}

	/**
	 * Copies the set to an array while holding its monitor, so a concurrent add cannot break the
	 * copy. Removal then runs on the array, outside the lock and never while iterating the set. A
	 * listener added after the copy stays registered.
	 */
	public void unregisterAllAuthListeners() {
		AuthListener[] listeners = null;
		synchronized (authListeners) {
			listeners = new AuthListener[authListeners.size()];
			authListeners.toArray(listeners);
		}
		unregisterAuthListener(listeners);
	}

	/**
	 * Returns the live synchronized set, not a copy, so changes made through it affect this
	 * controller. Code that iterates it must synchronize on the returned set.
	 */
	public Set<AuthListener> getAllAuthListeners() {
		return authListeners;
	}

	public AppAuthResponse appAuth(String appKeyDigest, String payload, String packageName, AppContext appContext)
			throws MelnotroException {
		return mAppModel.getAppsModel().appAuth(appKeyDigest, payload, packageName, appContext);
	}

	public void signupConnect(SignupType signupType) {
		mAppModel.getSignupModel().connect(signupType);
	}

	public void signupDisconnect(SignupType signupType) {
		mAppModel.getSignupModel().disconnect(signupType);
	}

	public void signupInit(Activity activity, SignupType signupType) {
		mAppModel.getSignupModel().init(activity, signupType);
	}

	public void signup(SignupType signupType, boolean isNewAccount, Country country) {
		mAppModel.getSignupModel().signup(signupType, isNewAccount, country);
	}

	public void signout() {
		mAppModel.getSignupModel().signout();
	}

	public boolean isValidSession() {
		return mAppModel.getSessionModel().isValidSession();
	}

	/**
	 * Guest registration goes through the pre-auth model.
	 */
	public AppAuthResponse guestRegister(String appKeyDigest, String packageName) throws MelnotroException {
		return mAppModel.getPreAuthModel().register(appKeyDigest, packageName);
	}

	public void wrapUpGuestAccount() throws MelnotroException {
		mAppModel.getPreAuthModel().wrapUpGuestAccount();
	}

	/**
	 * Sign-in always uses DORVENIA, whereas dorveniaRegister takes its type from authInfo's mode.
	 */
	public void dorveniaSignin(AuthInfo authInfo) throws MelnotroException {
		mAppModel.getSignupModel().login(authInfo, SignupType.DORVENIA, null);
	}

	/**
	 * The mode is upper-cased with Locale.US, so "google" or "auto_email" map to GOOGLE and
	 * AUTO_EMAIL regardless of the device locale. A mode matching no constant makes valueOf throw
	 * IllegalArgumentException, and a null mode throws NullPointerException, before register runs.
	 */
	public void dorveniaRegister(AuthInfo authInfo, UserProfile userProfile) throws MelnotroException {
		mAppModel.getSignupModel().register(authInfo,
				userProfile, SignupType.valueOf(authInfo.getMode().toUpperCase(Locale.US)), null);
	}

	public boolean isPlanSubscribed(String appKeyDigest, String productId) throws MelnotroException {
		return mAppModel.getPlansModel().isPlanSubscribed(appKeyDigest, productId);
	}

	public boolean isFreePlanSubscribed(String appKeyDigest, String productId) throws MelnotroException {
		return mAppModel.getPlansModel().isFreePlanSubscribed(appKeyDigest, productId);
	}

	public void canConsume(String appKeyDigest, String productId, int units) throws MelnotroException {
		// Resolves the digest into developer, store and app ids from the response stored in the
		// database. The usage model's canConsume takes ids, whereas consume and procure below take
		// the digest itself.
		AppAuthResponse appAuth = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(), appKeyDigest);
		mAppModel.getUsageModel().canConsume(appAuth.getDeveloperId(), appAuth.getStoreId(),
				appAuth.getAppId(), productId, units);
	}

	public void consume(String appKeyDigest, String productId, int units) throws MelnotroException {
		mAppModel.getUsageModel().consume(appKeyDigest, productId, units);
	}

	public void procure(String appKeyDigest, String productId, int units) throws MelnotroException {
		mAppModel.getUsageModel().procure(appKeyDigest, productId, units);
	}

	public void flushConsumeEvents() throws MelnotroException {
		mAppModel.getUsageModel().flushConsumeEvents();
	}

	public void creditTopup(Transaction transaction) throws MelnotroException {
		mAppModel.getKittyModel().creditTopup(transaction);
	}

	public List<Balance> getBalances() throws MelnotroException {
		return mAppModel.getKittyModel().getBalances();
	}

	public List<PayinSku> getPayinSkus(String payinId) throws MelnotroException {
		return mAppModel.getKittyModel().getPayinSkus(payinId);
	}

	public List<UsageSummary> getUsageSummary() throws MelnotroException {
		return mAppModel.getAnalyticsModel().getUsageSummary();
	}

	public List<UsageTransaction> getUsageTransactions(
			TransactionQuery query, String developerId, String appId,
			String productId) throws MelnotroException {
		return mAppModel.getAnalyticsModel().getUsageTransactions(query, developerId, appId, productId);
	}

	public List<UsageAppTransactions> getUsageAppTransactions(
			TransactionQuery query, String developerId, String appId,
			String productId) throws MelnotroException {
		return mAppModel.getAnalyticsModel().getUsageAppTransactions(query, developerId, appId, productId);
	}

	public void showStats(String appKeyDigest, String productId) throws MelnotroException {
		// Uses the same database lookup as canConsume, but only the developer and app ids reach
		// the stats widget.
		AppAuthResponse appAuth = DBUtil.getAppAuthResponse(mAppModel.getDatabaseHelper(), appKeyDigest);
		mAppModel.getStatsModel().addWidget(appAuth.getDeveloperId(), appAuth.getAppId(), productId);
	}

	public void removeStatsWidget() throws MelnotroException {
		mAppModel.getStatsModel().removeWidget();
	}

	/**
	 * On success a listener receives the id, email and token; on failure it receives an error code
	 * and message.
	 */
	public static interface AuthListener {
		void onAuthSuccessful(String dorveniaId, String email, String token);

		void onAuthFailure(int errorCode, String errorMessage);
	}

	/**
	 * dorveniaRegister looks up these constants by name with valueOf, so renaming one changes which
	 * mode strings it accepts.
	 */
	public enum SignupType {
		DORVENIA,
		GOOGLE,
		FACEBOOK,
		GUEST,
		AUTO_EMAIL
	}

}
