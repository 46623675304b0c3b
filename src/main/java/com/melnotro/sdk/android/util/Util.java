/*
 * Static helpers for device identity, account email, locale and country, HTTP bodies, UTC
 * timestamps and comparing days. getDeviceId and getSharedPref share one private preferences file,
 * where a fallback id persists across launches.
 */
package com.melnotro.sdk.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Patterns;

import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.model.data.Country;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Helpers of the engine and the client.
 */
public class Util {

	private static final String TAG = "Dorvenia-SDK/" + Util.class.getSimpleName();

	/**
	 * Package of the companion app.
	 */
	private static final String DORVENIA_APP_PACKAGE = "com.dorvenia.app.mgmt";

	/**
	 * Throws NullPointerException naming the argument when it is null.
	 */
	public static void checkNotNull(Object object, String name) {
		if (object == null) {
			// The message names the argument, for example "context must not be null".
			throw new NullPointerException(name + " must not be null");
		}
	}

	public static boolean isDorveniaAppAvailable(Context context) {
		return UXUtil.isPackageInstalled(context, DORVENIA_APP_PACKAGE);
	}

	/**
	 * The SDK's preferences, shared by the engine and the client.
	 */
	public static SharedPreferences getSharedPref(Context context) {
		// MODE_PRIVATE keeps the file to this app; getDeviceId stores its fallback id here under
		// deviceId.
		return context.getSharedPreferences("dorvenia_sdk", Context.MODE_PRIVATE);
	}

	/**
	 * The device's ANDROID_ID; without one, a random id made once and kept in the preferences.
	 */
	public static synchronized String getDeviceId(Context context) {
		// The method is synchronized, so two threads can't each make and store a different
		// fallback id; a blank ANDROID_ID counts as missing too.
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (StringUtil.isEmpty(deviceId)) {
			SharedPreferences pref = getSharedPref(context);
			deviceId = pref.getString("deviceId", null);
			if (deviceId == null) {
				deviceId = getUUIDVariant4();
				// commit writes before returning, so the next call reads the stored id instead of
				// making a new one.
				pref.edit().putString("deviceId", deviceId).commit();
			}
		}
		return deviceId;
	}

	/**
	 * The first account of the type whose name is an email address, or null.
	 */
	public static String getPrimaryEmail(Context context, String accountType) {
		try {
			for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					return account.name;
				}
			}
		} catch (Exception e) {
			// Any failure of the account lookup is logged and ends in a null result, the same as
			// finding no match.
			Log.wtf(TAG, e);
		}
		return null;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * The country of the device's locale with its currency, or null when the locale names none.
	 */
	public static Country getDefaultCountry(Context context) {
		try {
			Locale locale = context.getResources().getConfiguration().locale;
			// A locale with no country, such as plain en, can't name a currency, so the method
			// returns null early.
			if (locale == null || StringUtil.isEmpty(locale.getCountry())) {
				return null;
			}
			// This throws for a country that Currency doesn't know, and the catch below turns that
			// into null.
			Currency currency = Currency.getInstance(locale);
			Country country = new Country();
			// For fr_FR this gives France, FR, FRA, EUR and €; the name is always in US English.
			country.setName(locale.getDisplayCountry(Locale.US));
			country.setCodeAlpha2(locale.getCountry());
			country.setCodeAlpha3(locale.getISO3Country());
			country.setCurrency(currency.getCurrencyCode());
			country.setCurrencyLabel(currency.getSymbol(locale));
			return country;
		} catch (Exception e) {
			Log.wtf(TAG, e);
			return null;
		}
	}

	/**
	 * The body of the response as a UTF-8 string.
	 */
	public static String getInputStreamFromHTTP(HttpResponse response) throws IOException {
		// UTF-8 applies only when the response declares no charset; the entity is read once, so
		// the body can't be fetched twice.
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * ISO 8601 in UTC, e.g. 2026-12-15T21:04:59Z.
	 */
	public static String getUTCFormattedDate(Date date) {
		// A new format is made on each call because SimpleDateFormat isn't thread-safe; Locale.US
		// keeps the digits ASCII. new Date(0) gives 1970-01-01T00:00:00Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String getUUIDVariant4() {
		return UUID.randomUUID().toString();
	}

	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		// Compares each calendar's fields in its own time zone, without converting; day 365 of one
		// year and day 365 of the next differ by YEAR.
		return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
}
