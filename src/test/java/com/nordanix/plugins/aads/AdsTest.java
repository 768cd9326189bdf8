/*
 * Robolectric tests of the ad and offer-wall wrappers: Advertising, ChartboostGlu, FacebookAds,
 * PlayHavenGlu, TapjoyGlu and SponsorPay. Each runs against a freshly set up
 * UnityLauncherActivity, which env returns. Results are read from four places: the message of the
 * latest dialog, ShadowLog lines under each SDK's tag, the received list filled by the PlayHaven
 * callbacks, and activities started for a result. Static SDK state is reset before each test: the
 * SERVED, NO_FILL and LEDGER collections and PlayHaven's lastDismissed time. ChartboostGlu is
 * destroyed after each test.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.chartboost.sdk.Chartboost;
import com.facebook.ads.AdInterstitial;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.util.StringUtils;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHReward;
import com.sponsorpay.sdk.android.publisher.currency.VirtualCurrencyConnector;
import com.tapjoy.TapjoyConnect;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** Ads and offer walls as Unity calls them: the test hands in the platform environment and the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * The action the activity broadcasts on key up, with keyCode and handled extras.
	 */
	private static final String KEY_UP = "com.nordanix.plugins.aunityinstaller.ON_KEY_UP";

	private ActivityController<UnityLauncherActivity> controller;
	private UnityLauncherActivity activity;
	private AAdsPlatformEnvironment env;
	/**
	 * Records in call order, as "reward coins 5" or "purchase gems".
	 */
	private final List<String> received = new ArrayList<>();

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		activity = controller.get();
		// The environment's single method returns the activity of this test.
		env = () -> activity;
		// These collections are static, so entries from one test would otherwise stay for the
		// next.
		PHPublisherContentRequest.SERVED.clear();
		AdInterstitial.NO_FILL.clear();
		VirtualCurrencyConnector.LEDGER.clear();
		try { // no content was dismissed before this test
			Field lastDismissed = PHPublisherContentRequest.class.getDeclaredField("lastDismissed");
			lastDismissed.setAccessible(true);
			// The field is private and static, hence the reflection and the null target.
			lastDismissed.setLong(null, -1);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void tearDown() {
		// ChartboostGlu holds static state, which would otherwise carry into the next test.
		ChartboostGlu.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> logs(String tag) {
		List<String> ret = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			ret.add(item.msg);
		}
		return ret;
	}

	private static String shownMessage(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	private boolean keyUpHandled(int keyCode) {
		Intent up = new Intent(KEY_UP).putExtra("keyCode", keyCode).putExtra("handled", false);
		// Sends the same broadcast the activity sends on key up, synchronously. A receiver that
		// sets handled on this Intent changes the value read back below.
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(up);
		return up.getBooleanExtra("handled", false);
	}

	/**
	 * Takes key and value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Properties properties(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	private final PlayHavenGlu.Callbacks playHavenCallbacks = new PlayHavenGlu.Callbacks() {
		public void onCustomAction(String action) {
			received.add("action " + action);
		}

		public void onRequestPurchase(String product) {
			received.add("purchase " + product);
		}

		public void onRewardReceived(String itemName, int itemCount) {
			received.add("reward " + itemName + " " + itemCount);
		}
	};

	private static PHReward reward(String name, int quantity) {
		PHReward r = new PHReward();
		r.name = name;
		r.quantity = quantity;
		return r;
	}

	@Test
	public void interstitialsAndOfferWallAreRoutedByPlacementAndProperties() {
		TapjoyConnect.requestTapjoyConnect(activity, "tj-app", "tj-key");
		ChartboostGlu.init(env, "cb-app", "cb-secret");
		PlayHavenGlu.init(env, playHavenCallbacks, "ph-token", "ph-secret");
		// Facebook maps placement level_end to ad id fb-1.
		FacebookAds.create(env, new FacebookAds.Callbacks() {}, properties(
				"AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "level_end;fb-1"), false);
		PHPublisherContentRequest.SERVED.put("menu", "house ad");
		// Tapjoy takes the placements store and shop, and the Facebook list takes level_end. Any
		// other placement goes to neither.
		Advertising ads = Advertising.create(env, new Advertising.Callbacks() {}, properties(
				"TAPJOY_SUPPORTED_PLACEMENTS", "store|shop",
				"AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS", "level_end"), false);

		// "shop" goes to Tapjoy, whose dialog shows the placement name.
		ads.showInterstitial("shop");
		idle();
		assertEquals("shop", shownMessage(ShadowDialog.getLatestDialog()));
		// "level_end" goes to Facebook and shows the mapped id fb-1.
		ads.showInterstitial("level_end");
		idle();
		assertEquals("fb-1", shownMessage(ShadowDialog.getLatestDialog()));
		// "menu" is in neither list, and both PlayHaven and Chartboost log a show for it.
		ads.showInterstitial("menu");
		idle();
		assertTrue(logs(PHConfig.TAG).contains("show menu"));
		assertTrue(logs(Chartboost.TAG).contains("show menu"));

		// The direct call and the broadcast each open the Tapjoy offer wall once, so "show offers"
		// is logged twice.
		ads.launchOfferWall();
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(Advertising.ACTION_LAUNCH_OFFER_WALL));
		idle();
		assertEquals(List.of("connect tj-app", "show shop", "show offers", "show offers"), logs(TapjoyConnect.TAG));
		ads.destroy();
	}

	@Test
	public void unknownNetworksAndOfferWallsAreRefused() {
		try {
			// "admob" is not a known network, so the constructor throws.
			new Advertising(env, "tapjoy", Map.of("menu", "admob"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// An OFFER_WALL_ADVERTIZER of "other" builds, but launching its offer wall throws.
		Advertising other = Advertising.create(env, null, properties("OFFER_WALL_ADVERTIZER", "other"), false);
		try {
			other.launchOfferWall();
			fail();
		} catch (UnsupportedOperationException expected) {
		}

		SponsorPay sponsorPay = SponsorPay.create(env, points -> {}, "sp-app", "user", "sp-token", "coins");
		// With "sponsorpay" the wall opens through the SponsorPay instance created above, started
		// for a result with request code 255.
		Advertising.create(env, null, properties("OFFER_WALL_ADVERTIZER", "sponsorpay"), false).launchOfferWall();
		assertEquals(255, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		sponsorPay.destroy();
	}

	@Test
	public void chartboostShowsAndTheBackKeyClosesIt() {
		ChartboostGlu.init(env, "", "cb-secret");
		ChartboostGlu.show("menu");
		idle();
		// Nothing from that init and show reached Chartboost.
		assertEquals(List.of(), logs(Chartboost.TAG));

		ChartboostGlu.init(env, "cb-app", "cb-secret");
		ChartboostGlu.startSession();
		ChartboostGlu.sendEvent("level_up");
		ChartboostGlu.show("menu");
		idle();
		assertEquals(List.of("app cb-app", "session", "session", "event level_up", "show menu"), logs(Chartboost.TAG));
		assertEquals("menu", shownMessage(ShadowDialog.getLatestDialog()));

		// BACK down closes the ad, and the next key-up broadcast is reported handled exactly once.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(keyUpHandled(KeyEvent.KEYCODE_BACK));
		assertFalse(keyUpHandled(KeyEvent.KEYCODE_BACK));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(keyUpHandled(KeyEvent.KEYCODE_BACK)); // nothing shown: the game gets the key

		// After destroy, show adds no dialog, so only the earlier ad is counted.
		ChartboostGlu.destroy();
		ChartboostGlu.show("menu");
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void facebookShowsOnlyWhenThePersistedTimerAllows() {
		// Entries take the form placement;id and are joined by "~~". The timeout is 600 seconds
		// between interstitials.
		Properties p = properties("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "level_end;fb-1~~pause;fb-2",
				"AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", "600");
		FacebookAds fb = FacebookAds.create(env, new FacebookAds.Callbacks() {}, p, false);
		fb.show("level_end");
		idle();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertEquals("fb-1", shownMessage(ad));
		ad.dismiss();
		// Less than 600 s after fb-1, both the direct show and the broadcast are refused.
		fb.show("pause");
		FacebookAds.broadcastShow(activity, "level_end");
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		fb.destroy();
		// A new instance still refuses, so the time of the last interstitial outlives the
		// instance.
		fb = FacebookAds.create(env, new FacebookAds.Callbacks() {}, p, false);
		fb.show("pause");
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		fb.destroy();
	}

	@Test
	public void facebookPreloadsRefusesUnknownPlacementsAndRetriesAfterALoadError() {
		FacebookAds fb = FacebookAds.create(env, new FacebookAds.Callbacks() {}, properties(
				"AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "level_end;fb-1~~pause;fb-2",
				"AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", "0"), false);
		try {
			// "menu" has no mapping, so it is refused.
			fb.preload("menu");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// fb-2 gets no fill, so nothing is shown. The next show, after the clear, loads it again.
		AdInterstitial.NO_FILL.add("fb-2");
		fb.show("pause");
		idle();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		AdInterstitial.NO_FILL.clear();
		fb.show("pause");
		idle();
		assertEquals("fb-2", shownMessage(ShadowDialog.getLatestDialog()));
		fb.show("pause"); // still showing: ignored
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		fb.preload("level_end");
		idle();
		AdInterstitial.NO_FILL.add("fb-1"); // preloaded: shown without a new load
		fb.show("level_end");
		idle();
		assertEquals("fb-1", shownMessage(ShadowDialog.getLatestDialog()));
		fb.destroy();
	}

	@Test
	public void facebookPropertyErrorsFallBack() {
		SharedPreferences prefs = activity.getSharedPreferences("aads", Context.MODE_PRIVATE);
		// 19 minutes ago is within the 20-minute default, so the ad is refused. 21 minutes ago is
		// past it, so the second ad is shown.
		prefs.edit().putLong("FACEBOOK_LAST_INTERSTITIAL_TIMESTAMP", System.currentTimeMillis() - 19 * 60000).commit();
		Properties p = properties("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "level_end;fb-1",
				"AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", "ten");
		FacebookAds.create(env, new FacebookAds.Callbacks() {}, p, false).show("level_end");
		idle();
		assertEquals(0, ShadowDialog.getShownDialogs().size()); // the default timeout is 20 minutes
		prefs.edit().putLong("FACEBOOK_LAST_INTERSTITIAL_TIMESTAMP", System.currentTimeMillis() - 21 * 60000).commit();
		FacebookAds.create(env, new FacebookAds.Callbacks() {}, p, false).show("level_end");
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// Entries need ';' between placement and id, so "level_end=fb-1" maps nothing.
		p.setProperty("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", "level_end=fb-1");
		FacebookAds fb = FacebookAds.create(env, new FacebookAds.Callbacks() {}, p, false);
		try {
			fb.preload("level_end"); // the mapping was dropped
			fail();
		} catch (IllegalArgumentException expected) {
		}
		fb.destroy();
	}

	@Test
	public void anEmptyMappingIsAnEmptyMap() {
		// A blank or whitespace-only mapping gives an empty map, not an error.
		assertEquals(Map.of(), StringUtils.parseMap(""));
		assertEquals(Map.of(), StringUtils.parseMap("  "));
	}

	@Test
	public void playHavenShowsRewardsAndPurchasesAndRejectsAShowRightAfterADismissal() throws Exception {
		// Without a token and secret, init sends nothing to PlayHaven.
		PlayHavenGlu.init(env, playHavenCallbacks, null, null);
		assertEquals(List.of(), logs(PHConfig.TAG));

		// As a static listener PlayHavenGlu gets pause and resume. The final pause and resume log
		// "session end", "session start" and "open ph-token".
		UnityLauncherActivityHelper.addStaticListener(PlayHavenGlu.class.getName());
		PlayHavenGlu.init(env, playHavenCallbacks, "ph-token", "ph-secret");
		PHPurchase gems = new PHPurchase("");
		gems.product = "gems";
		gems.quantity = 2;
		PHPurchase custom = new PHPurchase("");
		custom.product = "glu://open-store";
		PHPublisherContentRequest.SERVED.put("menu", reward("coins", 5));
		PHPublisherContentRequest.SERVED.put("store", gems);
		PHPublisherContentRequest.SERVED.put("promo", custom);

		PlayHavenGlu.show("menu");
		idle();
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		// This show comes right after the dismissal and is rejected. Only the show 10 seconds
		// later is logged.
		PlayHavenGlu.show("store");
		idle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		PlayHavenGlu.show("store");
		idle();
		ShadowDialog.getLatestDialog().dismiss();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		PlayHavenGlu.show("promo");
		idle();
		assertEquals(List.of("reward coins 5", "purchase gems", "action glu://open-store"), received);

		// A buy logs both a resolution and an iap line marked vgp. A cancel for a product with no
		// pending purchase logs only an iap line, without vgp.
		PlayHavenGlu.reportResolution("gems", 2, "buy");
		PlayHavenGlu.reportResolution("gems", 1, "refund"); // invalid: ignored
		PlayHavenGlu.reportResolution("sword", 1, "cancel");
		controller.pause().resume();
		assertEquals(List.of("session start", "open ph-token", "show menu", "show store", "show promo",
				"resolution gems Buy", "iap gems 2 Buy vgp", "iap sword 1 Cancel", "session end", "session start",
				"open ph-token"), logs(PHConfig.TAG));
		UnityLauncherActivityHelper.removeListener(PlayHavenGlu.class.getName());
	}

	@Test
	public void aPendingPurchaseIsReportedAfterARestart() {
		PlayHavenGlu.init(env, playHavenCallbacks, "ph-token", "ph-secret");
		// what the previous run left when the game stopped before the purchase was resolved
		activity.getSharedPreferences("aads", Context.MODE_PRIVATE).edit().putString("phvgp_product", "gems")
				.putInt("phvgp_quantity", 3).commit();
		// The stored gems purchase, with quantity 3, is reported with vgp on the error. The buy
		// that follows is logged without vgp.
		PlayHavenGlu.reportResolution("gems", 3, "error");
		PlayHavenGlu.reportResolution("gems", 3, "buy");
		assertEquals(List.of("resolution gems Error", "iap gems 3 Error vgp", "iap gems 3 Buy"),
				logs(PHConfig.TAG).subList(2, 5));
	}

	/**
	 * Depth-first search of the view tree for any ProgressBar.
	 */
	private static boolean hasProgressBar(View v) {
		if (v instanceof ProgressBar) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasProgressBar(((ViewGroup) v).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void showSyncHoldsTheBackKeyBehindAProgressBarUntilTheContentIsDone() throws Exception {
		UnityLauncherActivityHelper.addStaticListener(PlayHavenGlu.class.getName());
		PlayHavenGlu.init(env, playHavenCallbacks, "ph-token", "ph-secret");
		PHPublisherContentRequest.SERVED.put("menu", "house ad");
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

		PlayHavenGlu.showSync("menu");
		// A second showSync while the first is running adds no dialog.
		PlayHavenGlu.showSync("menu"); // running: ignored
		idle();
		assertTrue(hasProgressBar(activity.getWindow().getDecorView()));
		// While the content shows, BACK key-up is consumed. After the dismissal it reaches the
		// game again.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertFalse(hasProgressBar(activity.getWindow().getDecorView()));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));

		PlayHavenGlu.showSync("nothing"); // no content: done at once
		idle();
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		UnityLauncherActivityHelper.removeListener(PlayHavenGlu.class.getName());
	}

	@Test
	public void tapjoyShowsTheOfferWallAndAPlacement() {
		TapjoyConnect.requestTapjoyConnect(activity, "tj-app", "tj-key");
		// The offer wall and a placement each open a dialog whose message is the shown name.
		TapjoyGlu.launch();
		idle();
		assertEquals("offers", shownMessage(ShadowDialog.getLatestDialog()));
		TapjoyGlu.show("store");
		idle();
		assertEquals("store", shownMessage(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void sponsorPayPaysTheDeltasAfterTheFirstAnswer() {
		List<Integer> points = new ArrayList<>();
		SponsorPay sp = SponsorPay.create(env, points::add, "sp-app", "user", "sp-token", "coins");
		try {
			// On this instance init is refused with IllegalStateException.
			sp.init();
			fail();
		} catch (IllegalStateException expected) {
		}
		sp.startSession();
		sp.reportActionCompletion("tutorial");
		// The direct call and the broadcast each start the wall for a result with request code
		// 255.
		sp.launchOfferWall();
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(SponsorPay.ACTION_LAUNCH_OFFER_WALL));
		assertEquals(255, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals(255, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		VirtualCurrencyConnector.LEDGER.put("t1", 50.0);
		// The first answer (t1 = 50) pays nothing. The second pays only the new entries: t2 + t3 =
		// 3 + 2 = 5.
		sp.queryRewards();
		idle();
		VirtualCurrencyConnector.LEDGER.put("t2", 3.0);
		VirtualCurrencyConnector.LEDGER.put("t3", 2.0);
		sp.queryRewards();
		// A query is still running, so this call adds nothing.
		sp.queryRewards(); // one runs: ignored
		idle();
		assertEquals(List.of(5), points);

		VirtualCurrencyConnector.LEDGER.clear(); // the server no longer knows t3: an error
		// With t3 missing, the answer is an error and nothing is paid. The next answer, with t3
		// and t4, pays only t4 = 7.
		sp.queryRewards();
		idle();
		VirtualCurrencyConnector.LEDGER.put("t3", 2.0);
		VirtualCurrencyConnector.LEDGER.put("t4", 7.0);
		sp.queryRewards();
		idle();
		assertEquals(List.of(5, 7), points);
		// Only the session start and the action completion are logged under the SponsorPay tag.
		assertEquals(List.of("start sp-app user", "action tutorial"), logs(com.sponsorpay.sdk.android.SponsorPay.TAG));

		sp.destroy();
		try {
			// After destroy, querying throws, and no further offer wall is started.
			sp.queryRewards();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
