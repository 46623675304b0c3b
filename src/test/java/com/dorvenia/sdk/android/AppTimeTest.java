/*
 * Drives the app time tracking against a test backend under Robolectric, first through the
 * helper's manual lifecycle calls and then through automatic tracking registered on the
 * application. Each test subscribes to a trial app-time plan, lets the timer looper run a minute
 * and checks the backend's unit count. It then pauses so that the partial remainder is flushed.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorvenia.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Manual and automatic app time. */
@RunWith(RobolectricTestRunner.class)
// instrumented, AppTimeHandler's System.currentTimeMillis follows Robolectric's clock
@Config(instrumentedPackages = "com.dorvenia.sdk.android")
public class AppTimeTest {

	@Test
	public void manualAppTime() throws Exception {
		Sdk.start(true);
		Sdk.subscribe("app-test.apptime.trial");
		Activity host = Sdk.host().get();
		DorveniaApiClient client = DorveniaAppTimeHelper.onCreate(host, TestBackend.appKey("test"), "AppTimeTest");
		Sdk.Results results = new Sdk.Results();
		DorveniaAppTimeHelper.onResume(client, results);
		// onResume must report result 0 before any time is counted.
		assertEquals(0, results.next().getResponse());
		tickMinute();
		awaitUsed(60);
		// pause reports the seconds since the last tick
		ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
		DorveniaAppTimeHelper.onPause(client);
		// 60 from the tick plus the 25 seconds before the pause makes 85.
		awaitUsed(85);
		DorveniaAppTimeHelper.onDestroy(client);
	}

	@Test
	public void autoAppTime() throws Exception {
		Sdk.start(true);
		Sdk.subscribe("app-test.apptime.trial");
		DorveniaApiClient.startAutoAppTimeTracker(Sdk.app(), TestBackend.appKey("test"));
		ActivityController<Activity> host = Sdk.host();
		tickMinute();
		awaitUsed(60);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		host.pause();
		// 60 plus 10 seconds makes 70; after the pause, no task is left on the timer looper.
		awaitUsed(70);
		assertEquals(Duration.ZERO, timerLooperNext());

		DorveniaApiClient.stopAutoAppTimeTracker(Sdk.app());
		// Reopening the host after stop must not rearm the timer; the sleep and idle give any
		// stray scheduling the chance to show.
		Sdk.host();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Duration.ZERO, timerLooperNext());
	}

	private static Duration timerLooperNext() {
		return shadowOf(AppTimeHandler.getInstance().getLooper()).getNextScheduledTaskTime();
	}

	/** Waits for the timer to be armed and lets a minute pass. */
	private static void tickMinute() throws Exception {
		// Polls until the looper has a task scheduled; ZERO means nothing is pending.
		Sdk.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !Duration.ZERO.equals(timerLooperNext());
			}
		});
		shadowOf(AppTimeHandler.getInstance().getLooper()).idleFor(Duration.ofSeconds(60));
	}

	/** Flushes the client's consume events until the backend has recorded units in all. */
	private static void awaitUsed(final long units) throws Exception {
		Sdk.await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Flushing on each poll pushes queued events out, since the backend count only
				// moves once they are sent.
				Sdk.controller().flushConsumeEvents();
				return Sdk.usedUnits() == units;
			}
		});
	}
}
