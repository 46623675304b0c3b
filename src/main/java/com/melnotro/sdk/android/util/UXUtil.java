/*
 * Static helpers for activity UI and device tasks. They size dialog windows from the display's
 * pixel size and orientation, and show toasts, alerts, progress dialogs and lock dialogs. They
 * also launch other apps, URLs, settings screens and share choosers, check installed packages,
 * copy the database file to app-specific external storage, and format durations and money amounts.
 * Toast and alert helpers post their work through runOnUiThread, so they can be called from a
 * worker thread. Several launch helpers report failure with a toast and a log entry instead of
 * throwing. The feedback and help URLs are read from ConfigHandler's configuration on each call.
 */
package com.melnotro.sdk.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnotro.config.Config;
import com.melnotro.config.ConfigHandler;
import com.melnotro.sdk.android.Log;
import com.melnotro.sdk.android.model.db.DatabaseHelper;
import com.dorvenia.sdk.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UXUtil {
	private static final String TAG = "Dorvenia-SDK/" + UXUtil.class.getSimpleName();

	/**
	 * Chooses which fraction table resizeDialogActivity applies.
	 */
	public enum DIALOG_SIZE {
		BIG,
		SMALL
	}

	/**
	 * Sets the window's height and width to fractions of the current display in pixels, chosen by
	 * orientation and size; the int cast truncates each product. For example, portrait 1080x1920
	 * with BIG gives width 972 and height 1536. Landscape 1920x1080 with SMALL gives width 1152
	 * and height 756. A null size matches no branch and leaves both values at the full display
	 * size.
	 */
	public static void resizeDialogActivity(Window window, Resources res, DIALOG_SIZE size) {
		int currHeight = res.getDisplayMetrics().heightPixels;
		int currWidth = res.getDisplayMetrics().widthPixels;

		int screen_height = currHeight;
		int screen_width = currWidth;

		switch (res.getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (size == DIALOG_SIZE.BIG) {
				screen_height = (int)(currHeight * 0.8);
				screen_width = (int)(currWidth * 0.9);
			} else if (size == DIALOG_SIZE.SMALL) {
				screen_height = (int)(currHeight * 0.5);
				screen_width = (int)(currWidth * 0.9);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (size == DIALOG_SIZE.BIG) {
				screen_height = (int)(currHeight * 0.9);
				screen_width = (int)(currWidth * 0.85);
			} else if (size == DIALOG_SIZE.SMALL) {
				screen_height = (int)(currHeight * 0.7);
				screen_width = (int)(currWidth * 0.6);
			}
			break;
		// Any orientation other than portrait or landscape, such as undefined, uses this table.
		default:
			if (size == DIALOG_SIZE.BIG) {
				screen_height = (int)(currHeight * 0.9);
				screen_width = (int)(currWidth * 0.9);
			} else if (size == DIALOG_SIZE.SMALL) {
				screen_height = (int)(currHeight * 0.5);
				screen_width = (int)(currWidth * 0.5);
			}
			break;
		}

		// The new size takes effect through setAttributes, so the edited params must be passed
		// back to the window.
		WindowManager.LayoutParams layout = window.getAttributes();
		layout.height = screen_height;
		layout.width = screen_width;
		window.setAttributes(layout);
	}

	public static void openHomeScreen(Activity activity) {
		// Brings up the home screen in a new task, which sends this app to the background without
		// finishing it.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(startMain);
	}

	public static void openNetworkSetting(Activity activity) {
		activity.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Returns null when no installed package has that name.
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
		Drawable drawable = null;
		try {
			drawable = context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return drawable;
	}

	/**
	 * Returns the app's label as a String, or null when the package is not found.
	 */
	public static String getAppName(Context context, String packageName) {
		PackageManager lPackageManager = context.getPackageManager();
		ApplicationInfo lApplicationInfo = null;
		try {
			lApplicationInfo = lPackageManager.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}

		return lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo).toString() : null;
	}

	/**
	 * A null activity is ignored. Any exception while making or showing the toast is swallowed.
	 */
	public static void showToast(final Activity activity, final String text) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
					} catch (Exception exception) {
					}
				}
			});
		}
	}

	/**
	 * Returns the dialog without showing it; the caller must call show() and later dismiss it.
	 */
	public static ProgressDialog getProgressDialog(Context context, String text, boolean isCancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(isCancelable);
		dialog.setMessage(text);
		return dialog;
	}

	/**
	 * A method to display Error message
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static void complain(Activity activity, String title, String message) {
		// Logs the bare message, then shows it with a prefix: for the message "timeout" the dialog
		// reads "Error: timeout".
		Log.e(TAG, "**** complain: " + message);
		alert(activity, title, "Error: " + message);
	}

	/**
	 * A method to display an alert dialog on the UI thread
	 * 
	 * @param activity
	 * @param title
	 * @param message
	 */

	public static void alert(final Activity activity, final String title, final String message) {
		

		// A null activity does nothing. The single OK button has no listener, so tapping it only
		// dismisses the dialog. Any exception while building or showing is swallowed.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder bld = new AlertDialog.Builder(activity);
						bld.setTitle(title);
						bld.setMessage(message);
						bld.setNeutralButton("OK", null);
						Log.d(TAG, "Showing alert dialog: " + message);
						bld.create().show();
					} catch (Exception exception) {
					}
				}
			});
		}
	}

	public static void openFeedback(Activity activity) {
		// The URL is read from the configuration at call time and then handed to openUrl, the same
		// way as in openHelp.
		openUrl(activity, ConfigHandler.getConfig().getApp().getUrls().getFeedbackUrl());
	}

	public static void openHelp(Activity activity) {
		openUrl(activity, ConfigHandler.getConfig().getApp().getUrls().getFaqUrl());
	}

	public static void openSettings(Activity activity, Class clazz){
		Intent intent = new Intent(activity, clazz);
		activity.startActivity(intent);
	}
		
	/**
	 * Copies the database file named by DatabaseHelper.DATABASE_NAME to dorvenia_bk.db in a
	 * subfolder of the app's external files directory, overwriting any earlier copy. Every failure
	 * ends in the outer catch and is only logged. That includes the null directory
	 * getExternalFilesDir returns when external storage is unavailable.
	 */
	public static void writeToSD(Context context) {
		try {
			// The app's own folder on external storage, not the storage that all apps share.
			File sd = context.getExternalFilesDir(null);
			File dorvenia_dir = new File(sd.toString() + "/Dorvenia");
			if(!dorvenia_dir.exists()){
				dorvenia_dir.mkdir();
			}

			// Copying depends on the parent directory being writable. The log line below runs
			// whenever that holds, whether or not a database file was copied.
			if (sd.canWrite()) {
				String backupDBPath = "dorvenia_bk.db";
				File currentDB = new File(context.getDatabasePath(DatabaseHelper.DATABASE_NAME).toString());
				File backupDB = new File(dorvenia_dir, backupDBPath);

				if (currentDB.exists()) {
					// The streams, and their channels, are closed on failure as well.
					try (FileInputStream fis = new FileInputStream(currentDB);
							FileOutputStream fos = new FileOutputStream(backupDB)) {
						FileChannel src = fis.getChannel();
						FileChannel dst = fos.getChannel();
						// Copies src.size() bytes into the destination, starting at its position
						// 0.
						dst.transferFrom(src, 0, src.size());
					}
				}
				Log.d(TAG, "Bacup of DB is done @ " + backupDB.toString());
			}
		} catch (Exception e) {
			Log.wtf(TAG, e);
		}
	}

	/**
	 * Returns true at the first configured payin whose id equals the argument and whose funder is
	 * exactly "test". A null argument never matches, because equals is called on the configured
	 * id.
	 */
	public static boolean isTestPayment(String id) {
		for ( Config.Payin in : ConfigHandler.getConfig().getApp().getPayins()) {
			if (in.getPayinId().equals(id) && (in.getFunder().equals("test"))) {
				return true;
			}
		}
		return false;

	}

	/**
	 * The argument is parsed as a URI for ACTION_VIEW, so it must be a full URI rather than a bare
	 * package name. When no activity handles the URI, a long toast is shown instead.
	 */
	public static void installApp(Activity activity, String packageName) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
			activity.startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "No application can handle this request, Please install a webbrowser", Toast.LENGTH_LONG).show();
			Log.wtf(TAG, e);
		}
	}

	/**
	 * True exactly when the package manager finds the name. GET_ACTIVITIES only widens the
	 * returned info, and that info is discarded.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * A missing launch intent and a failed start both show the same toast; only the start failure
	 * is also logged.
	 */
	public static void openApp(Activity activity, String packageName) {
		try {
			PackageManager pack = activity.getPackageManager();
			Intent app = pack.getLaunchIntentForPackage(packageName);
			// no launch intent means the app is not installed
			if (app == null) {
				Toast.makeText(activity, "Cannot open app, make sure you have installed", Toast.LENGTH_LONG).show();
				return;
			}
			activity.startActivity(app);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "Cannot open app, make sure you have installed", Toast.LENGTH_LONG).show();
			Log.wtf(TAG, e);
		}
	}

	public static void openUrl(Activity activity, String url) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "No application can handle this request, Please install a webbrowser", Toast.LENGTH_LONG).show();
			Log.wtf(TAG, e);
		}
	}

	/**
	 * Builds a non-cancelable dialog whose message comes from a string resource, and does not show
	 * it. The holo light theme constant is used only from Honeycomb on, where it exists, and the
	 * lint suppression covers that use.
	 */
	@SuppressLint("InlinedApi")
	public static ProgressDialog getProgressDialog(Context context, int resourceId) {

		ProgressDialog dialog;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			dialog = new ProgressDialog(context);
		} else {
			dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		}
		dialog.setCancelable(false);
		dialog.setMessage(context.getResources().getString(resourceId));
		return dialog;
	}

	/**
	 * Builds, but does not show, a dialog with a fixed title and the app icon. The Later button
	 * always cancels. The positive button runs actionListener, or the same cancelling handler when
	 * actionListener is null. Because the dialog is not cancelable, back presses and outside taps
	 * leave it open, so the user must tap a button.
	 */
	@SuppressLint("InlinedApi")
	public static Dialog createLockDialog(final Activity activity, String messageText, String actionBtnTitle,
			DialogInterface.OnClickListener actionListener) {

		DialogInterface.OnClickListener genericHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		if(actionListener == null) {
			actionListener = genericHandler;
		}
		
		AlertDialog.Builder bld;
		// Uses the holo light dialog theme from Honeycomb on, and the plain dialog theme on older
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bld = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog));
		} else {
			bld = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Dialog));
		}

		bld.setTitle("Dorvenia");
		bld.setIcon(R.drawable.dorvenia_ic_app_icon);
		bld.setMessage(messageText);
		bld.setNegativeButton("Later", genericHandler);
		bld.setPositiveButton(actionBtnTitle, actionListener);
		bld.setCancelable(false);
		Log.d(TAG, "Showing alert dialog: " + messageText);

		return bld.create();
	}
	

	/**
	 * Method to return display time, in given seconds
	 * 
	 * @param timeInSec
	 * @return
	 */
	public static CharSequence getDisplayTime(long timeInSec) {
		
		  // Shows the hours left after whole days and the minutes left after whole hours; whole
		  // days are not shown. For example, 90061 seconds gives day 1, hours 25 - 24 = 1 and
		  // minutes 1501 - 1500 = 1, so the text is "01h 01m".
		  int day = (int)TimeUnit.SECONDS.toDays(timeInSec);        
		  long hours = TimeUnit.SECONDS.toHours(timeInSec) - (day *24);
		  long minute = TimeUnit.SECONDS.toMinutes(timeInSec) - (TimeUnit.SECONDS.toHours(timeInSec) *60); 
		  DecimalFormat df=new DecimalFormat("00");
		  return df.format(hours)+"h "+df.format(minute)+"m";
	}
	
	
	public static CharSequence getDisplayCurrencyValue(double amount) {
		// Formats with exactly two decimals using the default locale: 3.456 gives 3.46 and 2 gives
		// 2.00.
		DecimalFormat df=new DecimalFormat("0.00");
		return df.format(amount);
	}
	
	public static void handleSignedIn(Activity activity,  Class clazz){
		 // Sets the result code on the current activity first. The NEW_TASK | CLEAR_TASK pair then
		 // clears the existing task, so the target becomes its only activity.
		 activity.setResult(1111);
		 Intent intent = new Intent(activity, clazz);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		 activity.startActivity(intent);
		
	}
	
	/**
	 * Any exception while looking up or starting the launch intent shows the long toast and is
	 * logged instead of thrown.
	 */
	public static void launchDorveniaApp(Activity activity){
		try {
			Intent launchIntent = activity.getPackageManager().
					getLaunchIntentForPackage("com.dorvenia.app.mgmt");
			activity.startActivity(launchIntent);
		} catch (Exception e) {
			Toast.makeText(activity, "Dorvenia App not installed!  Please install to continue", Toast.LENGTH_LONG).show();
			Log.wtf(TAG, e);
		}
	}

	public static void openShareDialog(Activity activity, String text){
		// Offers every text/plain sender in the system chooser, with the text passed as
		// EXTRA_TEXT.
		Intent share = new Intent(android.content.Intent.ACTION_SEND); 
		share.setType("text/plain");  

		share.putExtra(android.content.Intent.EXTRA_TEXT, text);

		activity.startActivity(Intent.createChooser(share, "Share and Win!"));
	}
	
	/**
	 * Offers only send activities whose package name contains one of the two fragments checked
	 * below. Each match gets its own explicit intent carrying msg. If no activity handles
	 * text/plain at all, nothing happens. If some do but none match, an error alert is shown.
	 */
	public static void openShareDialogFilter(Activity context, String msg) {
			List<Intent> targetShareIntents = new ArrayList<Intent>();
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
			if (!resInfos.isEmpty()) {
				for (ResolveInfo resInfo : resInfos) {
					String packageName = resInfo.activityInfo.packageName;
					Log.i("Package Name", packageName);
					if (packageName.contains("com.twitter.android") || packageName.contains("com.facebook.katana")) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
						intent.setPackage(packageName);
						targetShareIntents.add(intent);
					}
				}
				if (!targetShareIntents.isEmpty()) {
					// The first match becomes the chooser's main target and is removed from the
					// list, so it is not listed again among the extra initial intents that hold
					// the rest.
					Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share and Win");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
					context.startActivity(chooserIntent);
				} else {
					System.out.println("Do not Have Intent");
					complain(context, "Require Twitter or FB App", "You need to share on Twitter or FB to avail the offer.");
				}
			}
		
	}
}
