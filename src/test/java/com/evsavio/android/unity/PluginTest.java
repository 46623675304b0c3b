/*
 * Runs the Unity plugin's calls against the shop SDK inside Robolectric, with
 * UnityPlayer.currentActivity set to the activity the plugin uses. The SDK's state is reset first.
 * One test then walks through initialize, opening the shop, purchase queries, notifications,
 * acknowledgement, rewards, events and saveFile. Each step is checked against the intents the
 * activity started or the state the SDK recorded.
 */
package com.evsavio.android.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evsavio.android.EvsaVio;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	@Test
	public void callsReachTheShopSdkAndSaveFileWritesThePrefixedFile() throws Exception {
		EvsaVio.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		final Plugin plugin = Plugin.getInstance();

		// From another thread the first initialize blocks until the main looper has run it.
		Thread unityThread = new Thread(() -> plugin.initialize("app-1", true));
		unityThread.start();
		// Idling the looper and joining for 10 ms in turn lets the posted initialize run; joining
		// alone would wait with nothing running the main looper.
		while (unityThread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			unityThread.join(10);
		}
		assertTrue(EvsaVio.isInitialized());
		// A second initialize on the main thread replaces the app id, as the shop intent's appId
		// "app-2" shows.
		plugin.initialize("app-2", false);

		plugin.openShop("bg.png");
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(EvsaVio.ACTION_SHOP, shop.getAction());
		assertEquals("app-2", shop.getStringExtra("appId"));
		assertEquals("bg.png", shop.getStringExtra("bgPath"));

		assertFalse(plugin.hasPurchasedProduct("gem"));
		plugin.displayNotification("bg.png");
		// With no purchase recorded, displayNotification starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
		String txn = EvsaVio.recordPurchase("gem", 2);
		assertTrue(plugin.hasPurchasedProduct("gem"));
		assertEquals(2, plugin.getQuantityPurchasedForProduct("gem"));
		// An empty background path leaves bgPath out of the notification intent, which carries the
		// recorded transaction's id.
		plugin.displayNotification("");
		Intent note = shadowOf(activity).getNextStartedActivity();
		assertEquals(txn, note.getStringExtra("txnId"));
		assertFalse(note.hasExtra("bgPath"));
		plugin.acknowledgeProductTransactions(new String[] { txn });
		assertTrue(EvsaVio.getUnacknowledgedTransactions().isEmpty());

		plugin.grantReward("coin", 5);
		assertEquals(5, EvsaVio.getRewardedAmount("coin"));
		plugin.onAppEventTriggered("level_up");
		assertEquals(Collections.singletonList("level_up"), EvsaVio.getTriggeredEvents());

		String path = plugin.saveFile("bg.png", new byte[] { 1, 2, 3 });
		// The file goes under the activity's file directory, named with the plugin class's full
		// name, a dot and the given name.
		assertEquals(activity.getFileStreamPath("com.evsavio.android.unity.Plugin.bg.png").getAbsolutePath(), path);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(path).toPath()));
		// An empty name yields null and no path.
		assertNull(plugin.saveFile("", new byte[] { 1 }));
	}
}
