/*
 * Exercises the client's plan checks and what consumption results lead to, on a backend reset for
 * each test. The plan-check tests compare synchronous and async answers: 0 for a subscribed plan,
 * 4002 otherwise. consumeResultsAndLocks feeds backend codes into handleOnConsumeResult and
 * expects a mapped response. For .apptime it also expects a lock screen or the plan flow.
 * appTimeConsumeOnBackend consumes for real, first without a plan, then with a paid plan and a
 * credited top-up. lockScreens builds LockActivity for every lock type and checks its texts and
 * buttons.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.dorvenia.testing.TestBackend;
import com.melnotro.sdk.android.model.data.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Plan checks, and consumption outcomes and lock screens. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {

	@Test
	public void planChecks() throws Exception {
		Sdk.start(true);
		// The guest and its trial plan are registered before the client exists, so initialize
		// finds them.
		Sdk.subscribe("app-test.apptime.trial");
		Activity host = Sdk.host().get();
		DorveniaApiClient client = Sdk.client(host);
		assertEquals(0, Sdk.init(client).getResponse());
		assertTrue(client.isPlanSubscribed(".apptime"));
		// The trial plan counts as subscribed but not as a free plan.
		assertFalse(client.isFreePlanSubscribed(".apptime"));
		assertFalse(client.isPlanSubscribed("com.dorvenia.sdk.android.coins"));

		Sdk.Results results = new Sdk.Results();
		client.isPlanSubscribedAsync(".apptime", results);
		assertEquals(0, results.next().getResponse());
		client.isFreePlanSubscribedAsync(".apptime", results);
		assertEquals(4002, results.next().getResponse());
		// not initialized
		Sdk.client(host).isPlanSubscribedAsync(".apptime", results);
		// A fresh client that never ran initialize answers 1001 through the listener instead of
		// throwing.
		assertEquals(1001, results.next().getResponse());
	}

	@Test
	public void planChecksThroughCompanion() throws Exception {
		Sdk.start(true);
		Sdk.installCompanion(TestBackend.companionCertificate(), Sdk.companion());
		Sdk.subscribe("app-test.apptime.free");
		DorveniaApiClient client = Sdk.client(Sdk.host().get());
		assertEquals(0, Sdk.init(client).getResponse());
		// the wrap-up ended the shared session (RemoteService); the companion's user signs in again
		Sdk.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !Sdk.controller().isValidSession();
			}
		});
		// The companion-backed check needs a signed-in user again after the shared session ended;
		// the free plan registered earlier is still reported.
		Sdk.subscribe();
		assertTrue(client.isFreePlanSubscribed(".apptime"));
		Sdk.Results results = new Sdk.Results();
		client.isPlanSubscribedAsync("com.dorvenia.sdk.android.coins", results);
		assertEquals(4002, results.next().getResponse());
	}

	@Test
	public void consumeResultsAndLocks() throws Exception {
		Sdk.start(true);
		Activity host = Sdk.host().get();
		DorveniaApiClient client = Sdk.client(host);
		assertEquals(0, Sdk.init(client).getResponse());
		// Each pair is a backend code passed to handleOnConsumeResult and the response the
		// listener must get. locks holds, at the same index, the expected lock type (with that
		// backend code as errorCode), or null where the plan flow opens instead.
		int[][] codes = { { 201, 1006 }, { 1208, 1007 }, { 1501, 4002 }, { 1602, 5002 }, { 1633, 5006 },
				{ 1631, 5004 } };
		LockHandler.LOCK_TYPE[] locks = { LockHandler.LOCK_TYPE.LOCK_TYPE_NO_DATA_CONNECTION,
				LockHandler.LOCK_TYPE.LOCK_TYPE_ACCOUNT_ALREADY_MIGRATED,
				LockHandler.LOCK_TYPE.LOCK_TYPE_PRODUCT_NOT_BROUGHT,
				LockHandler.LOCK_TYPE.LOCK_TYPE_INSUFFICIENT_BALANCE, null,
				LockHandler.LOCK_TYPE.LOCK_TYPE_CONSUMPTION_NOT_ALLOWED };
		Sdk.Results results = new Sdk.Results();
		for (int i = 0; i < codes.length; i++) {
			// Each round reads its result and its started activity before the next round, so
			// neither queue carries a leftover into the next check.
			client.handleOnConsumeResult(".apptime", 60, codes[i][0], "m", results, false);
			assertEquals(codes[i][1], results.next().getResponse());
			Intent lock = Sdk.started(host);
			if (locks[i] == null) {
				// a paid plan is required: the plan flow opens instead of a lock
				assertEquals(WelcomeActivity.class.getName(), lock.getComponent().getClassName());
				assertTrue(lock.getBooleanExtra("disposeAfterSub", false));
			} else {
				Sdk.assertLock(lock, locks[i], codes[i][0]);
			}
		}
		// other products get the result only
		client.handleOnConsumeResult("com.dorvenia.sdk.android.coins", 1, 1501, "m", results, false);
		assertEquals(4002, results.next().getResponse());
		// A null here shows that the 1501 which locked .apptime above started no screen for
		// another product.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void appTimeConsumeOnBackend() throws Exception {
		Sdk.start(true);
		Activity host = Sdk.host().get();
		DorveniaApiClient client = Sdk.client(host);
		assertEquals(0, Sdk.init(client).getResponse());
		Sdk.Results results = new Sdk.Results();
		// Without a plan, a real consume ends in 4002 and the product-not-bought lock carrying the
		// backend's 1501.
		client.consume(".apptime", results);
		assertEquals(4002, results.next().getResponse());
		Sdk.assertLock(Sdk.started(host), LockHandler.LOCK_TYPE.LOCK_TYPE_PRODUCT_NOT_BROUGHT, 1501);

		// a paid plan and a topped-up kitty: the failed consume (1632) procures once
		Sdk.controller().registerPlans(TestBackend.appKeyDigest("test"), Arrays.asList("app-test.apptime.paid"),
				null, null);
		Transaction topup = new Transaction();
		// A random UUID gives this top-up a transaction id no earlier transaction has.
		topup.setTransactionId(UUID.randomUUID().toString());
		topup.setPayinId("payin.dorvenia.test");
		topup.setSkuId("test.topup");
		topup.setTransactionTime(new Date());
		Sdk.controller().creditTopup(topup);
		assertTrue(client.isPlanSubscribed(".apptime"));
		client.consume(".apptime", results);
		assertEquals(0, results.next().getResponse());
		// Exactly one usage record of 60 units shows the consume was recorded once; with no
		// started activity, no lock followed.
		assertEquals(1, Sdk.user().usage.size());
		assertEquals(60, Sdk.usedUnits());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void lockScreens() throws Exception {
		Sdk.start(true);
		// Every lock type must show its own message ending in " (code: 1501)". It must have the
		// trial-expired prefix exactly when its lock data has a prefix id, and its own action
		// label on the right button.
		for (LockHandler.LOCK_TYPE type : LockHandler.LOCK_TYPE.values()) {
			LockActivity lock = lockActivity(type);
			LockHandler.LockData data = LockHandler.getLockData(lock, type);
			String msg = ((TextView) lock.findViewById(R.id.txtMsg)).getText().toString();
			assertTrue(msg, msg.endsWith(lock.getString(data.errorMsgId) + " (code: 1501)"));
			assertEquals(data.prefixMsgId > 0, msg.startsWith(lock.getString(R.string.lock_trial_plan_exp_prefix)));
			assertEquals(lock.getString(data.actionMsgId),
					((Button) lock.findViewById(R.id.btnRight)).getText().toString());
		}
		LockActivity lock = lockActivity(LockHandler.LOCK_TYPE.LOCK_TYPE_NO_DATA_CONNECTION);
		// For no data connection the right button opens the wireless settings and closes the lock
		// screen.
		lock.findViewById(R.id.btnRight).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(lock).getNextStartedActivity().getAction());
		assertTrue(lock.isFinishing());

		// the plan action goes through the client that raised the lock
		Activity host = Sdk.host().get();
		DorveniaApiClient client = Sdk.client(host);
		assertEquals(0, Sdk.init(client).getResponse());
		client.lockScreen(LockHandler.LOCK_TYPE.LOCK_TYPE_PRODUCT_NOT_BROUGHT, 1501);
		// Draining the lock intent empties the host's queue, so the next intent read there is the
		// one the plan action causes.
		Sdk.started(host);
		lockActivity(LockHandler.LOCK_TYPE.LOCK_TYPE_PRODUCT_NOT_BROUGHT).findViewById(R.id.btnRight).performClick();
		assertEquals(WelcomeActivity.class.getName(), Sdk.started(host).getComponent().getClassName());
	}

	private static LockActivity lockActivity(LockHandler.LOCK_TYPE type) {
		// The lock intent is built by hand with the two extras LockActivity reads, so any type can
		// be shown without a client raising it.
		Intent intent = new Intent(Sdk.app(), LockActivity.class).putExtra("errorCode", 1501)
				.putExtra("lockCode", type.toString());
		return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
	}
}
