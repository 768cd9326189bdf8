/*
 * Robolectric tests that drive the invite and video-ad plugins from test code, with a lambda
 * environment that hands out a freshly set-up launcher activity. Every video callback appends one
 * string to a shared list, so each test checks which callbacks fired and in what order with one
 * list comparison. The static collections of Invites, AdColony and FlurryAds are emptied before
 * each test, and VideoAds is destroyed after it, so no test sees another's state. Video-ad tests
 * start the ads screen through VideoAds.launch, build it from the intent the launcher recorded,
 * and tap its buttons, running the main looper after each step.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;
import com.medio.client.android.eventsdk.EventAPI;
import com.medio.client.android.eventsdk.invite.Invites;
import com.medio.services.spitback.model.backend.json.Invite;
import com.medio.services.spitback.model.console.json.Campaign;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.R;
import com.nordanix.plugins.aads.kinvite.InviteReward;
import com.nordanix.plugins.aads.kinvite.KInvite;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Invites and video ads as Unity calls them: the test hands in the platform environment and the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class InviteAndVideoAdsTest {
	private UnityLauncherActivity activity;
	private AAdsPlatformEnvironment env;
	/**
	 * Filled only by videoCallbacks, one entry per call, in call order.
	 */
	private final List<String> received = new ArrayList<>();

	private final VideoAds.Callbacks videoCallbacks = new VideoAds.Callbacks() {
		public void onAwardCurrency(String network, String currency, int amount) {
			received.add("award " + network + " " + currency + " " + amount);
		}

		public void onCloseVideoAds() {
			received.add("close");
		}

		public void onNoMoreVideoAds() {
			received.add("no more");
		}

		public void onVideoAdFailed(String network, String adSpace) {
			received.add("failed " + network + " " + adSpace);
		}

		public void onStartedWatchingVideo(String network, String adSpace) {
			received.add("watching " + network + " " + adSpace);
		}

		public void onLaunchingOfferWall() {
			received.add("offer wall");
		}

		public void onLaunchingInvite() {
			received.add("invite");
		}
	};

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so it can start other
		// activities and show dialogs.
		activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
		// The environment's one method returns the launcher activity; every plugin entry point in
		// these tests gets this same lambda.
		env = () -> activity;
		// These collections are static and the tests fill them, so they are emptied here;
		// otherwise accepted invites, zones or no-fill spaces from one test would show up in the
		// next.
		Invites.ACCEPTED.clear();
		AdColony.V4VC_ZONES.clear();
		FlurryAds.NO_FILL.clear();
	}

	@After
	public void tearDown() {
		// VideoAds is initialised through static calls, so it is destroyed after each test to let
		// the next one call init afresh.
		VideoAds.destroy();
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper; posted work stays pending in a
		// Robolectric test until this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a call on a thread of its own, as Unity does, while the main looper runs. */
	private static <T> T fromUnity(Callable<T> call) throws Exception {
		// The call runs on a new thread while this thread keeps running the main looper, so a call
		// that posts to the main thread and waits for that work can still finish.
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// Gives up idling after 1000 rounds of 10 ms, about ten seconds.
		for (int i = 0; i < 1000 && !task.isDone(); i++) {
			idle();
			Thread.sleep(10);
		}
		// Returns the call's result; an exception thrown by the call comes back wrapped in
		// ExecutionException.
		return task.get();
	}

	/**
	 * Collects only the message text of each log entry Robolectric captured under the tag, in
	 * logged order.
	 */
	private static List<String> logs(String tag) {
		List<String> ret = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			ret.add(item.msg);
		}
		return ret;
	}

	@Test
	public void kInviteReportsEachInviteOnceAndConfirmsItOnce() throws Exception {
		List<List<InviteReward>> rewards = new ArrayList<>();
		// An instance made with the constructor instead of through create refuses startSession
		// with IllegalStateException.
		try {
			new KInvite(env, rewards::add, "medio-key").startSession();
			fail();
		} catch (IllegalStateException expected) {
		}
		// create is called on a thread other than the main one.
		KInvite invite = fromUnity(() -> KInvite.create(env, rewards::add, "medio-key"));
		invite.stopSession();
		invite.startSession();
		invite.launch();
		idle();
		// After the looper runs, launch has shown an alert dialog whose message is "invite".
		assertEquals("invite", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// Each asserted amount is the invite's count times its campaign's value: i1 gives 2 × 10 =
		// 20 and i2 gives 1 × 3 = 3.
		Invites.ACCEPTED.add(new Invite("i1", "c1", 2));
		Invites.ACCEPTED.add(new Invite("i2", "c2", 1));
		Invites.CAMPAIGNS.put("c1", new Campaign(10));
		Invites.CAMPAIGNS.put("c2", new Campaign(3));
		invite.queryRewards();
		idle();
		// The second query still calls back, but with an empty list, so each invite is reported
		// only once.
		invite.queryRewards();
		idle();
		assertEquals(2, rewards.size());
		assertEquals(0, rewards.get(1).size());
		InviteReward first = rewards.get(0).get(0);
		assertEquals("i1 20", first.getId() + " " + first.getRewardAmount());
		assertEquals(3, rewards.get(0).get(1).getRewardAmount());
		first.confirm();
		try {
			first.confirm();
			fail();
		} catch (IllegalStateException expected) {
		}
		invite.destroy();
		// Two sessions are opened and closed (stopSession, then destroy), launch logs "invite",
		// and only the confirmed i1 is logged as accepted; the unconfirmed i2 is not.
		assertEquals(List.of("configure medio-key", "open session", "close session", "open session", "invite",
				"accept i1", "close session"), logs(EventAPI.TAG));
	}

	/**
	 * Robolectric records the intent instead of starting the screen, so it is built from the
	 * launcher's next started intent; idling after launch and again after setup runs work posted
	 * at each step.
	 */
	private ActivityController<VideoAdsActivity> launch() {
		VideoAds.launch();
		idle();
		ActivityController<VideoAdsActivity> screen = Robolectric.buildActivity(VideoAdsActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		idle();
		return screen;
	}

	/**
	 * Clicks the view with this id and runs whatever the click posted.
	 */
	private static void tap(ActivityController<VideoAdsActivity> screen, int id) {
		screen.get().findViewById(id).performClick();
		idle();
	}

	@Test
	public void videoAdsPlayAdColonyFirstThenFlurryThenOpenTheOfferWall() throws Exception {
		// Only zone-1 gets reward settings; its first value, 5, is the gem count the watch button
		// shows below.
		AdColony.V4VC_ZONES.put("zone-1", new int[] {5, 1});
		VideoAds.init(env, videoCallbacks);
		VideoAds.initAdColony("adcolony-app", "1.0", "player-1", new String[] {"zone-1", "zone-2"});
		VideoAds.initFlurry("flurry-space", 7);
		ActivityController<VideoAdsActivity> screen = launch();
		Button watch = screen.get().findViewById(R.id.video_ads_button_watch_video);
		assertEquals("WATCH A VIDEO FOR 5 GEMS", watch.getText().toString());

		// The first tap plays AdColony: the toast shows 5 gems and the button then offers Flurry's
		// 7.
		tap(screen, R.id.video_ads_button_watch_video);
		assertEquals("You received 5 gems", ShadowToast.getTextOfLatestToast());
		assertEquals("WATCH A VIDEO FOR 7 GEMS", watch.getText().toString());
		tap(screen, R.id.video_ads_button_watch_video); // within the button timeout: ignored
		assertEquals(List.of("award adcolony gems 5"), received);

		screen.pause().resume(); // back from the video
		FlurryAds.NO_FILL.add("flurry-space"); // the next fetch fails
		// This tap plays Flurry and awards 7; the next Flurry fetch then fails, leaving no videos,
		// so the button hides, the offer wall opens and the screen finishes.
		tap(screen, R.id.video_ads_button_watch_video);
		assertEquals("You received 7 gems", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, watch.getVisibility());
		assertTrue(screen.get().isFinishing());
		screen.destroy();
		assertEquals(List.of("award adcolony gems 5", "watching flurry flurry-space", "award flurry gems 7",
				"failed flurry flurry-space", "no more", "offer wall", "close"), received);
		// AdColony played zone-1, the only zone with reward settings.
		assertTrue(logs(AdColony.TAG).contains("play zone-1"));
	}

	@Test
	public void videoAdsWithoutVideosOfferTheInviteAndTheOfferWall() throws Exception {
		// No video network is initialised here, so the screen reports "no more" at once and hides
		// the watch button.
		VideoAds.init(env, videoCallbacks);
		VideoAds.initInvite();
		ActivityController<VideoAdsActivity> screen = launch();
		assertEquals(View.GONE, screen.get().findViewById(R.id.video_ads_button_watch_video).getVisibility());
		assertEquals("INVITE FRIENDS, EARN GEMS",
				((Button) screen.get().findViewById(R.id.video_ads_button_invite_and_earn)).getText().toString());
		tap(screen, R.id.video_ads_button_invite_and_earn);
		tap(screen, R.id.video_ads_button_tapjoy_offerwall); // within the button timeout: ignored
		assertTrue(screen.get().isFinishing());
		screen.destroy();

		screen = launch();
		tap(screen, R.id.video_ads_button_tapjoy_offerwall);
		screen.destroy();
		// Each screen reports "no more" on start and "close" on destroy; the first screen's
		// offer-wall tap came too soon after the invite tap and added nothing.
		assertEquals(List.of("no more", "invite", "close", "no more", "offer wall", "close"), received);
	}

	@Test
	public void adColonyWithoutZonesHasNoVideos() {
		VideoAds.init(env, videoCallbacks);
		// AdColony is enabled, but no zone was ever set up, so the screen has no video and moves
		// on to the offer wall.
		Intent i = new Intent(activity, VideoAdsActivity.class).putExtra(VideoAdsActivity.ARGUMENT_ADCOLONY_ENABLED, true);
		Robolectric.buildActivity(VideoAdsActivity.class, i).setup().destroy();
		assertEquals(List.of("no more", "offer wall", "close"), received);
	}

	@Test
	public void flurryWithoutAnAdSpaceClosesTheScreen() {
		VideoAds.init(env, videoCallbacks);
		// Flurry is enabled, but initFlurry was never called, so the screen finishes at once and
		// reports only "close", not "no more".
		Intent i = new Intent(activity, VideoAdsActivity.class).putExtra(VideoAdsActivity.ARGUMENT_FLURRY_ENABLED, true);
		ActivityController<VideoAdsActivity> screen = Robolectric.buildActivity(VideoAdsActivity.class, i).setup();
		assertTrue(screen.get().isFinishing());
		screen.destroy();
		assertEquals(List.of("close"), received);
	}
}
