/*
 * Defines a listener for activity lifecycle, key and activity-result callbacks, each of which
 * receives the calling activity. Every method here does nothing and both key methods return false,
 * so a subclass overrides only the callbacks it needs.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class AndroidActivityListener {
	// return whether the key event has been handled
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
		return false;
	}

	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent keyEvent) {
		return false;
	}

	public void onRestart(Activity activity) {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onSaveInstanceState(Activity activity, Bundle bundle) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
