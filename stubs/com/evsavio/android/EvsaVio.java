package com.evsavio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evsavio.android.util.ThreadUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the EvsaVio shop and billing SDK (com.evsavio.android.EvsaVio), with the static
 * calls com.evsavio.android.unity.Plugin makes. Nothing is paid for: hasPurchasedProduct is false
 * and the quantity 0 until a test records a purchase with recordPurchase. A purchase leaves an
 * unacknowledged transaction and a pending notification; rewards and app events are kept in memory.
 */
public final class EvsaVio {

	public static final String ACTION_SHOP = "com.evsavio.android.action.SHOP";
	public static final String ACTION_NOTIFICATION = "com.evsavio.android.action.NOTIFICATION";

	private static Context sContext;
	private static String sAppId;
	private static boolean sTestMode;
	private static final Map<String, Integer> sPurchased = new HashMap<String, Integer>();
	private static final Map<String, Integer> sRewards = new HashMap<String, Integer>();
	private static final List<String> sEvents = new ArrayList<String>();
	private static final Set<String> sUnacknowledged = new LinkedHashSet<String>();
	private static final ArrayDeque<Intent> sNotifications = new ArrayDeque<Intent>();

	private EvsaVio() {
	}

	/** Sets up the SDK for an app; like any UI-bound SDK it must be called on the main thread. */
	public static synchronized void initialize(Activity activity, String appId, boolean testMode) {
		if (!ThreadUtils.isMainThread()) {
			throw new IllegalStateException("EvsaVio.initialize must be called on the main thread");
		}
		sContext = activity.getApplicationContext();
		sAppId = appId;
		sTestMode = testMode;
	}

	public static synchronized boolean isInitialized() {
		return sContext != null;
	}

	public static synchronized Intent getShopIntent() {
		checkInitialized();
		return new Intent(ACTION_SHOP).setPackage(sContext.getPackageName())
				.putExtra("appId", sAppId).putExtra("testMode", sTestMode);
	}

	/** The oldest notification not yet shown, or null; each is handed out once. */
	public static synchronized Intent getPendingNotificationIntent() {
		return sNotifications.poll();
	}

	public static synchronized void onAppEventTriggered(String eventName) {
		sEvents.add(eventName);
	}

	public static synchronized void grantReward(String productId, int amount) {
		Integer had = sRewards.get(productId);
		sRewards.put(productId, (had == null ? 0 : had) + amount);
	}

	public static synchronized void acknowledgeProductTransactions(List<String> productTxnIds) {
		sUnacknowledged.removeAll(productTxnIds);
	}

	public static synchronized boolean hasPurchasedProduct(String productId) {
		return getQuantityPurchasedForProduct(productId) > 0;
	}

	public static synchronized int getQuantityPurchasedForProduct(String productId) {
		Integer quantity = sPurchased.get(productId);
		return quantity == null ? 0 : quantity;
	}

	// ---- for tests: the purchase a player would make in the shop, and what the SDK was told ----

	/** Records a purchase and returns its transaction id, left unacknowledged until the app acknowledges it. */
	public static synchronized String recordPurchase(String productId, int quantity) {
		checkInitialized();
		String txnId = UUID.randomUUID().toString();
		sPurchased.put(productId, getQuantityPurchasedForProduct(productId) + quantity);
		sUnacknowledged.add(txnId);
		sNotifications.add(new Intent(ACTION_NOTIFICATION).setPackage(sContext.getPackageName())
				.putExtra("productId", productId).putExtra("quantity", quantity).putExtra("txnId", txnId));
		return txnId;
	}

	public static synchronized Set<String> getUnacknowledgedTransactions() {
		return new LinkedHashSet<String>(sUnacknowledged);
	}

	public static synchronized int getRewardedAmount(String productId) {
		Integer amount = sRewards.get(productId);
		return amount == null ? 0 : amount;
	}

	public static synchronized List<String> getTriggeredEvents() {
		return new ArrayList<String>(sEvents);
	}

	public static synchronized void reset() {
		sContext = null;
		sAppId = null;
		sTestMode = false;
		sPurchased.clear();
		sRewards.clear();
		sEvents.clear();
		sUnacknowledged.clear();
		sNotifications.clear();
	}

	private static void checkInitialized() {
		if (sContext == null) {
			throw new IllegalStateException("EvsaVio is not initialized");
		}
	}
}
