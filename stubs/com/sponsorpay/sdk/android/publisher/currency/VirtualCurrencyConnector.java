// Stand-in for the SponsorPay SDK's virtual currency connector and its currency server. LEDGER is the server's
// ledger (transaction id -> coins, in order; a test books transactions there); a query answers the coins booked
// after the given transaction id (all of them without one) and the latest id; an id the ledger lacks is an error.
package com.sponsorpay.sdk.android.publisher.currency;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualCurrencyConnector {
	public static final Map<String, Double> LEDGER = Collections.synchronizedMap(new LinkedHashMap<String, Double>());

	private static final Map<String, String> latestIds = new HashMap<>();

	public static void shouldShowToastNotification(boolean show) {
	}

	public static synchronized String fetchLatestTransactionId(Context context, String credentialsToken) {
		return latestIds.get(credentialsToken);
	}

	public static CurrencyServerAbstractResponse answer(String credentialsToken, String transactionId) {
		synchronized (LEDGER) {
			if (credentialsToken == null || (transactionId != null && !LEDGER.containsKey(transactionId))) {
				return new CurrencyServerDeltaOfCoinsResponse("ERROR_INVALID_TRANSACTION_ID", "Unknown transaction "
						+ transactionId, 0, null);
			}
			double delta = 0;
			String latest = transactionId;
			boolean after = transactionId == null;
			for (Map.Entry<String, Double> booked : LEDGER.entrySet()) {
				if (after) {
					delta += booked.getValue();
				}
				after |= booked.getKey().equals(transactionId);
				latest = booked.getKey();
			}
			synchronized (VirtualCurrencyConnector.class) {
				latestIds.put(credentialsToken, latest);
			}
			return new CurrencyServerDeltaOfCoinsResponse(null, null, delta, latest);
		}
	}
}
