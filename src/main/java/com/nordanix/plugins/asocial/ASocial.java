/*
 * Passes the host's lifecycle calls on to the social integrations. Facebook is called only when
 * FacebookImpl.mInstance exists. PlayGameServicesGlu's static methods are called without a check
 * on resume, on activity result and on stop. Log and LogError write under the tag "ASocial".
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nordanix.plugins.asocial.facebook.FacebookImpl;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

/**
 * The social plugins' log and saved state, and their static activity listener: the host registers it with
 * <code>UnityLauncherActivityHelper.addStaticListener(ASocial.class.getName())</code>.
 */
public class ASocial {
	private static final String TAG = "ASocial";

	/**
	 * Holds the bundle that SetBundleInstance last received, shared statically; it is null until
	 * that is called.
	 */
	public static Bundle mSavedInstanceState;

	public static void Log(String message) {
		Log.d(TAG, message);
	}

	public static void LogError(String message) {
		Log.e(TAG, message);
	}

	public static void SetBundleInstance(Bundle bundle) {
		mSavedInstanceState = bundle;
	}

	public static void onResume() {
		if (FacebookImpl.mInstance != null) {
			FacebookImpl.mInstance.onResume();
		}
		PlayGameServicesGlu.onResume();
	}

	public static void onPause() {
		if (FacebookImpl.mInstance != null) {
			FacebookImpl.mInstance.onPause();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (FacebookImpl.mInstance != null) {
			FacebookImpl.mInstance.onActivityResult(requestCode, resultCode, data);
		}
		PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
	}

	public static void onStop() {
		PlayGameServicesGlu.onStop();
	}

	public static void onSaveInstanceState(Bundle outState) {
		if (FacebookImpl.mInstance != null) {
			FacebookImpl.mInstance.onSaveInstanceState(outState);
		}
	}
}
