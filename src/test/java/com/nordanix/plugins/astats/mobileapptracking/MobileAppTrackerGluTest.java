/*
 * Drives MobileAppTrackerGlu as Unity would, under Robolectric, and reads back what it tracked
 * from the log entries under MobileAppTracker.TAG. Before each test the launcher activity is set
 * up and AStats debug is turned off. init is called from a separate thread while the test runs the
 * main looper. The tests cover the install and open events sent by init, the refusal of empty keys
 * or action names, and cumulative time and handled-event flags surviving a second init.
 */
package com.nordanix.plugins.astats.mobileapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mobileapptracker.MobileAppTracker;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.astats.AStats;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MobileAppTrackerGluTest {
	@Before
	public void startGame() {
		Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		AStats.init(false);
	}

	// Unity calls init from its own thread; init waits for the UI thread, which the test runs
	private static void initFromUnity(String packageName, String conversionKey) throws Exception {
		Thread unity = new Thread(() -> MobileAppTrackerGlu.init(packageName, conversionKey));
		unity.start();
		// Up to 2000 rounds of 10 ms is about 20 seconds. Each round runs the queued main-thread
		// tasks so init's wait can end. If the thread still lives after that, the assert fails
		// instead of the test hanging.
		for (int i = 0; i < 2000 && unity.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(unity.isAlive());
	}

	private static List<String> tracked() {
		return ShadowLog.getLogsForTag(MobileAppTracker.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void initTracksInstallAndOpenThenActionsRevenueAndPurchases() throws Exception {
		// Debug is on here, so the install entry carries debug=true.
		AStats.init(true);
		initFromUnity("com.example.game", "conversion-key");
		MobileAppTrackerGlu.trackAction("level_up");
		MobileAppTrackerGlu.trackRevenue("coins", 0.99, "USD");
		MobileAppTrackerGlu.trackPurchase("gems", 1.99, "EUR", "{\"orderId\":\"7\"}", "c2ln");
		assertEquals(Arrays.asList(
				"install com.example.game advertiser=YOUR_ADVERTISER_ID key=conversion-key debug=true",
				"action open",
				"action level_up",
				"action coins 0.99 USD",
				"action gems 1.99 EUR data={\"orderId\":\"7\"} signature=c2ln"), tracked());
	}

	@Test
	public void withoutAKeyNothingIsTracked() throws Exception {
		initFromUnity("com.example.game", "");
		initFromUnity("", "conversion-key");
		assertEquals(Arrays.asList(), tracked());
	}

	@Test
	public void anEmptyActionNameIsRefused() throws Exception {
		initFromUnity("com.example.game", "conversion-key");
		assertThrows(IllegalArgumentException.class, () -> MobileAppTrackerGlu.trackAction(""));
		// These two entries are the install and open tracked by init, so the refused action added
		// none.
		assertEquals(2, tracked().size());
	}

	@Test
	public void timeAndHandledEventsAreKeptAcrossAReinit() throws Exception {
		initFromUnity("com.example.game", "conversion-key");
		MobileAppTrackerGlu.setCumulativeTime(3600);
		MobileAppTrackerGlu.setEventHandled("tutorial", true);
		MobileAppTrackerGlu.setEventHandled("first_purchase", true);
		// Setting the flag back to false shows that a flag can be cleared, not only set.
		MobileAppTrackerGlu.setEventHandled("first_purchase", false);
		initFromUnity("com.example.game", "conversion-key");
		assertEquals(3600, MobileAppTrackerGlu.getCumulativeTime());
		assertTrue(MobileAppTrackerGlu.isEventHandled("tutorial"));
		assertFalse(MobileAppTrackerGlu.isEventHandled("first_purchase"));
	}
}
