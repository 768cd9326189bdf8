package com.nordanix.plugins.asocial.playgameservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.plus.PlusClient;

/**
 * What PlayGameServicesImpl builds on: the host's environment and callbacks, the helper that connects the clients the
 * game chose and signs in, and the lifecycle that PlayGameServicesGlu forwards.
 */
public abstract class BaseGameImpl implements GameHelper.GameHelperListener {
	protected static ASocialPlatformEnvironment mPlatformEnvironment;
	protected static PlayGameServicesCallbacks mCallbacksHandler;

	protected GameHelper mHelper;
	protected GamesClient mGamesClient;
	protected AppStateClient mAppStateClient;
	protected PlusClient mPlusClient;

	// The last sign-in failed: resuming the game does not try again until the player signs in.
	protected boolean mHasSignInFailedAlreadyCalled = false;

	protected void onCreate(int clientsToUse) {
		mHelper = new GameHelper(mPlatformEnvironment.getCurrentActivity());
		mHelper.setup(this, clientsToUse);
		mGamesClient = mHelper.getGamesClient();
		mAppStateClient = mHelper.getAppStateClient();
		mPlusClient = mHelper.getPlusClient();
		onStart();
	}

	// Signs in without asking when the player signed in before and did not sign out (PlayGameServicesGlu's flag).
	protected void onStart() {
		if (mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Context.MODE_PRIVATE).getBoolean("GGS_AutoLogin", false))
			mHelper.onStart();
	}

	protected void onResume() {
		if (!mHasSignInFailedAlreadyCalled)
			onStart();
	}

	protected void onStop() {
		mHelper.onStop();
	}

	protected void onDestroy() {
		mHelper.onStop();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void beginUserInitiatedSignIn() {
		mHasSignInFailedAlreadyCalled = false;
		mHelper.beginUserInitiatedSignIn();
	}

	public void signOut() {
		mHelper.signOut();
	}

	public boolean IsSignedIn() {
		return mHelper != null && mHelper.isSignedIn();
	}

	public boolean IsAnyClientDisconnected() {
		return !IsSignedIn();
	}

	public void reconnectClients(int whatClients) {
		mHelper.reconnectClients(whatClients);
	}

	public void showAlert(String title, String message) {
		new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity()).setTitle(title).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).create().show();
	}
}
