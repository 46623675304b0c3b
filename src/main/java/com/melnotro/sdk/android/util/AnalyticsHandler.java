/*
 * Wraps FlurryAgent session and event calls behind static methods, and holds the event names and
 * parameter keys passed to them. A caller opens a session with a Context, logs events by name with
 * or without a string map of parameters, and closes the session with endSession. Every wrapper
 * catches any Error the library throws, so such failures stop here. Exceptions that are not Errors
 * are not caught and still reach the caller.
 */
package com.melnotro.sdk.android.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class AnalyticsHandler {

	/**
	 * Opens a session under the fixed key given here. Any Error is dropped silently, including a
	 * linkage error when the library class is absent at runtime.
	 */
	public static void startSession(Context context) {
		try {
			FlurryAgent.onStartSession(context, "FLURRY_API_KEY_PLACEHOLDER");
		} catch (Error e) {
		}
	}

	/**
	 * Mirrors startSession for the same kind of Context, and likewise drops any Error silently.
	 */
	public static void endSession(Context context) {
			try {
				FlurryAgent.onEndSession(context);
			} catch (Error e) {
			}
	}

	/**
	 * Names that StringUtil.isEmpty reports as empty are skipped before the library is called.
	 * Unlike the other wrappers, this one prints an Error's stack trace instead of dropping it
	 * silently.
	 */
	public static void logEvent(String event) {
		if (!StringUtil.isEmpty(event)) {
			try {
				FlurryAgent.logEvent(event);
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes the name and map straight through, with no emptiness check on the name. The key
	 * constants grouped further down, such as PLAN_ID or ERROR_CODE, are the kind of keys this map
	 * holds. Any Error is dropped silently.
	 */
	public static void logEvent(String event, Map<String, String> params) {
		try {
			FlurryAgent.logEvent(event, params);
		} catch (Error e) {
		}

	}

	// application related events
	public static final String DORVENIA_APP_OPENED = "dorvenia_app_opened";

	// registration and sign-in events
	public static final String REGISTER_AUTO_EMAIL_COMPLETED = "register_auto_email_completed";
	/**
	 * Each constant's value is the literal event name sent to the library. Editing a value changes
	 * what is recorded, while renaming the field does not.
	 */
	public static final String REGISTER_AUTO_EMAIL_REQUEST = "register_auto_email_request";
	public static final String REGISTER_DORVENIA_EMAIL_REQUEST = "register_dorvenia_email_request";
	public static final String REGISTER_DORVENIA_PIN_REQUEST = "register_dorvenia_pin_request";
	public static final String REGISTER_GOOGLE_COMPLETED = "register_google_completed";
	public static final String REGISTER_GOOGLE_REQUEST = "register_google_request";
	public static final String DORVENIA_PIN_VERIFIED = "dorvenia_pin_verified";
	public static final String SIGNIN_DORVENIA_EMAIL_REQUEST = "signin_dorvenia_email_request";
	public static final String SIGNIN_DORVENIA_PIN_REQUEST = "signin_dorvenia_pin_request";
	public static final String SIGNIN_GOOGLE_COMPLETED = "signin_google_completed";
	public static final String SIGNIN_GOOGLE_REQUEST = "signin_google_request";

	// plan related events
	public static final String PLAN_SCREEN_SHOWN = "plan_screen_shown";
	public static final String PLAN_SUBSCRIBE_CANCELLED = "plan_subscribe_cancelled";
	public static final String PLAN_SUBSCRIBE_REQUEST = "plan_subscribe_request";
	public static final String PLAN_SUBSCRIBE_SUCCESS = "plan_subscribe_success";
	public static final String PLAN_SUBSCRIBE_FAILURE = "plan_subscribe_failure";

	public static final String PLAN_UNSUBSCRIBE_CANCELLED = "plan_unsubscribe_cancelled";
	public static final String PLAN_UNSUBSCRIBE_REQUEST = "plan_unsubscribe_request";
	public static final String PLAN_UNSUBSCRIBE_SUCCESS = "plan_unsubscribe_success";
	public static final String PLAN_UNSUBSCRIBE_FAILURE = "plan_unsubscribe_failure";

	// shop app events
	public static final String SHOP_APP_OPEN_REQUEST = "shop_app_open_request";
	public static final String SHOP_APP_INSTALL_REQUEST = "shop_app_install_request";
	public static final String SHOP_APP_PLANS_REQUEST = "shop_app_plans_request";

	// error events
	public static final String ERROR_CONSUME_FAILURE = "error_consume_failure";
	public static final String ERROR_CONSUME_WORKER_MSG_NOT_QUEUED = "error_consume_worker_msg_not_queued";

	// Error Key and values
	public static final String ERROR_MESSAGE = "error_msg";
	/**
	 * These two are map keys for the two-argument logEvent, not event names. They go in the
	 * parameter map next to an event such as ERROR_CONSUME_FAILURE.
	 */
	public static final String ERROR_CODE = "error_code";

	// Parameter Key and values
	public static final String PLAN_TYPE = "plan_type";
	public static final String PLAN_NAME = "plan_name";
	public static final String PLAN_ID = "plan_id";
	public static final String APP_ID = "app_id";
	public static final String TOPUP_SKU_ID = "topup_sku_id";

	// topup related events
	public static final String TOPUP_OFFER_REQUEST = "topup_offer_request";
	public static final String TOPUP_COMPLETED = "topup_completed";
	public static final String TOPUP_REQUEST = "topup_request";

	// Country related events
	public static final String COUNTRY_DEFAULT_DERIVED = "country_default_derived";
	public static final String COUNTRY_DEFAULT_FAILED = "country_default_failed";

	// MAIN Activity related events
	public static final String MAIN_ACTIVITY_SHOWN = "main_activity_shown";

	// ################### Dorvenia SDK Event Tracking ###################
	public static final String SDK_DEV_APP_INITIALISED = "sdk_dev_app_initilized";
	/**
	 * Values in this block mostly begin with sdk_. The BUTTON_ events and the two lock keys
	 * further down do not, so match on the value rather than on the field's prefix.
	 */
	public static final String SDK_GUEST_REGISTRED = "sdk_guest_registered";
	public static final String SDK_LOCK_SCREEN_SHOWN = "sdk_lock_screen_shown";
	
	public static final String SDK_DORVENIA_APP_INSTALL_SHOWN = "sdk_dorvenia_app_install_shown";
	public static final String SDK_DORVENIA_APP_INSTALL_CANCELLED = "sdk_dorvenia_app_install_cancelled";
	public static final String SDK_DORVENIA_APP_INSTALL_REQUEST = "sdk_dorvenia_app_install_request";
	
	public static final String SDK_WHAT_DORVENIA_SHOWN = "sdk_what_dorvenia_shown";
	public static final String SDK_WRAPPER_ERROR_DIALOG_SHOWN = "sdk_wrapper_error_dialog_shown";
	// PLAN 
	public static final String SDK_PLAN_SCREEN_SHOWN = "sdk_plan_screen_shown";
	public static final String SDK_PLAN_SUBSCRIBE_SUCCESS = "sdk_plan_subscribe_success";
	public static final String SDK_PLAN_SUBSCRIBE_REQUEST = "sdk_plan_subscribe_request";
	public static final String SDK_PLAN_SUBSCRIBE_CANCELLED = "sdk_plan_subscribe_cancelled";
	public static final String SDK_PLAN_SUBSCRIBE_FAILURE = "sdk_plan_subscribe_failure";
	public static final String SDK_PLAN_UNSUBSCRIBE_REQUEST = "sdk_plan_unsubscribe_request";
	public static final String SDK_PLAN_UNSUBSCRIBE_SUCCESS = "sdk_plan_unsubscribe_success";
	public static final String SDK_PLAN_UNSUBSCRIBE_CANCELLED = "sdk_plan_unsubscribe_cancelled";
	public static final String SDK_PLAN_UNSUBSCRIBE_FAILURE = "sdk_plan_unsubscribe_failure";
	public static final String BUTTON_PLAN_TAP = "button_plan_tap";
	public static final String BUTTON_PLAN_REQUIRES_DORVENIA_TAP = "button_plan_requires_dorvenia_tap";
	public static final String BUTTON_PLAN_REQUIRES_DORVENIA_INSTALL_TAP = "button_plan_requires_dorvenia_install_tap";
	
	public static final String SDK_LOCK_SCREEN_CANCELLED = "sdk_lock_screen_cancelled";
	public static final String SDK_LOCK_SCREEN_RESOLVE = "sdk_lock_screen_resolve";
	/**
	 * Unlike the events around it, this value and SDK_LOCK_TYPE are short keys without the sdk_
	 * prefix, shaped like the parameter keys above.
	 */
	public static final String SDK_LOCK_CODE = "lock_code";
	public static final String SDK_LOCK_TYPE = "lock_type";
	/**
	 * The value string is sent exactly as written here, and its spelling differs from the field
	 * name. A report query must match the value, not the field.
	 */
	public static final String SDK_WELCOME_SUMMARY_SHOWN = "sdk_wecome_summary_shown";

	public static final String SDK_WELCOME_SCREEN_SHOWN = "sdk_welcome_screen_shown";

}
