// Stand-in for Google+'s PlusClient: loads the people in the player's circles kept by PlayServicesStandIn.
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

public class PlusClient extends GooglePlayServicesClient {
	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}

	PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(callbacks, failedListener);
	}

	/**
	 * The collection is ignored in this stub and everyone comes back in one page with a null
	 * next-page token, whereas the real client loads the collection asked for.
	 */
	public void loadPeople(final OnPeopleLoadedListener listener, int collection) {
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				if (!PlayServicesStandIn.online) {
					listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null), null, null);
				} else {
					listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS, null),
							new PersonBuffer(new ArrayList<Person>(PlayServicesStandIn.people)), null);
				}
			}
		});
	}
}
