/*
 * Covers the ways a client's initialize can end: as a guest on the backend, rejected for a
 * malformed or unknown app key, or through the companion app's bound service. The companion cases
 * include a dropped binding and a companion that fails the package or certificate check. Each test
 * resets the backend through Sdk.start and builds a host activity. Outcomes are read from
 * Sdk.Results or from the next activity the host started; on failure that activity is the lock
 * screen, with a lock type and an error code. Response codes are compared exactly as the client
 * reports them.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Base64;

import com.dorvenia.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;

/** Guest initialize, and initialize through the companion app. */
@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

	@Test
	public void guestInitialize() throws Exception {
		// Passing false leaves the welcome screen unseen, which is why this first initialize opens
		// WelcomeActivity rather than giving a result.
		Sdk.start(false);
		Activity host = Sdk.host().get();
		DorveniaApiClient first = Sdk.client(host);
		Sdk.Results results = new Sdk.Results();
		first.initialize(results);
		// first run: the welcome screen instead of a result
		assertEquals(WelcomeActivity.class.getName(), Sdk.started(host).getComponent().getClassName());
		assertTrue(first.isInitDone());
		assertEquals("guest", Sdk.user().mode);
		// the app auth is stored: plan checks answer (the new guest has no plan)
		assertTrue(!first.isPlanSubscribed(".apptime"));

		// A second client on the same host must answer 0 with "Init already done." and must not
		// create a second backend user.
		DorveniaApiClient again = Sdk.client(host);
		assertEquals(0, Sdk.init(again).getResponse());
		assertEquals("Init already done.", Sdk.init(again).getMessage());
		assertEquals(1, TestBackend.state().users.size());
		again.dispose();
		// After dispose the plan check throws DorveniaException with code 1002 instead of
		// answering.
		try {
			again.isPlanSubscribed(".apptime");
			fail();
		} catch (DorveniaException e) {
			assertEquals(1002, e.getErrorCode());
		}
	}

	@Test
	public void rejectedKeysLock() throws Exception {
		Sdk.start(true);
		Activity host = Sdk.host().get();
		// The constructor alone is enough here: the lock with code 2101 appears without initialize
		// ever being called.
		new DorveniaApiClient(host, "not a key");
		Sdk.assertLock(Sdk.started(host), LockHandler.LOCK_TYPE.LOCK_TYPE_APP_CONFIG, 2101);

		// a well-formed key the backend does not know
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// A fresh 1024-bit RSA public key, Base64 without line breaks, has the shape of a real app
		// key but matches no seeded app, so initialize answers 1001 and locks with 1401.
		gen.initialize(1024);
		String unknown = Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		DorveniaApiClient client = new DorveniaApiClient(host, unknown);
		assertEquals(1001, Sdk.init(client).getResponse());
		Sdk.assertLock(Sdk.started(host), LockHandler.LOCK_TYPE.LOCK_TYPE_INIT_FAILED, 1401);
		assertTrue(!client.isInitDone());
	}

	@Test
	public void companionInitialize() throws Exception {
		Sdk.start(true);
		// The genuine certificate and the expected component let the client's bind succeed.
		Sdk.installCompanion(TestBackend.companionCertificate(), Sdk.companion());
		// the companion app's signed-in user
		Sdk.subscribe();
		Activity host = Sdk.host().get();
		DorveniaApiClient client = Sdk.client(host);
		Sdk.Results results = new Sdk.Results();
		client.initialize(results);
		assertEquals(0, results.next().getResponse());
		assertTrue(client.isInitDone());

		// the system drops the binding
		ServiceConnection conn = shadowOf(Sdk.app()).getBoundServiceConnections().get(0);
		// Robolectric records the client's binding, and calling onServiceDisconnected by hand
		// reproduces the system dropping it. The same listener then gets a second result, 2002,
		// and init is no longer done.
		conn.onServiceDisconnected(Sdk.companion());
		assertEquals(2002, results.next().getResponse());
		Sdk.assertLock(Sdk.started(host), LockHandler.LOCK_TYPE.LOCK_TYPE_SERVICE_DISCONNECTED, 2102);
		assertTrue(!client.isInitDone());
	}

	@Test
	public void companionRejected() throws Exception {
		Sdk.start(true);
		Sdk.subscribe();
		// a service of another package answers the bind
		Sdk.installCompanion(TestBackend.companionCertificate(),
				new ComponentName("com.other.app", "com.other.app.Service"));
		Activity host = Sdk.host().get();
		// The bind is answered by a component outside the companion package, so initialize answers
		// 3004 and shows the install lock.
		assertEquals(3004, Sdk.init(Sdk.client(host)).getResponse());
		Sdk.assertLock(Sdk.started(host), LockHandler.LOCK_TYPE.LOCK_TYPE_INSTALL, 2103);

		// a companion signed with another certificate
		byte[] cert = TestBackend.companionCertificate();
		// Flipping the lowest bit of the last byte keeps the package and component right but
		// changes the certificate. Only the signature check fails (3005, lock 1432). Reinstalling
		// replaces the earlier package info and binding.
		cert[cert.length - 1] ^= 1;
		Sdk.installCompanion(cert, Sdk.companion());
		assertEquals(3005, Sdk.init(Sdk.client(host)).getResponse());
		Sdk.assertLock(Sdk.started(host), LockHandler.LOCK_TYPE.LOCK_TYPE_SIGNATURE_INVALID, 1432);
	}
}
