/*
 * Runs Google sign-up end to end with no account on the device. setUp clears the device account,
 * registers a listener that queues every auth callback, creates a real activity and calls
 * signupInit, signupConnect and signup in that order. Each test then plays the chooser's answer by
 * passing request 3001 to onActivityResult, and checks the queued callback and the backend's
 * users.
 */
package com.melnotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.dorvenia.testing.TestBackend;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroController.SignupType;
import com.melnotro.sdk.android.controller.MelnotroFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Google sign-up through the Play services stand-in. With no account on the device the
 * client's connect fails with a resolution; signup sends it (request 3001) and the host forwards
 * the result to the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignupTest {

	private static final String EMAIL = "gina.test@gmail.example";

	/**
	 * A blocking queue, so a test can wait up to 10 seconds with poll for a callback that may
	 * arrive on another thread.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private MelnotroController controller;
	private Activity activity;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		TestBackend.start(app);
		// The device account is static state; clearing it here and again in tearDown keeps one
		// test's account from leaking into the next.
		GoogleAuthUtil.setDeviceAccount(null, null);
		controller = MelnotroFactory.createInstance(app);
		controller.registerAuthListener(new MelnotroController.AuthListener() {
			public void onAuthSuccessful(String dorveniaId, String email, String token) {
				events.add("ok " + dorveniaId + " " + email + " " + token);
			}

			public void onAuthFailure(int errorCode, String errorMessage) {
				events.add("fail " + errorCode);
			}
		});
		// signupInit needs a live activity to send the resolution from.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller.signupInit(activity, SignupType.GOOGLE);
		controller.signupConnect(SignupType.GOOGLE);
		controller.signup(SignupType.GOOGLE, true, null);
	}

	@After
	public void tearDown() {
		GoogleAuthUtil.setDeviceAccount(null, null);
	}

	@Test
	public void chosenAccountIsRegisteredOnTheBackend() throws Exception {
		// The account is set before the result is forwarded, so the retried sign-in finds it.
		GoogleAuthUtil.setDeviceAccount(EMAIL, null);
		controller.onActivityResult(3001, Activity.RESULT_OK, null);

		// poll gives null after 10 s without a callback, and the assertion below then fails.
		String told = events.poll(10, TimeUnit.SECONDS);
		String sessionKey = TestBackend.state().sessions.keySet().iterator().next();
		assertEquals("ok " + EMAIL + " " + EMAIL + " " + sessionKey, told);
		assertTrue(TestBackend.state().users.containsKey(EMAIL));
		// The backend records the user as signed up in "google" mode.
		assertEquals("google", TestBackend.state().users.get(EMAIL).mode);
		assertEquals(EMAIL, controller.getDorveniaId());
		assertTrue(controller.isValidSession());
	}

	@Test
	public void cancelledChooserReportsFailure12() throws Exception {
		// A cancelled chooser is reported as "fail 12", and no user is created on the backend.
		controller.onActivityResult(3001, Activity.RESULT_CANCELED, null);

		assertEquals("fail 12", events.poll(10, TimeUnit.SECONDS));
		assertTrue(TestBackend.state().users.isEmpty());
	}
}
