// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: ties the active Session to the activity's lifecycle as
// the SDK does (creates it, follows it while resumed, hands it the login screen's result).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Ignores savedInstanceState, from which the SDK would first try to restore a saved session.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(callback);
			if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
				session.openForRead(null);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	// the active session outlives the activity here, so there is nothing to save
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	public void onDestroy() {
	}
}
