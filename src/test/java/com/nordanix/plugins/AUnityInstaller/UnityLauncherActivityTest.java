/*
 * Robolectric tests of how UnityLauncherActivity hands lifecycle, result and key events on, and of
 * how the install referrer receiver passes the referrer on. Events reach three kinds of listener
 * registered through UnityLauncherActivityHelper: an instance listener, a class named as a static
 * listener, and local broadcasts whose actions start with PREFIX. Each listener appends to the
 * static events list, and the final assertion checks their order. The referrer test switches the
 * package meta-data to name the receivers that get the broadcast.
 */
package com.nordanix.plugins.AUnityInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityLauncherActivityTest {
	/**
	 * Start of every local broadcast action that the activity sends.
	 */
	private static final String PREFIX = "com.nordanix.plugins.aunityinstaller.";
	/**
	 * Static because the static listener methods below have no instance to write to. Each test
	 * clears it before use.
	 */
	static final List<String> events = new ArrayList<>();

	// a static listener, as a plugin registers it: with and without the Activity argument
	public static void onPause() {
		events.add("static pause");
	}

	/**
	 * Returns true only for BACK, which the activity passes back from its own onKeyDown.
	 */
	public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
		events.add("static key " + keyCode);
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	public static class Receiver extends BroadcastReceiver {
		/**
		 * Static because the instance is created by class name from meta-data, so the test has no
		 * reference to it.
		 */
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	@Test
	public void listenersReceiveTheEventsAndTheirBroadcasts() throws Exception {
		events.clear();
		ActivityController<UnityLauncherActivity> controller = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
		UnityLauncherActivity activity = controller.get();
		// setup() sets UnityPlayer.currentActivity to the launched activity.
		assertSame(activity, UnityPlayer.currentActivity);

		UnityLauncherActivityHelper.addListener("recorder", new AndroidActivityListener() {
			@Override
			public void onResume(Activity a) {
				events.add("resume");
			}

			@Override
			public void onRestart(Activity a) {
				events.add("restart");
			}

			@Override
			public void onSaveInstanceState(Activity a, Bundle bundle) {
				events.add("save");
			}

			@Override
			public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
				events.add("result " + requestCode + " " + resultCode);
			}
		});
		// This class has only static onPause and onKeyDown, so those are the only events sent to
		// it by name.
		UnityLauncherActivityHelper.addStaticListener(UnityLauncherActivityTest.class.getName());
		IntentFilter filter = new IntentFilter(PREFIX + "ON_PAUSE");
		filter.addAction(PREFIX + "ON_ACTIVITY_RESULT");
		filter.addAction(PREFIX + "ON_KEY_UP");
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction().substring(PREFIX.length()));
				if (intent.getIntExtra("keyCode", 0) == KeyEvent.KEYCODE_MENU) {
					// The key-up Intent is sent synchronously, so a flag set on it here is seen by
					// onKeyUp, which then returns true for MENU.
					intent.putExtra("handled", true);
				}
			}
		}, filter);

		// The instance listener records only restart and resume from this sequence, and the static
		// listener records only pause.
		controller.pause().stop().restart().start().resume();
		controller.saveInstanceState(new Bundle());
		activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		shadowOf(Looper.getMainLooper()).idle();

		// Once both are removed, the second pause reaches only the broadcast receiver, which adds
		// the last ON_PAUSE.
		UnityLauncherActivityHelper.removeListener("recorder");
		UnityLauncherActivityHelper.removeListener(UnityLauncherActivityTest.class.getName());
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		// Both keys reach the static listener, although only BACK is reported as handled.
		assertEquals(List.of("static pause", "restart", "resume", "save", "result 7 -1",
				"static key " + KeyEvent.KEYCODE_BACK, "static key " + KeyEvent.KEYCODE_A,
				"ON_PAUSE", "ON_ACTIVITY_RESULT", "ON_KEY_UP", "ON_PAUSE"), events); // a synchronous broadcast runs the queued ones first
	}

	@Test
	public void installReferrerReachesTheReceiversNamedInMetaData() {
		Application app = RuntimeEnvironment.getApplication();
		// a manifest without meta-data: there is no receiver to hand on to
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();

		Bundle metaData = new Bundle();
		// Only keys with INSTALL_REFERRER_PREFIX are taken. "gone" names a class that cannot be
		// loaded, and "other" has no prefix.
		metaData.putString(GluInstallReferrerBroadcastReceiver.INSTALL_REFERRER_PREFIX + "game", Receiver.class.getName());
		metaData.putString(GluInstallReferrerBroadcastReceiver.INSTALL_REFERRER_PREFIX + "gone", "com.example.Gone");
		metaData.putString("other", Activity.class.getName());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		shadowOf(Looper.getMainLooper()).idle();
		// The referrer extra reaches Receiver even though one named class cannot be loaded.
		assertEquals("utm_source=test", Receiver.received.getStringExtra("referrer"));
	}
}
