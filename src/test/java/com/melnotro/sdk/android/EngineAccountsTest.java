/*
 * Drives the controller's account flows against a freshly started test backend and checks both
 * what the controller reports and what the backend recorded. setUp starts the backend, then builds
 * a controller for the Robolectric application and registers a listener that logs every auth
 * callback as a string in told. At the end of each test the whole log is compared in one
 * assertion, so the order and number of callbacks count as much as their content.
 */
package com.melnotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dorvenia.backend.BackendServer;
import com.dorvenia.testing.TestBackend;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.AuthInfo;
import com.melnotro.sdk.android.model.data.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Accounts through the controller against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineAccountsTest {

	private Application app;
	private MelnotroController controller;
	/**
	 * Callback log in arrival order, "ok id email token" for a success and "fail code" for a
	 * failure; compared as a whole list, so one extra or missing callback fails the test.
	 */
	private final List<String> told = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestBackend.start(app);
		controller = MelnotroFactory.createInstance(app);
		controller.registerAuthListener(new MelnotroController.AuthListener() {
			public void onAuthSuccessful(String dorveniaId, String email, String token) {
				told.add("ok " + dorveniaId + " " + email + " " + token);
			}

			public void onAuthFailure(int errorCode, String errorMessage) {
				told.add("fail " + errorCode);
			}
		});
	}

	@Test
	public void guestAccountIsMadeAndWrappedUpAfterFlushing() throws Exception {
		String digest = TestBackend.appKeyDigest("test");
		// The digest of the "test" key resolves to app id "app-test", which the guest register
		// response returns.
		assertEquals("app-test", controller.guestRegister(digest, app.getPackageName()).getAppId());

		String guest = controller.getDorveniaId();
		assertTrue(guest.endsWith("@guest.vendor.example"));
		assertTrue(controller.isValidSession());
		assertEquals("Guest", controller.getUserProfile().getLastName());
		// For a guest the listener receives the guest id as both id and email, and the backend's
		// session key as the token.
		assertEquals(Arrays.asList("ok " + guest + " " + guest + " " + sessionKey()), told);

		controller.registerPlans(digest, Arrays.asList("app-test.coins.trial"), Collections.<String>emptyList(), null);
		controller.consume(digest, "com.dorvenia.sdk.android.coins", 2);
		// Wrap-up ends the local session, and the 2 units consumed just before it reach the
		// backend, as the usage check below shows.
		controller.wrapUpGuestAccount();

		assertFalse(controller.isValidSession());
		BackendServer.User user = TestBackend.state().users.get(guest);
		assertEquals(2, user.usage.get(0).units);
	}

	@Test
	public void registerSigninAndSignoutOnTheBackend() throws Exception {
		UserProfile profile = new UserProfile();
		profile.setFirstName("Ann");
		controller.dorveniaRegister(new AuthInfo("ann@mail.example", "pw", "dorvenia", null), profile);
		assertEquals("ann@mail.example", controller.getDorveniaId());
		assertEquals("Ann", controller.getUserProfile().getFirstName());
		assertEquals(1, TestBackend.state().sessions.size());
		// Built now because sessionKey needs exactly one session; signout removes this one and the
		// later signin creates a new key.
		String registered = "ok ann@mail.example ann@mail.example " + sessionKey();

		controller.signout();
		assertFalse(controller.isValidSession());
		// Signout also removes the session on the backend, not only locally.
		assertTrue(TestBackend.state().sessions.isEmpty());

		try {
			controller.dorveniaSignin(new AuthInfo("ann@mail.example", "wrong", null, null));
			fail("signed in with a wrong password");
		} catch (MelnotroException e) {
			// A wrong password fails with code 1202 and is also reported to the listener as "fail
			// 1202", which is why it appears in the expected log.
			assertEquals(1202, e.getErrorCode());
		}
		assertFalse(controller.isValidSession());

		controller.dorveniaSignin(new AuthInfo("ann@mail.example", "pw", null, null));
		assertTrue(controller.isValidSession());
		assertEquals(Arrays.asList(registered, "fail 1202", "ok ann@mail.example ann@mail.example " + sessionKey()),
				told);
	}

	/** The backend's only session. */
	private static String sessionKey() {
		// Throws NoSuchElementException when there is no session; with several sessions it returns
		// whichever one the key set yields first.
		return TestBackend.state().sessions.keySet().iterator().next();
	}
}
