// Stand-in for the SponsorPay SDK's publisher side: the offer wall's intent, and the currency server's answer
// (see VirtualCurrencyConnector.LEDGER) delivered on the main thread.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.currency.VirtualCurrencyConnector;

public class SponsorPayPublisher {
	public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
		return new Intent().setClassName(context, "com.sponsorpay.sdk.android.publisher.OfferWallActivity")
				.putExtra("EXTRA_SHOULD_STAY_OPEN_KEY", shouldStayOpen);
	}

	/**
	 * This stub ignores context, customCurrency and currencyName and answers from the local
	 * ledger, while the SponsorPay SDK queries its currency server over the network.
	 */
	public static void requestNewCoins(final String credentialsToken, Context context,
			final SPCurrencyServerListener listener, final String transactionId, String customCurrency,
			String currencyName) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CurrencyServerAbstractResponse response = VirtualCurrencyConnector.answer(credentialsToken, transactionId);
				if (response.getErrorCode() != null) {
					listener.onSPCurrencyServerError(response);
				} else {
					listener.onSPCurrencyDeltaReceived((CurrencyServerDeltaOfCoinsResponse) response);
				}
			}
		});
	}
}
