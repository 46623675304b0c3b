/*
 * Robolectric tests for StatsDialogActivity: open() starts it with developer, app and product
 * extras, text() reads its fields, and each test waits for them to fill. A recorded usage shows in
 * txt4 and txt04, and without a guest session the fields read NoConnection.
 */
package com.melnotro.sdk.android.ux;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorvenia.sdk.android.R;
import com.dorvenia.testing.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stats dialog that a tap on the stats widget opens (StatsModel's intent). */
@RunWith(RobolectricTestRunner.class)
public class StatsDialogActivityTest {

	@Test
	public void showsTodaysAndTotalUsageFromTheBackend() throws Exception {
		Screens.guest(Screens.TRIAL);
		Screens.controller().consume(Screens.digest(), Screens.PRODUCT, 150);
		// Flushing sends the 150 units on before the dialog asks for usage; the expected strings
		// mean 150 units show as 00h 02m.
		Screens.controller().flushConsumeEvents();

		Activity screen = open();
		// The fields fill after setup returns, so the test waits on txt05 before asserting.
		Screens.await(() -> !text(screen, R.id.txt05).isEmpty());
		assertEquals("00h 02m", text(screen, R.id.txt4));
		assertEquals("00h 02m", text(screen, R.id.txt04));
		assertEquals("0.0", text(screen, R.id.txt05));
	}

	@Test
	public void showsNoConnectionWhenTheUsageCannotBeHad() throws Exception {
		// No Screens.guest call comes first here, unlike the test above.
		TestBackend.start(Screens.app());
		Activity screen = open();
		Screens.await(() -> !text(screen, R.id.txt05).isEmpty());
		assertEquals("NoConnection", text(screen, R.id.txt4));
		assertEquals("NoConnection", text(screen, R.id.txt05));
	}

	private static Activity open() {
		Intent intent = new Intent(Screens.app(), StatsDialogActivity.class).putExtra("developerIdKey", "dev-dorvenia")
				.putExtra("appIdKey", "app-test").putExtra("productIdKey", Screens.PRODUCT);
		// setup() runs the activity through create, start and resume, so its views exist when
		// get() returns.
		return Robolectric.buildActivity(StatsDialogActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
