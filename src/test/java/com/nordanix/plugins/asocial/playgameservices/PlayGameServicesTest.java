package com.nordanix.plugins.asocial.playgameservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.plus.model.people.Person;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.asocial.ASocial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesTest {
	/**
	 * Passed to Init where every client is needed: after Init with this value the first test finds
	 * the games, app-state and Google+ clients all connected, and the cloud tests depend on that.
	 */
	static final int ALL_CLIENTS = 7;
	final Player me = new Player("me", "Me");
	final Player ann = new Player("ann", "Ann");
	/**
	 * Each entry is a callback method name followed by its arguments as Arrays.deepToString prints
	 * them, for example "onPeersConnected[[p_ann]]"; a call with no arguments records the bare
	 * name.
	 */
	final List<String> calls = new ArrayList<String>();
	ActivityController<UnityLauncherActivity> controller;
	UnityLauncherActivity activity;

	@Before
	public void setUp() throws Exception {
		PlayServicesStandIn.reset();
		forgetInstance();
		// setup() runs the activity through create, start and resume, so the lifecycle tests later
		// begin from a resumed activity.
		controller = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		activity = controller.get();
		// Registers ASocial with the launcher helper, so the launcher activity's results and
		// lifecycle calls can reach the plugin.
		UnityLauncherActivityHelper.addStaticListener(ASocial.class.getName());
		// the host's environment and callbacks, as Unity hands them in (its proxies record each call)
		PlayGameServicesCallbacks callbacks = (PlayGameServicesCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PlayGameServicesCallbacks.class }, (proxy, method, args) -> {
					// A null args array means a method with no parameters, and it is recorded
					// without brackets.
					calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
					// Every proxied call returns null, so recording into calls is its only effect.
					return null;
				});
		// The test keeps no reference to the glue it builds; the static calls below reach it, and
		// the supplier hands the activity to the glue on each use.
		new PlayGameServicesGlu(() -> activity, callbacks);
	}

	void idle() {
		// Posted callbacks and sign-in steps sit on the main looper's queue until this runs them,
		// so assertions about calls come after it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void signedIn(int clients) {
		PlayServicesStandIn.player = me;
		PlayGameServicesGlu.Init(clients);
		PlayGameServicesGlu.SignIn();
		idle();
		assertTrue(PlayGameServicesGlu.SignedIn());
		// Clearing here leaves only the callbacks caused by the test's own calls in the list.
		calls.clear();
	}

	Intent started(String action, int requestCode) {
		// If nothing was started for a result, the null record makes the next line throw, failing
		// the test.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	boolean autoLogin() {
		// Reads the auto-login flag the plugin writes, defaulting to false when it has never been
		// written.
		return activity.getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("GGS_AutoLogin", false);
	}

	@Test
	public void signInThroughTheSignInScreenAndSignOut() {
		PlayGameServicesGlu.Init(ALL_CLIENTS);
		// Init alone, with no auto-login flag stored, does not sign in.
		idle();
		assertFalse(PlayGameServicesGlu.SignedIn());
		assertEquals(ConnectionResult.SUCCESS, PlayGameServicesGlu.IsPlayGameServicesAvailable());

		PlayGameServicesGlu.SignIn();
		idle();
		// The flag is set as soon as SignIn starts, before the sign-in screen returns.
		assertTrue(autoLogin());
		Intent screen = started("com.google.android.gms.SIGN_IN", 9001);
		PlayServicesStandIn.player = me; // the user signs in on the screen
		// Delivering RESULT_OK through the launcher activity resumes the connection; the player
		// was set just before, so the retry succeeds.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
		idle();
		assertTrue(PlayGameServicesGlu.SignedIn());
		assertTrue(PlayGameServicesGlu.IsGamesClientConnected() && PlayGameServicesGlu.IsAppStateClientConnected()
				&& PlayGameServicesGlu.IsGooglePlusClientConnected());
		// Once connected, the achievements are loaded, so the connect callback is always followed
		// by their retrieval callback.
		assertEquals(Arrays.asList("onConnectedToPGS", "onAchievementsRetrievalComplete"), calls);
		assertEquals("Me", PlayGameServicesGlu.GetDisplayName());

		// SignOut takes effect at once, without idling, and clears the auto-login flag.
		PlayGameServicesGlu.SignOut();
		assertFalse(PlayGameServicesGlu.SignedIn());
		assertFalse(PlayGameServicesGlu.IsGamesClientConnected());
		assertFalse(autoLogin());
	}

	@Test
	public void signInFailsWhenTheUserCancelsOrServicesAreMissing() {
		PlayGameServicesGlu.Init(1);
		PlayGameServicesGlu.SignIn();
		idle();
		// A cancelled sign-in screen ends the attempt with a single failure callback.
		shadowOf(activity).receiveResult(started("com.google.android.gms.SIGN_IN", 9001), Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(PlayGameServicesGlu.SignedIn());
		assertEquals(Arrays.asList("onConnectionFailedToPGS"), calls);

		// without Play services there is nothing to resolve: it fails at once
		PlayServicesStandIn.installed = false;
		assertEquals(ConnectionResult.SERVICE_MISSING, PlayGameServicesGlu.IsPlayGameServicesAvailable());
		PlayGameServicesGlu.SignIn();
		idle();
		// No screen is started for a result when the services are missing, yet the host still
		// hears of the failure.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList("onConnectionFailedToPGS", "onConnectionFailedToPGS"), calls);
	}

	@Test
	public void autoLoginSignsInQuietlyAndTheLifecycleReconnects() throws Exception {
		// The first sign-in stores the auto-login flag in the shared preferences, which setUpAgain
		// leaves in place.
		signedIn(1);
		// the next start: the flag signs in without the user, and without a screen when it fails
		setUpAgain();
		PlayGameServicesGlu.Init(1);
		idle();
		assertTrue(PlayGameServicesGlu.SignedIn());
		assertTrue(calls.contains("onConnectedToPGS"));

		// Stopping the activity disconnects, and the connected state drops before any idle.
		controller.pause().stop();
		assertFalse(PlayGameServicesGlu.SignedIn());
		// Starting the activity again reconnects without a new SignIn call.
		controller.restart().start().resume();
		idle();
		assertTrue(PlayGameServicesGlu.SignedIn());
		// stopped again while it connects: the next start still connects
		controller.pause().stop();
		controller.restart().start().resume();
		controller.pause().stop();
		controller.restart().start().resume();
		idle();
		assertTrue(PlayGameServicesGlu.SignedIn());

		PlayServicesStandIn.player = null; // signed out elsewhere
		// The auto-login flag is still stored, so the next Init tries to sign in quietly.
		setUpAgain();
		PlayGameServicesGlu.Init(1);
		idle();
		assertEquals(Arrays.asList("onConnectionFailedToPGS"), calls);
		// A quiet sign-in that fails reports the failure but shows no sign-in screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// a failed sign-in is not tried again on each resume
		controller.pause().resume();
		idle();
		assertEquals(Arrays.asList("onConnectionFailedToPGS"), calls);
	}

	// the plugin's instance and the services' state are static and live as long as the game: a new start forgets them
	static void forgetInstance() throws Exception {
		// Clears the static singleton through reflection; the next Init must then build fresh
		// state.
		Field instance = PlayGameServicesImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The glue keeps a static handle of its own, which must be cleared with the singleton.
		Field handle = PlayGameServicesGlu.class.getDeclaredField("pgsHandle");
		handle.setAccessible(true);
		handle.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		// The same reset as in setUp, so no static state leaks into the next test in this JVM.
		PlayServicesStandIn.reset();
		forgetInstance();
	}

	void setUpAgain() throws Exception {
		forgetInstance();
		calls.clear();
	}

	@Test
	public void overlaysRequestedBeforeInitShowNothing() {
		// Without Init there is no client, so both requests are dropped without a dialog or a
		// screen.
		PlayGameServicesGlu.onShowAchievementsRequested();
		PlayGameServicesGlu.onShowLeaderboardsRequested();
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void signInPromptShownOnceWhenACallNeedsSignIn() {
		PlayGameServicesGlu.Init(1);
		// A true last argument skips the prompt, as the null dialog below shows.
		PlayGameServicesGlu.UnlockAchievement("achievement_first_win", true);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With false, a call that needs sign-in while signed out shows the prompt.
		PlayGameServicesGlu.UnlockAchievement("achievement_first_win", false);
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Achievements not available", shadowOf(prompt).getTitle().toString());
		PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 5, false);
		idle();
		// A second call that needs sign-in reuses the open prompt rather than showing a new one.
		assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());

		// its button signs in
		PlayServicesStandIn.player = me;
		// The positive button runs SignIn; with the player set, the connection succeeds after
		// idling.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(PlayGameServicesGlu.SignedIn());
	}

	@Test
	public void achievements() {
		// The glue resolves the names the game passes to these IDs, "achievement_first_win" to
		// CgkAch1 and "achievement_collector" to CgkAch2.
		PlayServicesStandIn.achievements.put("CgkAch1", new Achievement("CgkAch1", Achievement.TYPE_STANDARD, 0));
		Achievement collector = new Achievement("CgkAch2", Achievement.TYPE_INCREMENTAL, 10);
		PlayServicesStandIn.achievements.put("CgkAch2", collector);
		signedIn(1);

		PlayGameServicesGlu.UnlockAchievement("achievement_first_win", false);
		assertEquals(Achievement.STATE_UNLOCKED, PlayServicesStandIn.achievements.get("CgkAch1").getState());
		PlayGameServicesGlu.UpdateAchievement("achievement_collector", 35f, false);
		idle();
		// 35 percent of 10 steps is 3.5, and the steps set are 3.
		assertEquals(3, collector.getCurrentSteps());
		PlayGameServicesGlu.LoadAchievements(false);
		idle();
		assertEquals(Arrays.asList("onAchievementsRetrievalComplete"), calls);
		// Progress is read back from the steps as 3 of 10, giving 30 percent rather than the 35
		// asked.
		assertEquals(30f, PlayGameServicesGlu.GetAchievementProgress("achievement_collector"), 0.01f);

		PlayGameServicesGlu.onShowAchievementsRequested();
		// When signed in, the request opens the achievements screen for a result.
		started("com.google.android.gms.games.VIEW_ACHIEVEMENTS", 9002);
	}

	@Test
	public void achievementStepsFollowThePercentNeverPastTheTotal() {
		Achievement collector = new Achievement("CgkAch2", Achievement.TYPE_INCREMENTAL, 10);
		PlayServicesStandIn.achievements.put("CgkAch2", collector);
		signedIn(1);
		for (float percent : new float[] { 50f, 20f, 0f }) { // a lower percent and zero add nothing
			PlayGameServicesGlu.UpdateAchievement("achievement_collector", percent, false);
			idle();
			// Each update only moves the steps up to the percent's target: 50 percent sets 5, and
			// the lower targets of 2 and 0 steps leave 5.
			assertEquals(5, collector.getCurrentSteps());
		}
		PlayGameServicesGlu.UpdateAchievement("no_such_achievement", 100f, false); // refused: no such resource
		idle();
		assertEquals(5, collector.getCurrentSteps());
		// An unknown name reads as zero progress.
		assertEquals(0f, PlayGameServicesGlu.GetAchievementProgress("no_such_achievement"), 0f);
		PlayGameServicesGlu.UpdateAchievement("achievement_collector", 250f, false);
		idle();
		// 250 percent targets 25 steps, but the steps stop at the total of 10, which unlocks the
		// achievement.
		assertEquals(10, collector.getCurrentSteps());
		assertEquals(Achievement.STATE_UNLOCKED, collector.getState());
	}

	@Test
	public void leaderboards() {
		Leaderboard board = new Leaderboard("CgkLb1", "High scores", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
		board.submit(ann, 500);
		board.submit(new Player("bob", "Bob"), 300);
		PlayServicesStandIn.leaderboards.put("CgkLb1", board);
		signedIn(1);

		// 400 falls between Ann's 500 and Bob's 300 on a larger-is-better board, so the player
		// ranks second.
		PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 400, false);
		PlayGameServicesGlu.LoadTopScores("leaderboard_high_scores", 2, 0, 10);
		idle();
		// One callback per load, carrying the leaderboard name and the second LoadTopScores
		// argument.
		assertEquals(Arrays.asList("onLeaderboardScoresRetrievalComplete[leaderboard_high_scores, 2]"), calls);
		// The count covers all three entries: Ann, the player and Bob.
		assertEquals(3, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_high_scores"));
		// Each entry is a pipe-joined row: leaderboard name, board title, a field that stays 1 in
		// every row here, score, rank, display name and player ID.
		assertEquals("leaderboard_high_scores|High scores|1|500|1|Ann|ann",
				PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 0));
		assertEquals("leaderboard_high_scores|High scores|1|400|2|Me|me",
				PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 1));

		// the player's own neighbourhood replaces the last load of that leaderboard
		PlayGameServicesGlu.PlayerCenteredScores("leaderboard_high_scores", 0, 1, 1);
		idle();
		// The centred load holds only the player's own row, ranked second, and the previous three
		// rows are gone.
		assertEquals(1, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_high_scores"));
		assertEquals("leaderboard_high_scores|High scores|1|400|2|Me|me",
				PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 0));

		PlayServicesStandIn.online = false;
		PlayGameServicesGlu.LoadTopScores("leaderboard_high_scores", 2, 0, 10);
		idle();
		// Offline, the failure callback carries a status code and nothing else.
		assertEquals("onLeaderboardScoresRetrievalFailed[4]", calls.get(calls.size() - 1));
		// A failed load leaves the last good result in place.
		assertEquals(1, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("leaderboard_high_scores"));

		PlayGameServicesGlu.onShowLeaderboardsRequested();
		started("com.google.android.gms.games.VIEW_LEADERBOARDS", 9002);

		// the services give no holder for a score of a player this one may not see
		Leaderboard hidden = new Leaderboard("CgkLb1", "High scores", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
		// A null holder stands for a score whose player is hidden.
		hidden.submit(null, 900);
		PlayServicesStandIn.leaderboards.put("CgkLb1", hidden);
		PlayServicesStandIn.online = true;
		PlayGameServicesGlu.LoadTopScores("leaderboard_high_scores", 2, 0, 10);
		idle();
		// With no holder, the name and ID fields are empty, which leaves two trailing separators.
		assertEquals("leaderboard_high_scores|High scores|1|900|1||",
				PlayGameServicesGlu.GetLeaderboardInfoForIndex("leaderboard_high_scores", 0));
	}

	@Test
	public void realTimeMultiplayer() throws Exception {
		// Ann waits to be matched, so AutoMatch below connects with her at once.
		PlayServicesStandIn.waiting.add(ann);
		PlayServicesStandIn.players.put("bob", new Player("bob", "Bob"));
		signedIn(1);
		File dir = Files.createTempDirectory("mp").toFile();
		// Received messages are written to files named from this path.
		PlayGameServicesGlu.SetMPMessageDataPath(dir + "/msg");

		PlayGameServicesGlu.SetRoomVariant(3);
		PlayGameServicesGlu.AutoMatch(1, 1);
		idle();
		// Participant IDs are "p_" followed by the player ID, and the room is created with the
		// player's own participant.
		assertEquals(Arrays.asList("onRoomCreated[p_me]", "onConnectedToRoom", "onPeersConnected[[p_ann]]", "onRoomConnected"), calls);
		assertEquals(3, PlayGameServicesGlu.GetRoomVariant());
		assertEquals(3, PlayServicesStandIn.room.getVariant());
		// The player is at index 0 as the room's creator, and Ann is at index 1.
		assertEquals(2, PlayGameServicesGlu.GetParticipantsCount());
		assertEquals("p_me", PlayGameServicesGlu.GetParticipantID());
		assertEquals("Ann", PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex(1));
		assertEquals("p_ann", PlayGameServicesGlu.GetParticipantsIdFromPlayerId("ann"));
		assertTrue(PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator(0));
		assertEquals("p_me", PlayGameServicesGlu.GetRoomCreatorID());

		PlayGameServicesGlu.SendMessage("to ann".getBytes(), "p_ann", true);
		// A message addressed to the player's own participant is dropped.
		PlayGameServicesGlu.SendMessage("to me".getBytes(), "p_me", true); // never sent to oneself
		PlayGameServicesGlu.SendMessage("to all".getBytes(), false);
		assertEquals(2, PlayServicesStandIn.sent.size());
		assertSent(0, "p_ann", true, "to ann");
		// The broadcast was sent with false, so it goes out unreliable.
		assertSent(1, "p_ann", false, "to all");

		// Incoming data must be compressed the way the plugin sends it, since the plugin
		// decompresses what it receives.
		PlayServicesStandIn.receive(new RealTimeMessage("p_ann", PlayGameServicesImpl.compress("hello".getBytes()), true));
		idle();
		// The message is saved to the given path with the index 0 and ".txt" appended, and that
		// file path is passed to the host.
		assertEquals("onReceivedMessage[" + dir + "/msg0.txt]", calls.get(calls.size() - 1));
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "msg0.txt").toPath())));
		assertEquals("hello", new String(PlayGameServicesGlu.GetReceivedMessage()));
		// A received message is handed out once; the next read returns null.
		assertNull(PlayGameServicesGlu.GetReceivedMessage());

		// A participant leaving produces both a left and a disconnected callback.
		PlayServicesStandIn.leave("p_ann");
		idle();
		assertTrue(calls.containsAll(Arrays.asList("onPeerLeft[[p_ann]]", "onPeersDisconnected[[p_ann]]")));
		PlayGameServicesGlu.LeaveMatch();
		idle();
		assertEquals("onLeftRoom", calls.get(calls.size() - 1));
		// After LeaveMatch, sending does nothing.
		PlayGameServicesGlu.SendMessage("late".getBytes(), false); // not playing: nothing is sent
		assertEquals(2, PlayServicesStandIn.sent.size());
	}

	void assertSent(int i, String to, boolean reliable, String text) {
		RealTimeMessage message = PlayServicesStandIn.sent.get(i);
		assertEquals(to, message.participantId);
		assertEquals(reliable, message.reliable);
		// Sent data is compressed, so it is decompressed before comparing the text.
		assertEquals(text, new String(PlayGameServicesImpl.decompress(message.data)));
	}

	@Test
	public void invitationsAndThePlayerPickers() {
		PlayServicesStandIn.players.put("bob", new Player("bob", "Bob"));
		signedIn(1);
		PlayGameServicesGlu.MPInviteStart(1, 3);
		// The player picker is started with the minimum and maximum that MPInviteStart was given.
		Intent picker = started("com.google.android.gms.games.SELECT_PLAYERS", 10000);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// Cancelling the picker reports with argument 0 and creates no room.
		assertEquals(Arrays.asList("onUserCancelledInvitingFriends[0]"), calls);
		PlayGameServicesGlu.MPInviteStart(1, 3);
		picker = started("com.google.android.gms.games.SELECT_PLAYERS", 10000);
		// The picker's result lists the chosen player IDs under "players"; Bob is the only one
		// here.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("bob"))));
		idle();
		assertEquals("onRoomConnected", calls.get(calls.size() - 1));
		assertEquals("Bob", PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex(1));
		PlayGameServicesGlu.LeaveMatch();
		idle();

		calls.clear();
		Invitation invitation = new Invitation("inv1", ann);
		PlayServicesStandIn.invite(invitation);
		idle();
		// An incoming invitation is passed to the host right away.
		assertEquals(Arrays.asList("onInvitationReceived[Invitation(inv1)]"), calls);
		PlayGameServicesGlu.ViewMPInvites();
		Intent inbox = started("com.google.android.gms.games.SHOW_INVITATIONS", 10001);
		shadowOf(activity).receiveResult(inbox, Activity.RESULT_CANCELED, null);
		// Cancelling the inbox reports with argument 0.
		assertEquals("onUserCancelledAcceptingInvites[0]", calls.get(calls.size() - 1));
		PlayGameServicesGlu.ViewMPInvites();
		inbox = started("com.google.android.gms.games.SHOW_INVITATIONS", 10001);
		shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra("invitation", invitation));
		idle();
		// The two earlier callbacks, received and cancelled, take indexes 0 and 1, so the join
		// sequence starts at index 2.
		assertEquals(Arrays.asList("onJoinedRoom", "onConnectedToRoom", "onPeersConnected[[p_ann]]", "onRoomConnected"),
				calls.subList(2, calls.size()));
		// Joining Ann's invitation makes her the creator of the room.
		assertEquals("p_ann", PlayGameServicesGlu.GetRoomCreatorID());
	}

	@Test
	public void startedFromAnInvitationJoinsItsRoomAndAutoMatchWaitsForPlayers() {
		PlayServicesStandIn.startInvitation = new Invitation("inv2", ann);
		PlayServicesStandIn.player = me;
		PlayGameServicesGlu.Init(1);
		PlayGameServicesGlu.SignIn();
		idle();
		// After the connection and achievement callbacks, the plugin joins the invitation's room
		// without any further call.
		assertEquals(Arrays.asList("onConnectedToPGS", "onAchievementsRetrievalComplete", "onJoinedRoom", "onConnectedToRoom",
				"onPeersConnected[[p_ann]]", "onRoomConnected"), calls);
		PlayGameServicesGlu.LeaveMatch();
		idle();
		calls.clear();
		// With two opponents wanted and nobody waiting, the room is only created and left
		// auto-matching.
		PlayGameServicesGlu.AutoMatch(1, 2); // nobody waits
		idle();
		assertEquals("onRoomCreated[p_me]", calls.get(0));
		assertTrue(calls.get(1).startsWith("onRoomAutoMatching[Room("));
		// No peers connect, so the room never reaches the connected callback.
		assertEquals(2, calls.size());
	}

	static byte[] saved(String descriptor, String data) throws Exception {
		// Builds a state in the layout the plugin writes: an int, then the descriptor as writeUTF
		// stores it, with its two-byte length, then the raw data bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		dataOut.writeInt(1);
		dataOut.writeUTF(descriptor);
		dataOut.write(data.getBytes());
		return out.toByteArray();
	}

	@Test
	public void cloudSave() {
		// Cloud saves need every client, so the test signs in with all of them.
		signedIn(ALL_CLIENTS);
		PlayGameServicesGlu.loadFromCloud();
		idle();
		assertEquals(Arrays.asList("onCloudLoadSuccess[2002, 0, null]"), calls);
		// With nothing loaded, the descriptor is empty.
		assertEquals("", PlayGameServicesGlu.GetDescriptor());

		PlayGameServicesGlu.saveToCloud("level 3", "gold".getBytes());
		idle();
		PlayGameServicesGlu.loadFromCloud();
		idle();
		// The push callback and the next load both carry the same bytes that were saved.
		assertEquals(Arrays.asList("onCloudPushSuccess[0, 0, [103, 111, 108, 100]]", "onCloudLoadSuccess[0, 0, [103, 111, 108, 100]]"),
				calls.subList(1, 3));
		assertEquals("gold", new String(PlayGameServicesGlu.GetcloudSave()));
		// The descriptor comes back from the loaded state, not from a local copy.
		assertEquals("level 3", PlayGameServicesGlu.GetDescriptor());
	}

	@Test
	public void cloudConflictsResolvedWithEachSide() throws Exception {
		signedIn(ALL_CLIENTS);
		// Puts a different state in slot 0, as another device would, so the next save conflicts.
		PlayServicesStandIn.save(0, saved("tablet", "silver"));
		PlayGameServicesGlu.saveToCloud("phone", "gold".getBytes());
		idle();
		// The conflict names the slot, a second number, the local descriptor, then the descriptor
		// from the services.
		assertEquals(Arrays.asList("onCloudConflict[0, 1, phone, tablet]"), calls);
		// true takes the side from the services: its data is loaded and its descriptor becomes
		// current.
		PlayGameServicesGlu.ResolveConflict(true);
		idle();
		assertEquals("onCloudLoadSuccessPostConflictResolution[0, 0, [115, 105, 108, 118, 101, 114]]", calls.get(1));
		assertEquals("tablet", PlayGameServicesGlu.GetDescriptor());

		PlayServicesStandIn.save(0, saved("tablet", "bronze"));
		PlayGameServicesGlu.saveToCloud("phone", "gold".getBytes());
		idle();
		assertEquals("onCloudConflict[0, 3, phone, tablet]", calls.get(2));
		PlayGameServicesGlu.ResolveConflict(false);
		idle();
		assertEquals(3, calls.size());
		assertArrayEquals(saved("phone", "gold"), PlayServicesStandIn.states.get(0));
	}

	@Test
	public void cloudReconnectAndNetworkErrors() throws Exception {
		signedIn(ALL_CLIENTS);
		// Offline, with nothing loaded so far, the load reports no data.
		PlayServicesStandIn.online = false;
		PlayGameServicesGlu.loadFromCloud();
		idle();
		assertEquals(Arrays.asList("onCloudLoadNoData[4, 0, null]"), calls);

		PlayServicesStandIn.online = true;
		PlayServicesStandIn.save(0, saved("tablet", "a"));
		PlayGameServicesGlu.loadFromCloud();
		idle();
		PlayServicesStandIn.online = false;
		PlayGameServicesGlu.loadFromCloud();
		idle();
		// When a state was loaded earlier, an offline load reports a network error that still
		// carries the earlier bytes.
		assertEquals("onCloudLoadNetworkError[3, 0, " + Arrays.toString(saved("tablet", "a")) + "]", calls.get(2));

		PlayServicesStandIn.online = true;
		// A new session number invalidates the connection the plugin holds.
		PlayServicesStandIn.session++; // the services drop the session
		PlayGameServicesGlu.loadFromCloud();
		idle();
		// After the reconnect-required callback, the plugin connects again by itself.
		assertEquals(Arrays.asList("onCloudReconnectRequired[2, 0, null]", "onConnectedToPGS", "onAchievementsRetrievalComplete"),
				calls.subList(3, 6));
		PlayGameServicesGlu.loadFromCloud();
		idle();
		// Once reconnected, the load succeeds with the state saved earlier.
		assertEquals("onCloudLoadSuccess[0, 0, [97]]", calls.get(6));
	}

	@Test
	public void plusPeopleAndSharing() {
		PlayServicesStandIn.people.add(new Person("g1", "Ann", "Ann Smith", true));
		PlayServicesStandIn.people.add(new Person("g2", "Bob", null, false));
		signedIn(ALL_CLIENTS);
		// The first load fails offline; the second one, made online, still goes ahead.
		PlayServicesStandIn.online = false; // a failed load does not stop the next one
		PlayGameServicesGlu.GetPeoplePlayingApp();
		idle();
		PlayServicesStandIn.online = true;
		PlayGameServicesGlu.GetPeoplePlayingApp();
		idle();
		assertEquals(Arrays.asList("onPeopleLoaded[failed]", "onPeopleLoaded[success]"), calls);
		assertEquals(2, PlayGameServicesGlu.GetFriendsCount());
		assertEquals("g1", PlayGameServicesGlu.GetFriendsIDAtIndex(0));
		assertEquals("Bob", PlayGameServicesGlu.GetFriendsDisplayNameAtIndex(1));
		assertEquals("Ann Smith", PlayGameServicesGlu.GetFriendsNameAtIndex(0));
		// A person with no name reads back as an empty string.
		assertEquals("", PlayGameServicesGlu.GetFriendsNameAtIndex(1));
		assertTrue(PlayGameServicesGlu.GetFriendsisHasAppAtIndex(0));
		assertFalse(PlayGameServicesGlu.GetFriendsisHasAppAtIndex(1));
		// Releases the people buffer once the reads are finished.
		PlayGameServicesGlu.ClosePersonBuffer();

		PlayGameServicesGlu.ShareAPost("Level 3 done", "https://game.example/level/3");
		// Shares go out as ACTION_SEND with request code 0.
		Intent share = started(Intent.ACTION_SEND, 0);
		assertEquals("Level 3 done", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("https://game.example/level/3", share.getStringExtra("com.google.android.apps.plus.CONTENT_URL"));
		PlayGameServicesGlu.InviteToInstallApp("Play with me", "https://game.example/install", "https://game.example/invite");
		share = started(Intent.ACTION_SEND, 0);
		assertEquals("Play with me", share.getStringExtra(Intent.EXTRA_TEXT));
		// The call to action holds "INSTALL_APP" followed by the second argument twice, and the
		// third argument becomes the content URL.
		assertEquals("INSTALL_APP https://game.example/install https://game.example/install",
				share.getStringExtra("com.google.android.apps.plus.CALL_TO_ACTION"));
		assertEquals("https://game.example/invite", share.getStringExtra("com.google.android.apps.plus.CONTENT_URL"));
	}
}
