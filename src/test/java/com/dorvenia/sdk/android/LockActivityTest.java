/*
 * Gets a real lock intent by constructing a client with an unusable key and taking the intent its
 * host started. LockActivity is run from that intent twice. The first run checks the title, the
 * message with its code suffix and the right button, whose click opens the feedback URL and
 * finishes the screen. The second run checks that the left button sends the user to the home
 * screen.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.melnotro.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LockActivity as the client's lock opens it: a rejected app key locks with code 2101. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

	@Test
	public void showsTitleMessageCodeAndActionAndCloseGoesHome() throws Exception {
		Sdk.start(true);
		Activity host = Sdk.host().get();
		new DorveniaApiClient(host, "not-a-key");
		Intent lock = shadowOf(host).getNextStartedActivity();

		// setup() takes the activity through create, start and resume, so its views are laid out
		// and their click listeners are in place.
		LockActivity screen = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
		assertEquals("App locked", text(screen, R.id.txtTitle));
		assertEquals(screen.getString(R.string.lock_app_config_msg) + " (code: 2101)", text(screen, R.id.txtMsg));
		assertEquals("Contact Support", text(screen, R.id.btnRight));
		screen.findViewById(R.id.btnRight).performClick();
		Intent feedback = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		// A new Config gives the default feedback URL; the config Sdk.start stored is also a new
		// Config with only prodUrl changed.
		assertEquals(new Config().getApp().getUrls().getFeedbackUrl(), feedback.getDataString());
		assertTrue(screen.isFinishing());

		// The same intent builds a second, fresh screen, since the first one has already finished.
		screen = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
		screen.findViewById(R.id.btnLeft).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(screen.isFinishing());
	}

	/**
	 * Works for any TextView, Buttons included; the cast throws if the id names another kind of
	 * view.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
