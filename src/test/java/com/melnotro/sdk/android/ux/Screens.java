/*
 * Shared helpers for the plan screen tests. guest restarts the backend and registers a guest,
 * optionally with plans, and planIntent builds the extras the plan screens read. tap,
 * listWithAdapter and subscribed inspect the screens and the backend, and await drives the main
 * looper until async work has produced a result.
 */
package com.melnotro.sdk.android.ux;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.dorvenia.backend.BackendServer;
import com.dorvenia.sdk.android.R;
import com.dorvenia.testing.TestBackend;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.model.data.Plan;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the screen tests, and the plan list steps the example takes too: a guest of the
 * seed's "test" app on the backend stand-in.
 */
public final class Screens {

	/**
	 * The product and trial plan the screen tests work with.
	 */
	static final String PRODUCT = "com.dorvenia.sdk.android.apptime";
	static final String TRIAL = "app-test.apptime.trial";

	private Screens() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static MelnotroController controller() {
		// Calls the factory each time, so guest makes two calls in a row.
		return MelnotroFactory.createInstance(app());
	}

	static String digest() {
		return TestBackend.appKeyDigest("test");
	}

	/** A fresh backend with a guest subscribed to the given plans. */
	static void guest(String... planIds) throws Exception {
		TestBackend.start(app());
		controller().guestRegister(digest(), app().getPackageName());
		// With no plan ids, only the guest is registered.
		if (planIds.length > 0) {
			controller().registerPlans(digest(), Arrays.asList(planIds), Collections.<String>emptyList(), null);
		}
	}

	/** The intent the SDK opens its plan screens with. */
	static Intent planIntent(Class<?> screen, boolean disposeAfterSub) {
		// The digest of the "test" key, the apptime product, the app's own package name as aid,
		// and the dispose flag.
		return new Intent(app(), screen).putExtra("appKeyDigest", digest()).putExtra("pid", PRODUCT)
				.putExtra("aid", app().getPackageName()).putExtra("disposeAfterSub", disposeAfterSub);
	}

	static boolean subscribed(String planId) {
		// Reads the first backend user, which after guest is the only one.
		for (BackendServer.Sub sub : TestBackend.state().users.values().iterator().next().subs) {
			if (sub.active && sub.plan.getId().equals(planId)) {
				return true;
			}
		}
		return false;
	}

	/** Taps the action button of the plan's row and gives its label. */
	public static String tap(ListView list, String planId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Plan) list.getAdapter().getItem(i)).getId().equals(planId)) {
				// getView with no recycled row builds a fresh row for that position, and its
				// button is clicked directly.
				Button button = (Button) list.getAdapter().getView(i, null, list).findViewById(R.id.btnAction);
				button.performClick();
				return button.getText().toString();
			}
		}
		throw new AssertionError("no plan " + planId);
	}

	/** The activity's plan list once its adapter is set, else null. */
	public static ListView listWithAdapter(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listPlans);
		// Null while the list is missing or has no adapter, so await keeps polling.
		return list != null && list.getAdapter() != null ? list : null;
	}

	/** Runs the main looper (its clock moving on) until call gives a non-null, non-false value. */
	static <T> T await(Callable<T> call) throws Exception {
		// Up to 500 rounds of 100 ms looper time, so 50 s on the looper clock, each with a 10 ms
		// real sleep for background threads.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T v = call.call();
			// A Callable<Boolean> keeps polling while it returns false; any other non-null value
			// ends the wait.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
