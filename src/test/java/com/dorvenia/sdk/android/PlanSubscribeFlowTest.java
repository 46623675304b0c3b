/*
 * Follows a plan purchase from startPlanSubscribeFlow, through the WelcomeActivity the host starts
 * for result, to the listener the client calls from onActivityResult. The plan list fills in after
 * the screen starts, so the test advances the main looper in small steps until the list has an
 * adapter. It then clicks the trial plan row's action button and waits for the screen to finish
 * with RESULT_OK and an active backend subscription. Request code 3004 links the started activity
 * to the client's onActivityResult. The second test checks that the flow starts from the activity
 * passed in and carries the product id as the pid extra.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorvenia.backend.BackendServer;
import com.melnotro.sdk.android.model.data.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The plan subscribe flow from startPlanSubscribeFlow to the host's onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class PlanSubscribeFlowTest {

	@Test
	public void tappingAPlanSubscribesItAndTheListenerGetsTheResult() throws Exception {
		Sdk.start(true);
		Activity host = Sdk.host().get();
		DorveniaApiClient client = Sdk.client(host);
		assertEquals(0, Sdk.init(client).getResponse());
		final ConcurrentLinkedQueue<DorveniaResult> results = new ConcurrentLinkedQueue<DorveniaResult>();
		// results::add is the listener; each later onActivityResult with request code 3004 adds
		// one result to this queue.
		client.startPlanSubscribeFlow(host, DorveniaApiClient.PRODUCT_APPTIME, results::add);

		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(3004, started.requestCode);
		WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, started.intent).setup().get();
		// Each try advances the looper clock by 100 ms so delayed work of the screen can run;
		// returning null keeps Sdk.await polling until the list exists and has an adapter.
		final ListView list = Sdk.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ListView l = (ListView) screen.findViewById(R.id.listPlans);
			return l != null && l.getAdapter() != null ? l : null;
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Plan) list.getAdapter().getItem(i)).getId().equals("app-test.apptime.trial")) {
				// getView with a null convertView builds a new row for position i through the
				// adapter, so its button carries the click listener the adapter attaches.
				list.getAdapter().getView(i, null, list).findViewById(R.id.btnAction).performClick();
			}
		}
		// Subscribing goes through the backend, so the clock is advanced one second per try until
		// the screen finishes itself.
		Sdk.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return screen.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		boolean subscribed = false;
		// One active subscription to the trial plan is enough; the user's other subs leave the
		// flag unchanged.
		for (BackendServer.Sub sub : Sdk.user().subs) {
			subscribed |= sub.active && sub.plan.getId().equals("app-test.apptime.trial");
		}
		assertTrue(subscribed);

		// The result is fed back by hand: RESULT_OK must give response 0 and RESULT_CANCELED must
		// give 1004, each as a separate listener call.
		client.onActivityResult(3004, Activity.RESULT_OK, null);
		assertEquals(0, Sdk.await(results::poll).getResponse());
		client.onActivityResult(3004, Activity.RESULT_CANCELED, null);
		assertEquals(1004, Sdk.await(results::poll).getResponse());
	}

	@Test
	public void theFlowOpensFromTheGivenActivityForTheGivenProduct() throws Exception {
		Sdk.start(true);
		DorveniaApiClient client = Sdk.client(Sdk.host().get());
		assertEquals(0, Sdk.init(client).getResponse());
		// A second activity, not the client's host, starts the flow;
		// getNextStartedActivityForResult on it proves the flow used it. A null listener is
		// accepted.
		Activity other = Sdk.host().get();
		client.startPlanSubscribeFlow(other, "com.dorvenia.sdk.android.coins", null);

		ShadowActivity.IntentForResult started = shadowOf(other).getNextStartedActivityForResult();
		assertEquals(3004, started.requestCode);
		assertEquals("com.dorvenia.sdk.android.coins", started.intent.getStringExtra("pid"));
	}
}
