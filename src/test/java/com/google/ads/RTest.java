/*
 * Calls r.a with a parameter map and checks only what the test can read afterwards: ids on the g
 * instance's clickedAdIds, entries in the static list ae.opened, and the log under the Ads tag.
 * ae.opened is static and shared by both tests, so it is cleared before each one. The first test
 * reads it under its monitor, waiting because the entry may appear after the call returns.
 */
package com.google.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.google.ads.internal.d;
import com.google.ads.internal.g;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final g tracker = new g();
	/**
	 * The same tracker instance is passed in here and read by the assertions.
	 */
	private final d adContext = new d(new n(context, new al()), tracker);

	@Before
	public void clearOpened() {
		synchronized (ae.opened) {
			ae.opened.clear();
		}
	}

	@Test
	public void admobClickRecordsAdIdAndHandsFilteredUrlToTask() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("u", "https://ads.admob.com/c/abc/123?x=1");
		new r().a(adContext, params, null);

		assertEquals(Collections.singletonList("abc/123"), tracker.clickedAdIds);
		synchronized (ae.opened) {
			// Waits up to five seconds; wait(100) releases the monitor so the list can be filled,
			// and the loop checks again after each wakeup.
			long end = System.currentTimeMillis() + 5000;
			while (ae.opened.isEmpty() && System.currentTimeMillis() < end) {
				ae.opened.wait(100);
			}
			// The expected entry is the given URL with its query kept and "&app=" plus the package
			// name appended.
			assertEquals(Collections.singletonList("https://ads.admob.com/c/abc/123?x=1&app=" + context.getPackageName()),
					ae.opened);
		}
	}

	@Test
	public void gmsgWithoutUrlOnlyLogs() {
		new r().a(adContext, new HashMap<String, String>(), null);

		// With no "u" parameter nothing is recorded or opened.
		assertTrue(tracker.clickedAdIds.isEmpty());
		assertTrue(ae.opened.isEmpty());
		// Only the first entry under the tag is checked: error level and the exact message.
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Ads").get(0).type);
		assertEquals("Could not get URL from click gmsg.", ShadowLog.getLogsForTag("Ads").get(0).msg);
	}
}
