/*
 * Checks that queued consume events leave the device through each background path, and that a
 * version 1 database is upgraded so that events can still be queued. consume only writes to the
 * local queue. The tests then fire the repeating alarm, start the resulting service by hand and
 * advance the clock, waiting until the backend's count matches and the queue is empty.
 */
package com.dorvenia.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dorvenia.testing.TestBackend;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melnotro.sdk.android.model.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The alarm, DorveniaReceiver and DorveniaService, and the Worker's ping, flush queued events. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundFlushTest {

	@Test
	public void queuedEventsReachBackend() throws Exception {
		Sdk.start(true);
		Sdk.subscribe("app-test.apptime.trial");
		String digest = TestBackend.appKeyDigest("test");
		Sdk.controller().consume(digest, "com.dorvenia.sdk.android.apptime", 60);
		// One event waits locally; nothing has reached the backend yet.
		assertEquals(1, queued());

		AlarmManager am = (AlarmManager) Sdk.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// 3 hours: 3 × 60 × 60 × 1000 = 10,800,000 ms between alarms.
		assertEquals(3 * 60 * 60 * 1000L, alarm.getIntervalMs());
		alarm.operation.send();
		Intent service = Sdk.await(new Callable<Intent>() {
			@Override
			public Intent call() {
				return shadowOf(Sdk.app()).getNextStartedService();
			}
		});
		assertEquals(DorveniaService.class.getName(), service.getComponent().getClassName());
		// Robolectric records the start without running it, so the test builds the service and
		// gives it one start command here.
		Robolectric.buildService(DorveniaService.class, service).create().startCommand(0, 1);
		awaitBackend(60);

		// the Worker's ping flushes a lone non-free-plan event after the fast time limit (180 s)
		Sdk.controller().consume(digest, "com.dorvenia.sdk.android.apptime", 60);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(180));
		// The 60 sent earlier plus this 60 makes 120.
		awaitBackend(120);
	}

	@Test
	public void upgradeFromVersion1CreatesTheTables() throws Exception {
		Sdk.start(true);
		// a version 1 database that has the app table only
		SQLiteDatabase old = Sdk.app().openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, 0, null);
		old.execSQL("CREATE TABLE app (id INTEGER PRIMARY KEY AUTOINCREMENT)");
		old.setVersion(1);
		old.close();

		Sdk.subscribe("app-test.apptime.trial");
		Sdk.controller().consume(TestBackend.appKeyDigest("test"), "com.dorvenia.sdk.android.apptime", 60);
		// A count of 1 shows the consume event table exists after the upgrade from the app-only
		// schema.
		assertEquals(1, queued());
	}

	private static long queued() throws Exception {
		// The consume event table's row count, which is the number of events still queued.
		return OpenHelperManager.getHelper(Sdk.app(), DatabaseHelper.class).getConsumeEventDao().countOf();
	}

	private static void awaitBackend(final long units) throws Exception {
		Sdk.await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return Sdk.usedUnits() == units && queued() == 0;
			}
		});
	}
}
