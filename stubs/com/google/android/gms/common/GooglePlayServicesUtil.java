// Stand-in for Google Play services' GooglePlayServicesUtil: whether the services are installed.
package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.PlayServicesStandIn;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return PlayServicesStandIn.installed ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
