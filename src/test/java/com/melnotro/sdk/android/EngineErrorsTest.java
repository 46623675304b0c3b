/*
 * Points the SDK at broken or failing endpoints and checks which error code each failure surfaces
 * as. Each test registers a guest, then changes the production URL in the shared config or the
 * stored session key, and calls assertCode, which uses getAppsList as the request.
 */
package com.melnotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dorvenia.testing.TestBackend;
import com.melnotro.config.ConfigHandler;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/**
 * The error paths of ApplicationModel.processHttpRequest.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineErrorsTest {

	private Application app;
	private MelnotroController controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestBackend.start(app);
		controller = MelnotroFactory.createInstance(app);
		controller.guestRegister(TestBackend.appKeyDigest("test"), app.getPackageName());
	}

	@Test
	public void badStatusGives131AndNoServerGives201() throws Exception {
		// A path under the backend URL that it has no handler for, so the request gets a
		// non-success status and fails with 131.
		ConfigHandler.getConfig().getAppSDK().setProdUrl(TestBackend.server().getUrl() + "/none");
		assertCode(131);

		// Binding to port 0 takes a free loopback port; closing it leaves a port nothing listens
		// on, so the connection fails and gives 201.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		ConfigHandler.getConfig().getAppSDK().setProdUrl("http://127.0.0.1:" + port);
		assertCode(201);
	}

	@Test
	public void unknownOrMissingSessionKeySignsOutWith1102() throws Exception {
		// Overwrites the stored session key with one the backend does not know.
		Util.getSharedPref(app).edit().putString("sessionKey", "no-such-key").commit();
		assertCode(1102);
		// After 1102 the controller no longer holds a valid session.
		assertFalse(controller.isValidSession());

		// now no key is sent at all: the server's 1101 also ends in 1102
		assertCode(1102);
	}

	/**
	 * Expects getAppsList to throw with exactly this code; returning normally fails the test.
	 */
	private void assertCode(int code) {
		try {
			controller.getAppsList();
			fail("no error");
		} catch (MelnotroException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
