// Stand-in for the SponsorPay SDK's session start (the network is not rebuilt): it keeps the session's
// credentials and logs under the tag "SponsorPay".
package com.sponsorpay.sdk.android;

import android.content.Context;
import android.util.Log;

import com.sponsorpay.sdk.android.credentials.SPCredentials;

public class SponsorPay {
	public static final String TAG = "SponsorPay";

	private static SPCredentials credentials;

	public static synchronized String start(String appId, String userId, String securityToken, Context context) {
		credentials = new SPCredentials(appId + ":" + userId);
		Log.i(TAG, "start " + appId + " " + userId);
		return credentials.getCredentialsToken();
	}

	public static synchronized SPCredentials getCurrentCredentials() {
		return credentials;
	}
}
