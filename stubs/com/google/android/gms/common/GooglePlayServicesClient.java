// Stand-in for Google Play services' client connection, shared by the games, app state and plus clients: it
// connects when the stand-in has a signed-in player, else fails with the sign-in screen as its resolution. A client
// disconnected before its connection completes hears nothing of it.
package com.google.android.gms.common;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.PlayServicesStandIn;

public abstract class GooglePlayServicesClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	/** The services' session this client holds; -1 when it is not connected. */
	protected int session = -1;
	private int disconnects;

	protected GooglePlayServicesClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		final int disconnectsBefore = disconnects;
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				if (disconnects != disconnectsBefore) {
					return;
				} else if (!PlayServicesStandIn.installed) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
				} else if (PlayServicesStandIn.player == null) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							new Intent("com.google.android.gms.SIGN_IN")));
				} else {
					session = PlayServicesStandIn.session;
					callbacks.onConnected(connectionHint());
				}
			}
		});
	}

	protected Bundle connectionHint() {
		return null;
	}

	public void disconnect() {
		disconnects++;
		session = -1;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return session >= 0;
	}

	protected boolean isSessionExpired() {
		return session != PlayServicesStandIn.session;
	}
}
