// Stand-in for Google Play services' AppStateClient (cloud save): the states kept by PlayServicesStandIn. A write
// over a version this client has not loaded is a conflict; offline, a load answers this client's cached copy.
package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class AppStateClient extends GooglePlayServicesClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	private final Map<Integer, String> loadedVersions = new HashMap<Integer, String>();
	private final Map<Integer, byte[]> cache = new HashMap<Integer, byte[]>();

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		/**
		 * The context is not kept here, whereas the Play services builder uses it to bind the
		 * client to the services on the device.
		 */
		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public AppStateClient create() {
			return new AppStateClient(callbacks, failedListener);
		}
	}

	AppStateClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(callbacks, failedListener);
	}

	public void loadState(final OnStateLoadedListener listener, final int stateKey) {
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				if (isSessionExpired()) {
					listener.onStateLoaded(STATUS_CLIENT_RECONNECT_REQUIRED, stateKey, null);
				} else if (!PlayServicesStandIn.online) {
					byte[] cached = cache.get(stateKey);
					listener.onStateLoaded(cached != null ? STATUS_NETWORK_ERROR_STALE_DATA : STATUS_NETWORK_ERROR_NO_DATA, stateKey, cached);
				} else if (!PlayServicesStandIn.states.containsKey(stateKey)) {
					listener.onStateLoaded(STATUS_STATE_KEY_NOT_FOUND, stateKey, null);
				} else {
					loaded(stateKey);
					listener.onStateLoaded(STATUS_OK, stateKey, PlayServicesStandIn.states.get(stateKey));
				}
			}
		});
	}

	public void updateStateImmediate(OnStateLoadedListener listener, int stateKey, byte[] data) {
		write(listener, stateKey, loadedVersions.get(stateKey), data);
	}

	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData) {
		write(listener, stateKey, resolvedVersion, resolvedData);
	}

	private void write(final OnStateLoadedListener listener, final int stateKey, final String overVersion, final byte[] data) {
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				String version = PlayServicesStandIn.versions.get(stateKey);
				// The version check runs here against the versions PlayServicesStandIn counts in
				// memory, not on the cloud save servers.
				if (version != null && !version.equals(overVersion)) {
					listener.onStateConflict(stateKey, version, data, PlayServicesStandIn.states.get(stateKey));
					return;
				}
				PlayServicesStandIn.save(stateKey, data);
				loaded(stateKey);
				listener.onStateLoaded(STATUS_OK, stateKey, data);
			}
		});
	}

	private void loaded(int stateKey) {
		loadedVersions.put(stateKey, PlayServicesStandIn.versions.get(stateKey));
		cache.put(stateKey, PlayServicesStandIn.states.get(stateKey));
	}
}
