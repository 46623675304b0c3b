/*
 * Drives the example app end to end under Robolectric, and prints each step. It starts the test
 * backend and installs the manifest's meta-data before any activity exists, then follows the
 * intents through the launcher, the app activity and the welcome screen. It advances the SDK's
 * timer and worker loopers and the system clock, and reads the flushed usage back from the
 * backend's state. The await helper runs queued main-looper work before each poll, so callbacks
 * posted from SDK threads land between checks.
 */
package com.dorvenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvenia.backend.BackendServer;
import com.dorvenia.sdk.android.DorveniaLauncherActivity;
import com.dorvenia.sdk.android.R;
import com.dorvenia.sdk.android.WelcomeActivity;
import com.dorvenia.testing.TestBackend;
import com.melnotro.sdk.android.ux.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Runs the example app the way a device would, with Robolectric as the host: starts the backend
 * stand-in, points the SDK at it, installs the example manifest's meta-data, starts
 * DorveniaLauncherActivity, follows the intent it starts into ExampleActivity, does the user's part
 * on the welcome screen the SDK opens and prints what the SDK did. Run it with README's second command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorvenia.sdk.android")
public class ExampleRunner {

	/**
	 * The manifest is parsed namespace-aware, so attributes must be looked up by this URI rather
	 * than by the "android:" prefix.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackendServer backend = TestBackend.start(app);
		say("backend stand-in at " + backend.getUrl());
		// Must run before any activity is built, because the launcher and ExampleActivity.appKey
		// read these meta-data.
		installMetaData(app, new File("src/example/AndroidManifest.xml"));

		// the launcher finishes in onCreate, so, as on a device, it goes no further than create
		ActivityController<DorveniaLauncherActivity> launcher = Robolectric.buildActivity(
				DorveniaLauncherActivity.class).create();
		// getNextStartedActivity removes the intent from the shadow's queue; it is reused below as
		// ExampleActivity's start intent.
		Intent appIntent = shadowOf(launcher.get()).getNextStartedActivity();
		say("launcher started " + appIntent.getComponent().getClassName() + ", finishing: "
				+ launcher.get().isFinishing());

		ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class,
				appIntent).setup().windowFocusChanged(true);
		final ExampleActivity activity = example.get();
		// Peeks rather than pops, so sayOpened below still sees every screen the SDK started.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// The sleep gives SDK threads time to post to the main looper, and idle then runs what
		// they posted, before the started screens are listed.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		Intent welcomeIntent = sayOpened(activity, "first run");

		// the welcome screen comes over the app, whose activity pauses, and the user picks a plan on it
		example.pause();
		ActivityController<WelcomeActivity> welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class,
				welcomeIntent).setup();
		final WelcomeActivity welcome = welcomeScreen.get();
		// await keeps retrying while listWithAdapter gives null, and returns the list once it has
		// one.
		ListView plans = await(new Callable<ListView>() {
			@Override
			public ListView call() {
				return Screens.listWithAdapter(welcome);
			}
		});
		say("the user taps " + Screens.tap(plans, "app-example.apptime.trial") + " on the trial plan");
		final TextView activePlan = (TextView) welcome.findViewById(R.id.txtActivePlanTitle);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Matched by prefix because the rest of the text names the plan.
				return activePlan.getText().toString().startsWith("You are on");
			}
		});
		say("welcome screen: " + activePlan.getText() + "; the user closes it");
		welcome.findViewById(R.id.imgCloseIcon).performClick();
		// under Robolectric the SDK's screens share the app's package, so the launcher's auto app time
		// tracker takes this one for an app screen too (README)
		sayOpened(welcome, "while the welcome screen was up");

		// as on a device: the closed screen pauses, the app's activity comes back, then the screen goes
		welcomeScreen.pause();
		// The app activity resumes before the welcome screen is stopped and destroyed, in the
		// order a device uses.
		example.resume().windowFocusChanged(true);
		welcomeScreen.stop().destroy();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.initResult != null;
			}
		});
		say("initialize: " + activity.initResult.getResponse() + " " + activity.initResult.getMessage());
		say("app time plan subscribed: " + activity.dorvenia.isPlanSubscribed(".apptime"));

		Looper timer = looper("AppTimeTracker");
		// Waits until the tracker has queued its first tick; idleFor below would otherwise find
		// nothing to run.
		awaitScheduled(timer);
		// every client of the activity has had its answer before the minute goes by
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the timer tasks due within 60 s. The clock then moves 20 s more before the pause,
		// so the tracked time is 60 + 20 = 80 s, which is the threshold polled below.
		shadowOf(timer).idleFor(Duration.ofSeconds(60));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		example.pause();
		// the SDK's worker flushes the queued consume events at its ping, as the host's clock moves on
		Looper worker = looper("WorkerThread");
		awaitScheduled(worker);
		// Runs the worker tasks due within 180 s, which covers its ping and so the flush of the
		// queued consume events.
		shadowOf(worker).idleFor(Duration.ofSeconds(180));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return usedUnits() >= 80;
			}
		});
		say("app time the SDK flushed to the backend after a minute and 20 s: " + usedUnits() + " s");
		sayOpened(activity, "after a minute");
		example.stop().destroy();
	}

	/** What the host does when it installs the app: the manifest's meta-data become the app's. */
	private static void installMetaData(Application app, File manifest) throws Exception {
		// A value of exactly "true" or "false" becomes a boolean; every other value, numbers
		// included, is stored as a string.
		Bundle metaData = new Bundle();
		NodeList items = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(manifest)
				.getElementsByTagName("meta-data");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String value = item.getAttributeNS(ANDROID_NS, "value");
			if ("true".equals(value) || "false".equals(value)) {
				metaData.putBoolean(item.getAttributeNS(ANDROID_NS, "name"), Boolean.parseBoolean(value));
			} else {
				metaData.putString(item.getAttributeNS(ANDROID_NS, "name"), value);
			}
		}
		// Replaces the stored package info's meta-data, so later getApplicationInfo(GET_META_DATA)
		// calls, such as appKey's, return these values.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
	}

	/** Prints the screens the SDK opened over the app since the last call, and gives the top one. */
	private static Intent sayOpened(Activity activity, String when) {
		// Each call pops one intent in start order, so the loop drains the queue and top ends as
		// the last one started. A later call reports only screens started after this one.
		Intent top = shadowOf(activity).getNextStartedActivity();
		if (top == null) {
			say(when + ": no screen opened");
		}
		for (Intent i = top; i != null; i = shadowOf(activity).getNextStartedActivity()) {
			// Lock screens carry a lockCode extra; errorCode reads as 0 when it is absent.
			String lock = i.hasExtra("lockCode")
					? " (" + i.getStringExtra("lockCode") + ", code " + i.getIntExtra("errorCode", 0) + ")" : "";
			say(when + ": opened " + i.getComponent().getShortClassName() + lock);
			top = i;
		}
		return top;
	}

	private static long usedUnits() {
		long units = 0;
		// Sums units across every user's usage records in the backend's current state.
		for (BackendServer.User user : TestBackend.state().users.values()) {
			for (BackendServer.Usage usage : user.usage) {
				units += usage.units;
			}
		}
		return units;
	}

	private static Looper looper(String threadName) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (threadName.equals(looper.getThread().getName())) {
				return looper;
			}
		}
		// Throws when no looper thread has that name, so callers look it up only after the SDK has
		// started that thread.
		throw new IllegalStateException("no looper " + threadName);
	}

	/** Waits until the looper has a task scheduled. */
	private static void awaitScheduled(final Looper looper) throws Exception {
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A scheduled time of Duration.ZERO is taken to mean nothing is queued.
				return !Duration.ZERO.equals(shadowOf(looper).getNextScheduledTaskTime());
			}
		});
	}

	/**
	 * Up to 1000 polls 10 ms apart, so roughly 10 s plus the work done, before it fails. A result
	 * counts when it is non-null and not Boolean.FALSE, so the same helper serves both yes/no
	 * conditions and lookups.
	 */
	private static <T> T await(Callable<T> call) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = call.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static void say(String line) {
		System.out.println("[example] " + line);
	}
}
