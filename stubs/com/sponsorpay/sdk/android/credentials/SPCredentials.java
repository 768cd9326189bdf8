// Stand-in for the SponsorPay SDK's session credentials.
package com.sponsorpay.sdk.android.credentials;

public class SPCredentials {
	private final String token;

	public SPCredentials(String token) {
		this.token = token;
	}

	public String getCredentialsToken() {
		return token;
	}
}
