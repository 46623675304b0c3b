/*
 * Drives the launcher activity through Robolectric, with the app's manifest meta-data written
 * straight into the shadow package manager. With appId, origPackageName, newPackageName and
 * launcherActivity set, creating the launcher starts newPackageName's activity and then finishes.
 * The class name is origPackageName joined with the dotted launcherActivity. With an empty bundle
 * the launcher stays open and shows a dialog whose positive button opens the feedback URL. The
 * @After hook stops the automatic app-time tracker so it does not run on into the next test.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorvenia.testing.TestBackend;
import com.melnotro.config.ConfigHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The launcher that wraps an app. */
@RunWith(RobolectricTestRunner.class)
public class DorveniaLauncherActivityTest {

	@After
	public void stopTracker() {
		DorveniaApiClient.stopAutoAppTimeTracker(Sdk.app());
	}

	private static void metaData(Bundle metaData) {
		// Replaces the meta-data bundle of the package info that Robolectric keeps for this app,
		// so the launcher reads this bundle as its own manifest meta-data.
		shadowOf(Sdk.app().getPackageManager()).getInternalMutablePackageInfo(Sdk.app().getPackageName())
				.applicationInfo.metaData = metaData;
	}

	@Test
	public void launchesTheAppWithAutoAppTime() throws Exception {
		Sdk.start(true);
		Bundle metaData = new Bundle();
		metaData.putString("appId", TestBackend.appKey("test"));
		metaData.putString("origPackageName", "com.example.game");
		metaData.putString("newPackageName", "com.example.game.wrapped");
		metaData.putString("launcherActivity", ".MainActivity");
		metaData(metaData);

		DorveniaLauncherActivity launcher = Robolectric.buildActivity(DorveniaLauncherActivity.class).create().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.example.game.wrapped", started.getComponent().getPackageName());
		assertEquals("com.example.game.MainActivity", started.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// the app's activity now gets a client that initializes: a guest appears on the backend
		Sdk.host();
		// Passes once the backend holds at least one user, after the host activity built just
		// above exists; it fails with Sdk.await's timeout after about ten seconds.
		Sdk.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !TestBackend.state().users.isEmpty();
			}
		});
	}

	@Test
	public void badMetaDataShowsTheSupportDialog() {
		Sdk.start(true);
		metaData(new Bundle());
		DorveniaLauncherActivity launcher = Robolectric.buildActivity(DorveniaLauncherActivity.class).create().get();
		// On bad meta-data the launcher must not finish, unlike on the happy path.
		assertFalse(launcher.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Dorvenia did not get initialized. Please contact support.",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs anything the click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent feedback = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals(ConfigHandler.getConfig().getApp().getUrls().getFeedbackUrl(), feedback.getDataString());
	}
}
