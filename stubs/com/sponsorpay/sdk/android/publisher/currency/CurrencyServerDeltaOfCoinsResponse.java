// Stand-in for the SponsorPay SDK's delta of coins: the coins since the asked transaction and the latest id.
package com.sponsorpay.sdk.android.publisher.currency;

public class CurrencyServerDeltaOfCoinsResponse extends CurrencyServerAbstractResponse {
	private final double deltaOfCoins;
	private final String latestTransactionId;

	public CurrencyServerDeltaOfCoinsResponse(String errorCode, String errorMessage, double deltaOfCoins,
			String latestTransactionId) {
		super(errorCode, errorMessage);
		this.deltaOfCoins = deltaOfCoins;
		this.latestTransactionId = latestTransactionId;
	}

	public double getDeltaOfCoins() {
		return deltaOfCoins;
	}

	public String getLatestTransactionId() {
		return latestTransactionId;
	}
}
