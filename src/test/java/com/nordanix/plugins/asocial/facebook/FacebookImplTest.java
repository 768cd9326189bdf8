/*
 * Exercises FacebookImpl from a separate thread, as the Unity game calls it, while the test plays
 * Facebook's login screen, web dialogs and Graph answers. setUp() registers ASocial as a static
 * listener of the launcher activity, so activity results and lifecycle calls reach the plugin. It
 * also clears the active Session, the ASocial bundle and the queued story, and stocks
 * Request.GRAPH with a user and a friend list. Answers arrive as UnitySendMessage log lines to the
 * Social object; tests wait on them with a waitFor that polls while running the main looper.
 */
package com.nordanix.plugins.asocial.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookImplTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<UnityLauncherActivity> controller;
	private UnityLauncherActivity activity;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		activity = controller.get();
		UnityLauncherActivityHelper.addStaticListener(ASocial.class.getName());
		Session.setActiveSession(null);
		ASocial.SetBundleInstance(null);
		// the story waiting for its post is static and lives as long as the game: a new start forgets it
		Field story = FacebookImpl.class.getDeclaredField("mPostFeedBundle");
		story.setAccessible(true);
		story.set(null, null);
		Bundle metaData = new Bundle();
		metaData.putString("com.facebook.sdk.ApplicationId", "4711");
		// The plugin reads this application id from the manifest meta-data, and GetAppID later
		// returns it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		// Request.GRAPH maps a Graph path to the answer the request gets, either a JSON object or
		// a FacebookRequestError; tests replace entries to make calls fail.
		Request.GRAPH.clear();
		Request.GRAPH.put("me", new JSONObject("{\"id\":\"7\",\"name\":\"Ann Lee\",\"username\":\"ann\"}"));
		Request.GRAPH.put("/fql", new JSONObject("{\"data\":[{\"name\":\"Bo\",\"uid\":8}]}"));
	}

	/** Unity calls the plugin from its own thread. */
	private static <T> T unity(Callable<T> call) throws Exception {
		// Blocks until the call ends and returns its value, or throws its exception wrapped in an
		// ExecutionException; the main looper is not idled meanwhile.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task.get();
	}

	private static void unity(Runnable call) throws Exception {
		unity(() -> {
			call.run();
			return null;
		});
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits about ten seconds at most: up to 1000 rounds, each running queued main looper work
		// and then sleeping 10 ms.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			// Each line is taken to begin with the object name Social given to Init, and that
			// prefix is cut off.
			messages.add(item.msg.substring("Social.".length()));
		}
		return messages;
	}

	private static void waitFor(String message) throws InterruptedException {
		// Needs an exact match, arguments included.
		waitFor(() -> messages().contains(message));
	}

	private FacebookImpl init() throws Exception {
		FacebookImpl fb = new FacebookImpl();
		unity(() -> fb.Init("Social"));
		return fb;
	}

	/** Facebook's login screen answers the way the test says; its result reaches the session through ASocial. */
	private Intent answerLogin(int resultCode, Intent result) throws InterruptedException {
		// Login, a permission request or a quiet post each start LoginActivity for a result, and
		// receiveResult hands the answer back to the activity.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		shadowOf(activity).receiveResult(login, resultCode, result);
		return login;
	}

	/**
	 * These are the extras of a successful login result: the new access token and the granted
	 * permissions.
	 */
	private static Intent granted(String token, String... permissions) {
		return new Intent().putExtra("access_token", token)
				.putStringArrayListExtra("permissions", new ArrayList<String>(Arrays.asList(permissions)));
	}

	private FacebookImpl login(String... permissions) throws Exception {
		FacebookImpl fb = init();
		unity(fb::Login);
		answerLogin(Activity.RESULT_OK, granted("T1", permissions));
		// The login counts as finished once the user info fetched after opening has arrived.
		waitFor("onUserInfoRetreivalSuccess()");
		return fb;
	}

	private WebDialog dialog(WebDialog previous) throws InterruptedException {
		// The dialog must differ from the previous one and be showing, so each call in a test gets
		// its own dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
		return (WebDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void initCreatesTheSessionAndLogsInWithACachedToken() throws Exception {
		init();
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
		shadowOf(Looper.getMainLooper()).idle();
		// Without a cached token, init only creates the session and sends nothing.
		assertTrue(messages().isEmpty());

		login(); // the token is cached for the next start
		Session.setActiveSession(null);
		ShadowLog.clear();
		FacebookImpl fb = init();
		// After a restart, the token cached by login opens the session directly, and no login
		// screen is started.
		waitFor("onFacebookLoginComplete(OPENED)");
		assertEquals("T1", fb.GetAccessToken());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void initMigratesThe20TokenIntoAnOpenSession() throws Exception {
		// An access token saved under the asocial preferences is moved into the new session and
		// removed from those preferences.
		app.getSharedPreferences("asocial", Activity.MODE_PRIVATE).edit().putString("access_token", "OLD").commit();
		FacebookImpl fb = init();
		waitFor("onUserInfoRetreivalSuccess()");
		assertTrue(messages().contains("onFacebookLoginComplete(OPENED)"));
		assertEquals("OLD", fb.GetAccessToken());
		assertNull(app.getSharedPreferences("asocial", Activity.MODE_PRIVATE).getString("access_token", null));
		// the login screen's results still reach the session
		unity(() -> fb.RequestPermission("publish_actions"));
		answerLogin(Activity.RESULT_OK, granted("T2", "publish_actions"));
		waitFor("onFacebookLoginComplete(OPENED_TOKEN_UPDATED)");
	}

	@Test
	public void loginAndLogout() throws Exception {
		FacebookImpl fb = init();
		unity(fb::Login);
		Intent login = answerLogin(Activity.RESULT_OK, granted("T1", "email"));
		// A plain Login asks for no extra permissions.
		assertTrue(login.getStringArrayListExtra("permissions").isEmpty());
		// After opening, the friend list from /fql is sent as its data array.
		waitFor("onFacebookFriendsListRetreived([{\"name\":\"Bo\",\"uid\":8}])");
		assertTrue(messages().containsAll(Arrays.asList("onFacebookLoginComplete(OPENING)", "onFacebookLoginComplete(OPENED)")));
		assertEquals("4711", unity(fb::GetAppID));
		assertEquals("T1", unity(fb::GetAccessToken));

		unity(fb::Logout);
		waitFor("onFacebookLoginComplete(CLOSED)");
		assertNull(fb.GetAccessToken());
		assertTrue(Session.getActiveSession().isClosed());
		// A fresh Session on the same app stays CREATED, so logout left no cached token behind.
		assertEquals(SessionState.CREATED, new Session(app).getState()); // no token for the next start
	}

	@Test
	public void loginCancelledOrFailedClosesTheSessionAndTheNextLoginOpensANewOne() throws Exception {
		FacebookImpl fb = init();
		unity(fb::Login);
		answerLogin(Activity.RESULT_CANCELED, null);
		waitFor("onFacebookLoginComplete(CLOSED_LOGIN_FAILED)");
		Session failed = Session.getActiveSession();

		unity(fb::Login);
		answerLogin(Activity.RESULT_OK, new Intent().putExtra("error", "net down"));
		// An error extra fails the login as well; the new active session shows the login made a
		// new session instead of reusing the closed one.
		waitFor(() -> Collections.frequency(messages(), "onFacebookLoginComplete(CLOSED_LOGIN_FAILED)") == 2);
		assertNotSame(failed, Session.getActiveSession());

		unity(fb::Login);
		answerLogin(Activity.RESULT_OK, granted("T2"));
		waitFor("onFacebookLoginComplete(OPENED)");
		assertEquals("T2", fb.GetAccessToken());
	}

	@Test
	public void userInfo() throws Exception {
		FacebookImpl early = init();
		assertNull(unity(() -> early.GetUserInfo("id"))); // before the login
		FacebookImpl fb = login();
		assertEquals("7", unity(() -> fb.GetUserInfo("id")));
		assertEquals("Ann Lee", unity(() -> fb.GetUserInfo("name")));
		assertEquals("ann", unity(() -> fb.GetUserInfo("username")));

		// Graph error 190 makes the user info fetch fail, and its text appears in the failure
		// message.
		Request.GRAPH.put("me", new FacebookRequestError(190, "OAuthException", "Token expired"));
		unity(fb::RetreiveUserInfo);
		waitFor(() -> messages().stream().anyMatch(m -> m.startsWith("onUserInfoRetreivalFailed(") && m.contains("Token expired")));
	}

	@Test
	public void requestDialogAnswers() throws Exception {
		FacebookImpl fb = login();
		Bundle hash = new Bundle();
		hash.putString("message", "Play with me");
		unity(() -> fb.Request(false, hash));
		WebDialog dialog = dialog(null);
		// Request opens the apprequests dialog with the game's hash as its parameters.
		assertEquals("apprequests", dialog.action);
		assertEquals("Play with me", dialog.parameters.getString("message"));
		Bundle values = new Bundle();
		values.putString("request", "99");
		// A result with a request id counts as success, a cancel exception counts as cancelled,
		// and any other exception counts as failed.
		dialog.finish(values, null);
		waitFor("onFacebookRequestComplete(success)");

		unity(() -> fb.Request(false, hash));
		dialog = dialog(dialog);
		dialog.finish(null, new FacebookOperationCanceledException("closed"));
		waitFor("onFacebookRequestComplete(cancelled)");

		unity(() -> fb.Request(false, hash));
		dialog(dialog).finish(null, new FacebookException("no network"));
		// The failure text is the exception's toString, so the class name is included.
		waitFor("onFacebookRequestComplete(failed|com.facebook.FacebookException: no network)");
	}

	@Test
	public void postQuietlyAsksForPublishActionsFirst() throws Exception {
		FacebookImpl fb = login("email");
		Request.GRAPH.put("me/feed", new JSONObject("{\"id\":\"7_1\"}"));
		Bundle story = new Bundle();
		story.putString("message", "High score");
		unity(() -> fb.Post(story, false));
		// With only email granted, a quiet post first asks for publish_actions alone and then
		// posts to me/feed with the renewed token.
		Intent ask = answerLogin(Activity.RESULT_OK, granted("T2", "email", "publish_actions"));
		assertEquals(Arrays.asList("publish_actions"), ask.getStringArrayListExtra("permissions"));
		waitFor("onFacebookPostFeedComplete(success|7_1)");
		assertEquals("T2", fb.GetAccessToken());

		// For Graph error 506, the error text is both shown as a toast and sent, and no new
		// permission request is made because publish_actions is already held.
		Request.GRAPH.put("me/feed", new FacebookRequestError(506, "OAuthException", "Duplicate status message"));
		unity(() -> fb.Post(story, false));
		waitFor(() -> "Duplicate status message".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("onFacebookPostFeedComplete(error|Duplicate status message)");
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void postWithTheDialog() throws Exception {
		FacebookImpl fb = login("publish_actions");
		Bundle story = new Bundle();
		story.putString("name", "High score");
		unity(() -> fb.Post(story, true));
		WebDialog dialog = dialog(null);
		assertEquals("feed", dialog.action);
		// The dialog's parameters are the game's own Bundle object.
		assertSame(story, dialog.parameters);
		Bundle values = new Bundle();
		values.putString("post_id", "7_2");
		dialog.finish(values, null);
		waitFor("onFacebookPostFeedComplete(success|7_2)");

		unity(() -> fb.Post(story, true));
		dialog = dialog(dialog);
		// A result without post_id counts as cancelled.
		dialog.finish(new Bundle(), null);
		waitFor("onFacebookPostFeedComplete(cancelled)");

		unity(() -> fb.Post(story, true));
		dialog(dialog).finish(null, new FacebookException("page error"));
		waitFor("onFacebookPostFeedComplete(error|com.facebook.FacebookException: page error)");
	}

	@Test
	public void requestAndHavePermissions() throws Exception {
		FacebookImpl fb = login("email", "publish_actions");
		assertTrue(unity(() -> fb.HasPermission("email")));
		assertFalse(unity(() -> fb.HasPermission("user_likes")));

		unity(() -> fb.RequestPermission("email"));
		shadowOf(Looper.getMainLooper()).idle();
		// A permission already held starts no login screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// A feed answer is stocked so that a stray post would show up as a success message; none
		// may appear.
		Request.GRAPH.put("me/feed", new JSONObject("{\"id\":\"7_3\"}"));
		unity(() -> fb.RequestPermission("user_likes"));
		Intent ask = answerLogin(Activity.RESULT_OK, granted("T2", "email", "publish_actions", "user_likes"));
		assertEquals(Arrays.asList("user_likes"), ask.getStringArrayListExtra("permissions"));
		waitFor("onFacebookLoginComplete(OPENED_TOKEN_UPDATED)");
		assertTrue(unity(() -> fb.HasPermission("user_likes")));
		// The token update triggers a user info fetch after it.
		waitFor(() -> messages().lastIndexOf("onUserInfoRetreivalSuccess()") > messages().indexOf("onFacebookLoginComplete(OPENED_TOKEN_UPDATED)"));
		assertFalse(messages().stream().anyMatch(m -> m.startsWith("onFacebookPostFeedComplete"))); // no story was queued
	}

	@Test
	public void fqlQuery() throws Exception {
		FacebookImpl fb = login();
		Request.GRAPH.put("/fql", new JSONObject("{\"data\":[{\"uid\":9}]}"));
		unity(() -> FacebookImpl.FQLQuery("SELECT uid FROM user WHERE uid=9"));
		waitFor("onFQLQueryComplete([{\"uid\":9}])");

		int infos = Collections.frequency(messages(), "onUserInfoRetreivalSuccess()");
		Request.GRAPH.put("/fql", new FacebookRequestError(606, "OAuthException", "Unknown column"));
		// The failing query sends nothing; a later user info answer still arrives, and only the
		// first query ever answered.
		unity(() -> FacebookImpl.FQLQuery("SELECT nope FROM user WHERE uid=9")); // fails: no answer, no crash
		unity(fb::RetreiveUserInfo); // answered after the query
		waitFor(() -> Collections.frequency(messages(), "onUserInfoRetreivalSuccess()") == infos + 1);
		assertEquals(1, messages().stream().filter(m -> m.startsWith("onFQLQueryComplete")).count());
	}

	@Test
	public void lifecycleThroughTheLauncherActivity() throws Exception {
		FacebookImpl fb = login("email");
		// Without publish_actions, the post waits on the permission screen, which is left
		// unanswered here.
		unity(() -> fb.Post(new Bundle(), false)); // waits for publish_actions
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// The pending reauthorization is saved, and ASocial keeps the same Bundle the activity
		// saved into.
		assertTrue(saved.getBoolean("pendingPublishReauthorization"));
		assertSame(saved, ASocial.mSavedInstanceState);

		// while paused the session's changes wait for onResume
		controller.pause();
		unity(fb::Logout);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(messages().contains("onFacebookLoginComplete(CLOSED)"));
		controller.resume();
		waitFor("onFacebookLoginComplete(CLOSED)");
		// The ASocial tag logs each lifecycle call the launcher activity passed on to
		// FacebookImpl.
		assertTrue(ShadowLog.getLogsForTag("ASocial").stream().map(i -> i.msg).toList().containsAll(Arrays.asList(
				"FacebookImpl.onActivityResult()", "FacebookImpl.onSaveInstanceState()", "FacebookImpl.onPause()",
				"FacebookImpl.onResume()")));
	}
}
