/*
 * Relays each activity callback as a broadcast through LocalBroadcastManager, so receivers in the
 * same process can observe the activity. Lifecycle notifications reuse cached intents with no
 * extras and are posted asynchronously. Save-state and activity-result calls build a fresh intent
 * that carries their arguments. Key events are sent synchronously, so a receiver can answer
 * through the intent's handled extra before the method returns.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

class BroadcastingActivityListener extends AndroidActivityListener {
	// notifications
	private final Intent _onRestart = new Intent("com.nordanix.plugins.aunityinstaller.ON_RESTART");
	private final Intent _onStart = new Intent("com.nordanix.plugins.aunityinstaller.ON_START");
	private final Intent _onStop = new Intent("com.nordanix.plugins.aunityinstaller.ON_STOP");
	private final Intent _onPause = new Intent("com.nordanix.plugins.aunityinstaller.ON_PAUSE");
	private final Intent _onResume = new Intent("com.nordanix.plugins.aunityinstaller.ON_RESUME");

	// requests
	private final Intent _onKeyDown = new Intent("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
	private final Intent _onKeyUp = new Intent("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");

	public BroadcastingActivityListener() {
	}

	/**
	 * Fills the reused intent with the key data, delivers it synchronously, then reads handled
	 * back from the same intent. For example, a receiver that sets handled to true makes onKeyDown
	 * return true, while with no receiver the result stays false.
	 */
	private static boolean onKeyEvent(Intent intent, Context context, int keyCode, KeyEvent keyEvent) {
		intent.putExtra("keyCode", keyCode);
		intent.putExtra("keyEvent", keyEvent);
		// Clears the flag left on this reused intent by the previous event, so an earlier true
		// cannot carry over into this result.
		intent.putExtra("handled", false);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);

		return intent.getBooleanExtra("handled", false);
	}

	@Override
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
		// Locks the shared intent so concurrent key events cannot overwrite each other's extras
		// between the send and the read-back.
		synchronized(_onKeyDown) {
			return onKeyEvent(_onKeyDown, activity, keyCode, keyEvent);
		}
	}

	@Override
	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent keyEvent) {
		synchronized (_onKeyUp) {
			return onKeyEvent(_onKeyUp, activity, keyCode, keyEvent);
		}
	}

	@Override
	public void onRestart(Activity activity) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(_onRestart);
	}

	@Override
	public void onStart(Activity activity) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(_onStart);
	}

	@Override
	public void onStop(Activity activity) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(_onStop);
	}

	@Override
	public void onPause(Activity activity) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(_onPause);
	}

	@Override
	public void onResume(Activity activity) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(_onResume);
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle bundle) {
		// Built on each call rather than cached because it carries the bundle as an extra.
		Intent i = new Intent("com.nordanix.plugins.aunityinstaller.ON_SAVE_INSTANCE_STATE");
		i.putExtra("outState", bundle);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Intent i = new Intent("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT");
		i.putExtra("requestCode", requestCode);
		i.putExtra("resultCode", resultCode);
		i.putExtra("data", data);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
	}
}
