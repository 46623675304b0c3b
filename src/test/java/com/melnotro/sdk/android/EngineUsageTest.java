/*
 * Exercises unit accounting for the "coins" product: local deduction, stored consume events, the
 * daily counter in shared preferences, flushing to the backend, the canConsume rules and procure
 * from the kitty. setUp registers a guest and opens the same ORMLite helper the SDK uses, so the
 * tests can read and edit the local AvailableUnit row through unit() and DBUtil.
 */
package com.melnotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dorvenia.backend.BackendServer;
import com.dorvenia.testing.TestBackend;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.Transaction;
import com.melnotro.sdk.android.model.db.DBUtil;
import com.melnotro.sdk.android.model.db.DatabaseHelper;
import com.melnotro.sdk.android.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * Usage: UsageModel's unit rules on the local units, consume events and procures reaching the
 * backend. The "coins" product of the seed's "test" app has a 5-unit trial and a paid plan at 0.05.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineUsageTest {

	private static final String COINS = "com.dorvenia.sdk.android.coins";

	private Application app;
	private MelnotroController controller;
	private DatabaseHelper db;
	private String digest;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestBackend.start(app);
		controller = MelnotroFactory.createInstance(app);
		digest = TestBackend.appKeyDigest("test");
		controller.guestRegister(digest, app.getPackageName());
		db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
	}

	private void subscribe(String planId) throws Exception {
		// Registers just this plan for the test app, with an empty second list.
		controller.registerPlans(digest, Arrays.asList(planId), Collections.<String>emptyList(), null);
	}

	/**
	 * The locally stored unit row for coins under the test app's developer, store and app ids.
	 */
	private AvailableUnit unit() {
		return DBUtil.getAvailableUnits(db, "dev-dorvenia", "store-google-play", "app-test", COINS);
	}

	@Test
	public void consumeIsStoredDeductedCountedAndFlushed() throws Exception {
		subscribe("app-test.coins.trial");
		controller.consume(digest, COINS, 3);

		// The 5 trial units minus the 3 consumed leave 2.
		assertEquals(2, unit().getAvailUnits());
		assertEquals(1, db.getConsumeEventDao().countOf());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The daily counter is stored under app id plus product id as "date/units", here today's
		// date followed by /3.
		assertEquals(today + "/3", Util.getSharedPref(app).getString("app-test" + COINS, null));

		controller.flushConsumeEvents();
		// Flushing sends the stored event to the backend and deletes it locally, so the count
		// drops from 1 to 0.
		assertEquals(0, db.getConsumeEventDao().countOf());
		BackendServer.User user = TestBackend.state().users.get(controller.getDorveniaId());
		assertEquals(3, user.usage.get(0).units);
	}

	@Test
	public void canConsumeRulesAndProcure() throws Exception {
		// Before any plan is subscribed, even 1 unit is refused with 1501.
		assertCanConsume(1501, 1);

		subscribe("app-test.coins.trial");
		controller.canConsume(digest, COINS, 5);
		// units used up locally are leased again from the backend
		AvailableUnit au = unit();
		au.deductUnits(5);
		DBUtil.update(db, au);
		controller.canConsume(digest, COINS, 5);

		controller.consume(digest, COINS, 5);
		// Once the trial's 5 units are consumed, another unit is refused with 1633.
		assertCanConsume(1633, 1);

		subscribe("app-test.coins.paid");
		// With the paid plan subscribed and no top-up yet, the code is 1602; after a top-up to
		// payin.dorvenia.test it becomes 1632.
		assertCanConsume(1602, 1);

		Transaction t = new Transaction();
		t.setPayinId("payin.dorvenia.test");
		t.setSkuId("test.topup");
		controller.creditTopup(t);
		assertCanConsume(1632, 1);

		controller.procure(digest, COINS, 2);
		BackendServer.User user = TestBackend.state().users.get(controller.getDorveniaId());
		// Two units at 0.05 cost 0.1, so the 1.9 left in the kitty means it held 2.0 before
		// procure.
		assertEquals(1.9f, user.kitty.get("payin.dorvenia.test"), 0.001f);
	}

	/**
	 * Expects canConsume to throw with exactly this code; being allowed fails the test.
	 */
	private void assertCanConsume(int code, int units) {
		try {
			controller.canConsume(digest, COINS, units);
			fail("allowed to consume");
		} catch (MelnotroException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
