package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, as called
 * by com.melnotro.sdk.android.model.signup.GoogleSignup. The stand-in services ship inside the app,
 * so they are always available; the error dialog offers the services' store page.
 */
public final class GooglePlayServicesUtil {

	private static final String GMS_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Errors the user can fix in the dialog: services missing, out of date or disabled. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return getErrorDialog(errorCode, activity, requestCode, null);
	}

	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setOnCancelListener(cancelListener);
		if (isUserRecoverableError(errorCode)) {
			builder.setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + GMS_PACKAGE)), requestCode);
				}
			});
		}
		return builder.create();
	}
}
