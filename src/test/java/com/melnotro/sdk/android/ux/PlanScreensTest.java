/*
 * Opens the SDK's plan screens with Robolectric against a backend holding a guest, taps plan rows
 * and checks the resulting labels, results and backend subscriptions. Screens does the shared
 * set-up, builds the launch intent and polls until async work is done. The disposeAfterSub extra
 * decides whether a screen finishes after a change (the dialog) or stays open (the fragment host);
 * on WelcomeAppActivity, false shows the welcome pager and true shows the plan list.
 */
package com.melnotro.sdk.android.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvenia.sdk.android.R;
import com.dorvenia.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plan screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanScreensTest {

	private static final String PAID = "app-test.apptime.paid";
	/**
	 * The store page URL the "know more" link is expected to open.
	 */
	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.dorvenia.app.mgmt";

	/** A host of PlansListFragment, as a publisher's or the companion's activity would be. */
	public static class Host extends FragmentActivity {
		/**
		 * The frame id 1 is the fragment's container, so setId and add must use the same id.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout frame = new FrameLayout(this);
			frame.setId(1);
			setContentView(frame);
			getSupportFragmentManager().beginTransaction().add(1, new PlansListFragment()).commit();
		}
	}

	@Test
	public void plansDialogUnsubscribesThePaidPlanAndCloses() throws Exception {
		Screens.guest(PAID);
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.dorvenia.app.mgmt";
		// Registers a package named com.dorvenia.app.mgmt with the shadow package manager before
		// the dialog opens.
		shadowOf(Screens.app().getPackageManager()).installPackage(companion);

		PlansDialogActivity screen = Robolectric.buildActivity(PlansDialogActivity.class,
				Screens.planIntent(PlansDialogActivity.class, true)).setup().get();
		// Plans load asynchronously, so the list is awaited until its adapter is set.
		ListView list = Screens.await(() -> Screens.listWithAdapter(screen));
		assertEquals("You are on 'Pay as you go' plan", text(screen, R.id.txtActivePlanTitle));
		// On the active paid plan the row's button reads UNSUBSCRIBE; tapping it ends that
		// subscription.
		assertEquals("UNSUBSCRIBE", Screens.tap(list, PAID));
		Screens.await(screen::isFinishing);
		// After a successful change the dialog finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertFalse(Screens.subscribed(PAID));
	}

	@Test
	public void aFailedSwitchIsToldAndTheDialogClosesCancelled() throws Exception {
		Screens.guest();
		PlansDialogActivity screen = Robolectric.buildActivity(PlansDialogActivity.class,
				Screens.planIntent(PlansDialogActivity.class, true)).setup().get();
		ListView list = Screens.await(() -> Screens.listWithAdapter(screen));
		// the session ends on the backend before the user taps
		TestBackend.state().sessions.clear();
		// With no session left on the backend, tapping the trial fails.
		Screens.tap(list, Screens.TRIAL);
		Screens.await(() -> text(screen, R.id.txtStatusMsg).equals("Oops, operation failed. Try again later."));
		Screens.await(screen::isFinishing);
		// After a failure the status message is shown, and the dialog finishes with
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void plansListFragmentSubscribesAndStaysOpen() throws Exception {
		Screens.guest();
		// The fragment reads its ids and app name from the host's intent extras, not from the
		// digest extras that planIntent uses.
		Intent intent = new Intent(Screens.app(), Host.class).putExtra("appName", "Dorvenia Test App")
				.putExtra("did", "dev-dorvenia").putExtra("aid", "app-test").putExtra("sid", "store-google-play")
				.putExtra("pid", Screens.PRODUCT);
		Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
		ListView list = Screens.await(() -> Screens.listWithAdapter(host));
		// The host title is built from the appName extra.
		assertEquals("Plans for Dorvenia Test App", host.getTitle().toString());
		assertEquals("FREE TRIAL", Screens.tap(list, Screens.TRIAL));
		Screens.await(() -> text(host, R.id.txtActivePlanTitle).equals("You are on 'Trial' plan"));
		assertTrue(Screens.subscribed(Screens.TRIAL));
		// Without disposeAfterSub the host stays open after subscribing.
		assertFalse(host.isFinishing());
	}

	@Test
	public void welcomeAppActivityShowsBothPagers() throws Exception {
		Screens.guest(Screens.TRIAL);
		Intent welcome = new Intent("com.melnotro.app.welcome");
		// The "com.melnotro.app.welcome" action resolves to WelcomeAppActivity through the
		// manifest.
		assertEquals(WelcomeAppActivity.class.getName(),
				Screens.app().getPackageManager().resolveActivity(welcome, 0).activityInfo.name);

		WelcomeAppActivity screen = Robolectric.buildActivity(WelcomeAppActivity.class,
				Screens.planIntent(WelcomeAppActivity.class, false)).setup().get();
		Screens.await(() -> text(screen, R.id.txtMainMsg).equals("Try it for a week."));
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// The info page sits at index 2 of the welcome pager.
		pager.setCurrentItem(2);
		View info = Screens.await(() -> page(pager, "What is Dorvenia?"));
		info.findViewById(R.id.txtKnowMore).performClick();
		// Know more opens the store page with ACTION_VIEW.
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE_PAGE, store.getDataString());

		WelcomeAppActivity plans = Robolectric.buildActivity(WelcomeAppActivity.class,
				Screens.planIntent(WelcomeAppActivity.class, true)).setup().get();
		ListView list = Screens.await(() -> Screens.listWithAdapter(plans));
		assertEquals("Choose Plan", text(plans, R.id.txtTitle));
		// All three apptime plans are listed.
		assertEquals(3, list.getAdapter().getCount());
	}

	/**
	 * Only scans the pager's attached children, so it returns null until the wanted page is built,
	 * which await treats as not ready yet.
	 */
	private static View page(ViewPager pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView txtTitle = (TextView) pager.getChildAt(i).findViewById(R.id.txtTitle);
			if (txtTitle != null && title.equals(txtTitle.getText().toString())) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Returns an empty string while the view is missing, so await can poll before the layout is in
	 * place.
	 */
	private static String text(Activity activity, int id) {
		View v = activity.findViewById(id);
		return v == null ? "" : ((TextView) v).getText().toString();
	}
}
