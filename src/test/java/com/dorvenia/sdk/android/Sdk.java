/*
 * Helpers shared by the client tests in this package. start resets the backend and sets whether
 * the welcome screen counts as seen. host and client give a resumed activity and a client holding
 * the seeded test app's key. subscribe and installCompanion prepare the backend user and the
 * companion package with its service binding. Results arrive on the main looper or on other
 * threads, so await polls with looper idles and short sleeps, and started, Results.next and init
 * are built on it.
 */
package com.dorvenia.sdk.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvenia.app.mgmt.RemoteService;
import com.dorvenia.backend.BackendServer;
import com.dorvenia.testing.TestBackend;
import com.melnotro.sdk.android.controller.MelnotroController;
import com.melnotro.sdk.android.controller.MelnotroFactory;
import com.melnotro.sdk.android.remote.IRemoteInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Shared set-up for the client tests: host activity, backend, companion app, waiting. */
final class Sdk {

	private Sdk() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the backend; with welcomeShown the first-run welcome screen counts as seen. */
	static void start(boolean welcomeShown) {
		TestBackend.start(app());
		// commit writes the flag synchronously, so it is stored before any client is built.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("isWelcomeScreenShown", welcomeShown).commit();
	}

	static MelnotroController controller() {
		return MelnotroFactory.createInstance(app());
	}

	/** A resumed host activity holding window focus. */
	static ActivityController<Activity> host() {
		return Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
	}

	static DorveniaApiClient client(Activity host) {
		return new DorveniaApiClient(host, TestBackend.appKey("test"));
	}

	/** The user (a guest made by the controller) with the given plans of the test app. */
	static void subscribe(String... planIds) throws Exception {
		// The guest is registered for the app named by this key digest; plans are registered for
		// the same digest only when ids are given, and the empty call leaves the user with no
		// plan.
		String digest = TestBackend.appKeyDigest("test");
		controller().guestRegister(digest, null);
		if (planIds.length > 0) {
			controller().registerPlans(digest, Arrays.asList(planIds), null, null);
		}
	}

	static BackendServer.User user() {
		// Takes the first user the backend holds; iterator().next() throws NoSuchElementException
		// when there is none, so call this only after initialize or subscribe has created a user.
		return TestBackend.state().users.values().iterator().next();
	}

	static long usedUnits() {
		// Sums units over all of the user's usage records; for example, a single record of 60
		// units gives 60.
		long units = 0;
		for (BackendServer.Usage u : user().usage) {
			units += u.units;
		}
		return units;
	}

	/** Installs the companion app signed with cert and binds its service under component. */
	static void installCompanion(byte[] cert, ComponentName component) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.dorvenia.app.mgmt";
		// The single signature carries cert unchanged, so a changed byte in cert changes the
		// installed certificate.
		info.signatures = new Signature[] { new Signature(cert) };
		shadowOf(app().getPackageManager()).installPackage(info);
		// Robolectric answers a bind whose intent matches this one (IRemoteInterface action,
		// companion package) with the given component and the binder of a freshly set-up
		// RemoteService; a foreign component lets a test present another package's service.
		Intent intent = new Intent(IRemoteInterface.class.getName());
		intent.setPackage("com.dorvenia.app.mgmt");
		RemoteService service = Robolectric.setupService(RemoteService.class);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, component,
				service.onBind(intent));
	}

	static ComponentName companion() {
		return new ComponentName("com.dorvenia.app.mgmt", RemoteService.class.getName());
	}

	/** Runs the main looper until call gives a non-null, non-false value (10 s at most). */
	static <T> T await(Callable<T> call) throws Exception {
		// 1000 tries with a 10 ms sleep bound the wait to roughly ten seconds plus idle time. A
		// Boolean counts only when true; any other non-null value is returned at once.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = call.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The next activity started from host (waits for it). */
	static Intent started(final Activity host) throws Exception {
		// Polled, because the start can come from a callback that runs after this call;
		// getNextStartedActivity removes the intent it returns, so each call yields the next one.
		return await(new Callable<Intent>() {
			@Override
			public Intent call() {
				return shadowOf(host).getNextStartedActivity();
			}
		});
	}

	/**
	 * Checks that the intent opens LockActivity, that lockCode holds the lock type's name and that
	 * errorCode holds the code; the -1 default makes a missing errorCode fail.
	 */
	static void assertLock(Intent intent, LockHandler.LOCK_TYPE type, int code) {
		org.junit.Assert.assertEquals(LockActivity.class.getName(), intent.getComponent().getClassName());
		org.junit.Assert.assertEquals(type.toString(), intent.getStringExtra("lockCode"));
		org.junit.Assert.assertEquals(code, intent.getIntExtra("errorCode", -1));
	}

	/** Collects the results any client listener gets. */
	static class Results implements DorveniaApiClient.OnInitializeListener,
			DorveniaApiClient.OnAsyncOperationListener, DorveniaApiClient.OnConsumeListener {
		/**
		 * A concurrent queue lets the listeners add from any thread while next polls it.
		 */
		final ConcurrentLinkedQueue<DorveniaResult> queue = new ConcurrentLinkedQueue<DorveniaResult>();

		@Override
		public void onInitializeFinished(DorveniaResult result) {
			queue.add(result);
		}

		@Override
		public void onAsyncOperationFinished(DorveniaResult result) {
			queue.add(result);
		}

		@Override
		public void onConsumeFinished(DorveniaResult result) {
			queue.add(result);
		}

		/**
		 * Returns results in arrival order, waiting up to await's limit for the next one.
		 */
		DorveniaResult next() throws Exception {
			return await(new Callable<DorveniaResult>() {
				@Override
				public DorveniaResult call() {
					return queue.poll();
				}
			});
		}
	}

	/**
	 * Each call uses its own collector, so the result returned is this initialize's first one and
	 * never a leftover from another listener.
	 */
	static DorveniaResult init(DorveniaApiClient client) throws Exception {
		Results r = new Results();
		client.initialize(r);
		return r.next();
	}
}
