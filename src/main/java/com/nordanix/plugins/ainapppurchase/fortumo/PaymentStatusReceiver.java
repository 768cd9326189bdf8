/*
 * Receives payment-status broadcasts, builds a PurchaseStatus from the intent extras and passes it
 * with the context to FortumoIAP.onBroadcastedPurchaseResult.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PaymentStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PurchaseStatus purchaseStatus = PurchaseStatus.fromBroadcastReceiver(intent.getExtras());
        FortumoIAP.onBroadcastedPurchaseResult(context, purchaseStatus);
    }
}
