/*
 * Covers kitty balances, usage analytics and the stats widget for a guest of the "test" app.
 * useAppTime subscribes the apptime trial, consumes 90 and then 60 units and flushes them, so the
 * backend holds 150 units of usage. The tests then read balances after top-ups, query usage
 * summaries and transactions with and without a date span, and drive the stats widget through the
 * window manager and main looper.
 */
package com.melnotro.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvenia.sdk.android.R;
import com.dorvenia.testing.TestBackend;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroException;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.Balance;
import com.melnotro.sdk.android.model.data.Transaction;
import com.melnotro.sdk.android.model.data.TransactionQuery;
import com.melnotro.sdk.android.model.data.UsageAppTransactions;
import com.melnotro.sdk.android.model.data.UsageTransaction;
import com.melnotro.sdk.android.ux.StatsDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Kitty, usage analytics and stats (model side) for a guest of the seed's "test" app.
 */
@RunWith(RobolectricTestRunner.class)
public class KittyUsageStatsTest {

	/**
	 * Product whose trial plan the usage and stats tests consume.
	 */
	private static final String PRODUCT = "com.dorvenia.sdk.android.apptime";

	private Application app;
	private MelnotroController controller;
	private String digest;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestBackend.start(app);
		controller = MelnotroFactory.createInstance(app);
		digest = TestBackend.appKeyDigest("test");
		controller.guestRegister(digest, app.getPackageName());
	}

	/** Subscribes the trial and consumes 150 s of app time, flushed to the backend. */
	private void useAppTime() throws Exception {
		// Each call registers the trial again, so call it once per test.
		controller.registerPlans(digest, Arrays.asList("app-test.apptime.trial"), Collections.<String>emptyList(), null);
		controller.consume(digest, PRODUCT, 90);
		controller.consume(digest, PRODUCT, 60);
		controller.flushConsumeEvents();
	}

	@Test
	public void topupCreditsTheKittyBySkuCredit() throws Exception {
		// The Google Play payin offers two SKUs, and the kitty starts at zero for it.
		assertEquals(2, controller.getPayinSkus("payin.google.play").size());
		assertEquals(0f, balance("payin.google.play"), 0f);

		Transaction t = new Transaction();
		t.setTransactionId("t-1");
		t.setPayinId("payin.google.play");
		t.setSkuId("kitty.topup.5");
		t.setTransactionTime(new Date());
		// The SKU kitty.topup.5 credits 5 to the payin's balance.
		controller.creditTopup(t);

		assertEquals(5f, balance("payin.google.play"), 0.001f);

		// The same Transaction is reused with a new id and an unknown SKU; it is refused with 1603
		// and the balance stays 5.
		t.setTransactionId("t-2");
		t.setSkuId("no.such.sku");
		try {
			controller.creditTopup(t);
			fail("unknown SKU credited");
		} catch (MelnotroException e) {
			assertEquals(1603, e.getErrorCode());
		}
		assertEquals(5f, balance("payin.google.play"), 0.001f);
	}

	/**
	 * Finds the amount for a payin by scanning getBalances, and fails the test when none is
	 * listed.
	 */
	private float balance(String payinId) throws Exception {
		for (Balance b : controller.getBalances()) {
			if (payinId.equals(b.getPayinId())) {
				return b.getAmount();
			}
		}
		throw new AssertionError("no balance for " + payinId);
	}

	@Test
	public void usageFiguresComeFromRecordedUsage() throws Exception {
		useAppTime();

		// The 90 and 60 units consumed add up to 150 in the summary.
		assertEquals(150, controller.getUsageSummary().get(0).getConsumedUnits());
		List<UsageTransaction> all = controller.getUsageTransactions(null, "dev-dorvenia", "app-test", PRODUCT);
		assertEquals(150, all.get(0).getConsumedUnits());
		// With a null query and null store and product, the app list holds app-test and its
		// transaction for the apptime product.
		List<UsageAppTransactions> apps = controller.getUsageAppTransactions(null, "dev-dorvenia", null, null);
		assertEquals("app-test", apps.get(0).getAppId());
		assertEquals(PRODUCT, apps.get(0).getTransactions().get(0).getProductId());

		// a span that ended before the usage holds none of it
		TransactionQuery yesterday = new TransactionQuery();
		// A span from two days ago to one day ago ends before any usage recorded in this test.
		yesterday.setStart(new Date(System.currentTimeMillis() - 2 * 86400000L));
		yesterday.setEnd(new Date(System.currentTimeMillis() - 86400000L));
		assertTrue(controller.getUsageTransactions(yesterday, "dev-dorvenia", "app-test", PRODUCT).isEmpty());
	}

	@Test
	public void statsWidgetShowsTodaysTimeAndOpensTheDialogOnTap() throws Exception {
		useAppTime();
		controller.showStats(digest, PRODUCT);
		// Runs the main looper 100 ms ahead so the widget gets added to the window before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		List<View> views = windowViews();
		// The widget is the most recently added window view.
		View widget = views.get(views.size() - 1);
		// 150 seconds shows as "00h 02m", the leftover 30 seconds not being displayed.
		assertEquals("00h 02m", ((TextView) widget.findViewById(R.id.txtTime)).getText().toString());

		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, sent straight to the widget, make a tap.
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(StatsDialogActivity.class.getName(), started.getComponent().getClassName());
		// The dialog is started with the developer, app and product ids as extras.
		assertEquals("dev-dorvenia", started.getStringExtra("developerIdKey"));
		assertEquals("app-test", started.getStringExtra("appIdKey"));
		assertEquals(PRODUCT, started.getStringExtra("productIdKey"));

		controller.removeStatsWidget();
		// Removal is posted to the main looper, so it is idled before the views are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!windowViews().contains(widget));
	}

	private List<View> windowViews() {
		// Reads the views added to the window through Robolectric's shadow of the window manager.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}
}
