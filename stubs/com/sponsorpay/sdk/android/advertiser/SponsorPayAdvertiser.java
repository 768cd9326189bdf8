// Stand-in for the SponsorPay SDK's advertiser side: it logs each completed action.
package com.sponsorpay.sdk.android.advertiser;

import android.util.Log;

import com.sponsorpay.sdk.android.SponsorPay;

public class SponsorPayAdvertiser {
	public static void reportActionCompletion(String actionId) {
		Log.i(SponsorPay.TAG, "action " + actionId);
	}
}
