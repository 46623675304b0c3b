/*
 * Checks app lookup, app auth and plan subscription through the controller, with each test
 * starting as a guest of the "test" app. setUp starts the backend, creates the controller and
 * registers the guest. The tests then read lists, authorise a second app by its key digest and
 * check the row DBUtil stores locally, and switch plans on and off while checking subscription
 * state after each step.
 */
package com.melnotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dorvenia.testing.TestBackend;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.App;
import com.melnotro.sdk.android.model.data.Plan;
import com.melnotro.sdk.android.model.db.DBUtil;
import com.melnotro.sdk.android.model.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Apps and plans through the controller, as a guest of the seed's "test" app.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineAppsPlansTest {

	/**
	 * Product id that the apptime plans belong to.
	 */
	private static final String APPTIME = "com.dorvenia.sdk.android.apptime";

	private MelnotroController controller;
	/**
	 * Digest of the "test" app key; the digest-based controller overloads take it in place of
	 * explicit developer, store and app ids.
	 */
	private String digest;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestBackend.start(app);
		controller = MelnotroFactory.createInstance(app);
		digest = TestBackend.appKeyDigest("test");
		controller.guestRegister(digest, app.getPackageName());
	}

	@Test
	public void appListsAndAppAuthStoredByDigest() throws Exception {
		// Two apps are listed in all, but only app-test is in the trending top picks.
		assertEquals(2, controller.getAppsList().size());
		List<App> trending = controller.getTopPickApps(MelnotroController.TopPickType.TRENDING);
		assertEquals("app-test", trending.get(0).getAppId());
		assertEquals(1, trending.size());

		String example = TestBackend.appKeyDigest("example");
		// Subscribes the example app's trial by explicit ids before its app auth, so the auth also
		// brings down that plan's units.
		controller.registerPlans("app-example", "dev-dorvenia", "store-google-play",
				Arrays.asList("app-example.level.trial"), null, null);
		controller.appAuth(example, "1234", "com.dorvenia.sdk.android", null);
		// Reads the local ORMLite database directly to see what appAuth stored, keyed by the
		// example key's digest.
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		assertEquals("app-example", DBUtil.getAppAuthResponse(db, example).getAppId());
		// The example trial's 5 units are now held locally for the level product.
		assertEquals(5, DBUtil.getAvailableUnits(db, "dev-dorvenia", "store-google-play", "app-example",
				"com.dorvenia.sdk.android.level").getAvailUnits());

		try {
			// The same digest used with a different package name is refused with 1402.
			controller.appAuth(example, "1234", "com.other", null);
			fail("app auth for another package");
		} catch (MelnotroException e) {
			assertEquals(1402, e.getErrorCode());
		}
	}

	@Test
	public void plansProductsAndSubscriptions() throws Exception {
		assertEquals(2, controller.getProductList("dev-dorvenia", "app-test").size());
		// The apptime product has three plans for app-test.
		assertEquals(3, controller.getPlanList("dev-dorvenia", "store-google-play", "app-test", APPTIME).size());
		assertFalse(controller.isPlanSubscribed(digest, APPTIME));

		controller.registerPlans(digest, Arrays.asList("app-test.apptime.free"), Collections.<String>emptyList(), null);
		assertTrue(controller.isFreePlanSubscribed(digest, APPTIME));

		// switching the trial on replaces the active free plan
		assertTrue(controller.switchPlan("dev-dorvenia", "store-google-play", "app-test", APPTIME,
				"app-test.apptime.trial", Arrays.asList("app-test.apptime.free"), digest, true).isEnabled);
		// After the switch the free plan is no longer active, but a plan still is.
		assertFalse(controller.isFreePlanSubscribed(digest, APPTIME));
		assertTrue(controller.isPlanSubscribed(digest, APPTIME));
		for (Plan plan : controller.getPlanList(digest, APPTIME)) {
			// Only the trial is enabled for the user; the plan id is the assertion message.
			assertEquals(plan.getId(), plan.isTrial(), plan.isEnabledForUser());
		}

		// With false and the trial in the list, switchPlan turns the trial off and returns a
		// disabled result; no digest is passed here.
		assertFalse(controller.switchPlan("dev-dorvenia", "store-google-play", "app-test", APPTIME,
				"app-test.apptime.trial", Arrays.asList("app-test.apptime.trial"), null, false).isEnabled);
		assertFalse(controller.isPlanSubscribed(digest, APPTIME));
	}
}
