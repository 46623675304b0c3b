/*
 * Builds what the lock screen shows for each lock type: a message, an optional prefix, and an
 * action button with its click listener. Plan actions need the client that raised the lock, which
 * is kept in a static field between saveDorveniaApiClient and disposeDorveniaApiClient.
 * mapResultCodeToLockType turns a backend error code into the lock type shown.
 */
package com.dorvenia.sdk.android;

import android.app.Activity;
import android.view.View;

import com.melnotro.sdk.android.util.UXUtil;

/**
 * What LockActivity shows for each lock type: the message, an optional prefix and the action
 * button with what it does. Holds the client that raised the lock, so that an action can use it.
 */
class LockHandler {

	/**
	 * Store page that the install action opens.
	 */
	private static final String DORVENIA_APP_STORE_URL =
			"https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt";

	enum LOCK_TYPE {
		LOCK_TYPE_APP_CONFIG,
		LOCK_TYPE_INIT_FAILED,
		LOCK_TYPE_INSTALL,
		LOCK_TYPE_SIGNATURE_INVALID,
		LOCK_TYPE_SERVICE_DISCONNECTED,
		LOCK_TYPE_NO_DATA_CONNECTION,
		LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED,
		LOCK_TYPE_PRODUCT_NOT_BROUGHT,
		LOCK_TYPE_INSUFFICIENT_BALANCE,
		LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED,
		LOCK_TYPE_CONSUMPTION_NOT_ALLOWED
	}

	/**
	 * All three ids are string resource ids; the listener runs when the action button is tapped.
	 */
	static class LockData {
		/** String id put before the message, or 0 for none. */
		int prefixMsgId;
		int errorMsgId;
		int actionMsgId;
		View.OnClickListener actionListener;

		LockData(int prefixMsgId, int errorMsgId, int actionMsgId,
				View.OnClickListener actionListener) {
			this.prefixMsgId = prefixMsgId;
			this.errorMsgId = errorMsgId;
			this.actionMsgId = actionMsgId;
			this.actionListener = actionListener;
		}
	}

	/**
	 * Static so that listeners built here can reach the client without it being passed around; it
	 * stays referenced until disposeDorveniaApiClient clears it.
	 */
	private static DorveniaApiClient mDorvenia;

	static void saveDorveniaApiClient(DorveniaApiClient dorvenia) {
		mDorvenia = dorvenia;
	}

	static void disposeDorveniaApiClient() {
		mDorvenia = null;
	}

	/**
	 * A null lock type (LockActivity started without extras) gets the generic error.
	 */
	static LockData getLockData(final Activity activity, LOCK_TYPE lockType) {
		if (lockType == null) {
			lockType = LOCK_TYPE.LOCK_TYPE_INIT_FAILED;
		}
		switch (lockType) {
		case LOCK_TYPE_APP_CONFIG:
			return new LockData(0, R.string.lock_app_config_msg, R.string.lock_app_config_action,
					openFeedback(activity));
		case LOCK_TYPE_INSTALL:
		case LOCK_TYPE_SIGNATURE_INVALID:
		case LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED:
			// All three types share the install action; only an already-migrated account gets its
			// own message.
			int msgId = lockType == LOCK_TYPE.LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED
					? R.string.lock_account_migrated : R.string.lock_install_dorvenia_msg;
			return new LockData(0, msgId, R.string.lock_install_dorvenia_action,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UXUtil.installApp(activity, DORVENIA_APP_STORE_URL);
						}
					});
		case LOCK_TYPE_SERVICE_DISCONNECTED:
		case LOCK_TYPE_INSUFFICIENT_BALANCE:
			// Both types launch the Dorvenia app and differ only in message and action text.
			boolean disconnected = lockType == LOCK_TYPE.LOCK_TYPE_SERVICE_DISCONNECTED;
			return new LockData(0,
					disconnected ? R.string.lock_service_disconnected_msg : R.string.lock_kitty_balance_msg,
					disconnected ? R.string.lock_service_disconnected_action : R.string.lock_kitty_balance_action,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UXUtil.launchDorveniaApp(activity);
						}
					});
		case LOCK_TYPE_NO_DATA_CONNECTION:
			return new LockData(0, R.string.lock_data_connection_msg,
					R.string.lock_data_connection_action, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UXUtil.openNetworkSetting(activity);
						}
					});
		case LOCK_TYPE_PRODUCT_NOT_BROUGHT:
			return new LockData(0, R.string.lock_plan_subscription_msg,
					R.string.lock_plan_subscription_action, openPlanFlow());
		case LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED:
			// The only type with a prefix before its message.
			return new LockData(R.string.lock_trial_plan_exp_prefix,
					R.string.lock_plan_paid_subscription_msg,
					R.string.lock_plan_paid_subscription_action, openPlanFlow());
		case LOCK_TYPE_INIT_FAILED:
		case LOCK_TYPE_CONSUMPTION_NOT_ALLOWED:
		default:
			return new LockData(0, R.string.lock_generic_error_msg,
					R.string.lock_generic_error_action, openFeedback(activity));
		}
	}

	private static View.OnClickListener openFeedback(final Activity activity) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UXUtil.openFeedback(activity);
			}
		};
	}

	/**
	 * Opens the plan screen through the client that raised the lock; nothing happens once that
	 * client was disposed.
	 */
	private static View.OnClickListener openPlanFlow() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copied into a local so that the null check and the call see the same value, even
				// if dispose runs in between.
				DorveniaApiClient dorvenia = mDorvenia;
				if (dorvenia != null) {
					dorvenia.requestForPlanSubscribeFlow();
				}
			}
		};
	}

	/**
	 * The lock type for a backend code, matching handleOnConsumeResult's mapping; any other code
	 * means the setup failed.
	 */
	static LOCK_TYPE mapResultCodeToLockType(int resultCode) {
		// For example, 1602 and 1632 both give insufficient balance. Any unlisted code, 0
		// included, gives LOCK_TYPE_INIT_FAILED.
		switch (resultCode) {
		case 201:
			return LOCK_TYPE.LOCK_TYPE_NO_DATA_CONNECTION;
		case 1208:
			return LOCK_TYPE.LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED;
		case 1501:
			return LOCK_TYPE.LOCK_TYPE_PRODUCT_NOT_BROUGHT;
		case 1602:
		case 1632:
			return LOCK_TYPE.LOCK_TYPE_INSUFFICIENT_BALANCE;
		case 1633:
			return LOCK_TYPE.LOCK_TYPE_PAID_SUBSCRIPTION_REQUIRED;
		default:
			return LOCK_TYPE.LOCK_TYPE_INIT_FAILED;
		}
	}
}
