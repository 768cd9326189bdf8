/*
 * Connects the chosen clients strictly one at a time. mConnecting marks the client in flight, and
 * each onConnected or onConnectionFailed clears it and moves on. Once every client is connected,
 * it registers the invitation listener, reports success and then passes on any invitation that
 * came with a connection. A failed connection is resolved only during a sign-in the user asked
 * for, and the RC_RESOLVE result either restarts the chain or gives up. onStop and signOut
 * disconnect all the clients and drop the in-flight mark.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.nordanix.plugins.asocial.ASocial;
import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.plus.PlusClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The helper behind BaseGameImpl.mHelper: it connects, one after the other, the Play services clients that the game
 * chose (games, plus, app state) and runs the sign-in. A connection that needs the user is resolved through the
 * sign-in screen and its activity result only when the user asked to sign in; otherwise the sign-in fails quietly.
 */
public class GameHelper implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Extending OnInvitationReceivedListener lets the same listener be handed straight to
	 * registerInvitationListener.
	 */
	public interface GameHelperListener extends OnInvitationReceivedListener {
		void onSignInSucceeded();

		void onSignInFailed();

		/** The game was started from an invitation's notification: the player accepted it. */
		void onInvitedToRoom(String invitationId);
	}

	// the clientsToUse flags
	public static final int CLIENT_GAMES = 1;
	/**
	 * The flags are powers of two so they can be ORed together: 7 selects all three clients. They
	 * are also the keys of mClients, which lets reconnectClients test each key against its
	 * argument.
	 */
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;

	/**
	 * The activity's onActivityResult has to be forwarded here with this code, or a resolution
	 * never continues the sign-in.
	 */
	static final int RC_RESOLVE = 9001;

	private final Activity mActivity;
	private GameHelperListener mListener;
	/**
	 * LinkedHashMap keeps setup's insertion order (games, plus, app state), and connectNextClient
	 * connects the clients in that order.
	 */
	private final Map<Integer, GooglePlayServicesClient> mClients = new LinkedHashMap<Integer, GooglePlayServicesClient>();
	/**
	 * Non-null while a connect is pending; this keeps a second connect from starting beside it.
	 */
	private GooglePlayServicesClient mConnecting = null;
	private boolean mUserInitiatedSignIn = false;
	/**
	 * Kept until every client is connected, then delivered once.
	 */
	private String mInvitationId = null;

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	public void setup(GameHelperListener listener, int clientsToUse) {
		mListener = listener;
		if ((clientsToUse & CLIENT_GAMES) != 0)
			mClients.put(CLIENT_GAMES, new GamesClient.Builder(mActivity, this, this).create());
		if ((clientsToUse & CLIENT_PLUS) != 0)
			mClients.put(CLIENT_PLUS, new PlusClient.Builder(mActivity, this, this).build());
		if ((clientsToUse & CLIENT_APPSTATE) != 0)
			mClients.put(CLIENT_APPSTATE, new AppStateClient.Builder(mActivity, this, this).create());
	}

	public GamesClient getGamesClient() {
		return (GamesClient) mClients.get(CLIENT_GAMES);
	}

	public AppStateClient getAppStateClient() {
		return (AppStateClient) mClients.get(CLIENT_APPSTATE);
	}

	public PlusClient getPlusClient() {
		return (PlusClient) mClients.get(CLIENT_PLUS);
	}

	/**
	 * An empty map counts as not signed in, even though the loop finds nothing unconnected.
	 */
	public boolean isSignedIn() {
		for (GooglePlayServicesClient client : mClients.values()) {
			if (!client.isConnected())
				return false;
		}
		return !mClients.isEmpty();
	}

	/** Connects the clients without asking the user anything. */
	public void onStart() {
		// mUserInitiatedSignIn is not set here, so a failure during an automatic start goes
		// straight to giveUp unless a user sign-in is already under way.
		if (!isSignedIn())
			connectNextClient();
	}

	public void onStop() {
		mConnecting = null;
		for (GooglePlayServicesClient client : mClients.values())
			client.disconnect();
	}

	/**
	 * The flag is set first so the outcome of this connect, or of one already in flight, may open
	 * the resolution screen.
	 */
	public void beginUserInitiatedSignIn() {
		mUserInitiatedSignIn = true;
		connectNextClient();
	}

	public void signOut() {
		if (getGamesClient() != null && getGamesClient().isConnected())
			getGamesClient().signOut();
		// onStop disconnects every client, not only the games client.
		onStop();
	}

	/** Connects again the clients named by the clientsToUse flags given. */
	public void reconnectClients(int whatClients) {
		for (Map.Entry<Integer, GooglePlayServicesClient> client : mClients.entrySet()) {
			// Example: whatClients 6 disconnects plus (2) and app state (4) and leaves games
			// connected.
			if ((whatClients & client.getKey()) != 0)
				client.getValue().disconnect();
		}
		connectNextClient();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE)
			return;

		ASocial.Log("GameHelper.onActivityResult(), sign-in screen answered " + responseCode);
		// Any answer other than RESULT_OK, such as a cancel, ends the sign-in through giveUp.
		if (responseCode == Activity.RESULT_OK)
			connectNextClient();
		else
			giveUp();
	}

	private void connectNextClient() {
		if (mConnecting != null)
			return;

		// Picks the first unconnected client in map order; the callbacks for its connect bring
		// control back here.
		for (GooglePlayServicesClient client : mClients.values()) {
			if (!client.isConnected()) {
				mConnecting = client;
				client.connect();
				return;
			}
		}

		// Reached only when no client is left unconnected. With no clients at all, this reports
		// success straight away.
		mUserInitiatedSignIn = false;
		if (getGamesClient() != null)
			getGamesClient().registerInvitationListener(mListener);
		mListener.onSignInSucceeded();
		if (mInvitationId != null) {
			String invitationId = mInvitationId;
			// Cleared before the listener runs, so a re-entrant call can't deliver the same
			// invitation twice.
			mInvitationId = null;
			mListener.onInvitedToRoom(invitationId);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mConnecting = null;
		// A null hint, or one without an invitation, leaves any invitation stored earlier in
		// place.
		Invitation invitation = connectionHint != null ? connectionHint.getParcelable(GamesClient.EXTRA_INVITATION) : null;
		if (invitation != null)
			mInvitationId = invitation.getInvitationId();
		connectNextClient();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mConnecting = null;
		ASocial.Log("GameHelper.onConnectionFailed(" + result + "), user initiated: " + mUserInitiatedSignIn);
		// Both conditions are needed. If the screen can't start, the SendIntentException falls
		// through to giveUp.
		if (mUserInitiatedSignIn && result.hasResolution()) {
			try {
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				ASocial.LogError("GameHelper: the sign-in screen could not start: " + e);
			}
		}
		giveUp();
	}

	private void giveUp() {
		// Reset so that later automatic starts fail quietly instead of opening resolution screens.
		mUserInitiatedSignIn = false;
		mListener.onSignInFailed();
	}
}
