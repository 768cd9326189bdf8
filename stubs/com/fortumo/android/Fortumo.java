// Stand-in for the Fortumo Android SDK (Fortumo's payment screen and servers are not rebuilt). A payment ends
// cancelled unless the test's own pay() set how the next payment of that service ends (1 pending, 2 billed,
// 3 failed) and the amount the user chose on the payment screen; notify() is the server's later word on a payment,
// sent as the payment status broadcast while the app has it enabled. The purchase history answers the payments made.
package com.fortumo.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fortumo {
	public static final String PAYMENT_STATUS_CHANGED = "com.fortumo.android.PAYMENT_STATUS_CHANGED";
	private static final Map<String, int[]> outcomes = new HashMap<String, int[]>();
	private static final List<Bundle> payments = new ArrayList<Bundle>();
	private static String broadcastPermission;
	public static boolean loggingEnabled;

	public static synchronized void reset() {
		outcomes.clear();
		payments.clear();
		broadcastPermission = null;
		loggingEnabled = false;
	}

	public static synchronized void pay(String serviceId, int billingStatus, int creditAmount) {
		outcomes.put(serviceId, new int[] { billingStatus, creditAmount });
	}

	/** The user leaves the payment screen that paymentIntent opened; answers what the screen gives back. */
	public static synchronized Instrumentation.ActivityResult finishPayment(Intent paymentIntent) {
		String serviceId = paymentIntent.getStringExtra("service_id");
		int[] outcome = outcomes.remove(serviceId);
		Bundle payment = new Bundle();
		payment.putString("service_id", serviceId);
		if (outcome == null) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtras(payment));
		}
		payment.putInt("billing_status", outcome[0]);
		payment.putString("message_id", "message" + (payments.size() + 1));
		payment.putString("credit_amount", String.valueOf(outcome[1]));
		payment.putString("product_name", paymentIntent.getStringExtra("product_name"));
		payments.add(payment);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtras(payment));
	}

	public static synchronized void notify(Context context, String messageId, int billingStatus) {
		for (Bundle payment : payments) {
			if (payment.getString("message_id").equals(messageId)) {
				payment.putInt("billing_status", billingStatus);
				if (broadcastPermission != null) {
					context.sendBroadcast(new Intent(PAYMENT_STATUS_CHANGED).setPackage(context.getPackageName())
							.putExtras(payment), broadcastPermission);
				}
			}
		}
	}

	public static synchronized List<PaymentResponse> getPurchaseHistory(Context context, String serviceId,
			String inAppSecret, int timeoutMs) {
		List<PaymentResponse> ret = new ArrayList<PaymentResponse>();
		for (Bundle payment : payments) {
			if (payment.getString("service_id").equals(serviceId)) {
				ret.add(new PaymentResponse(new Intent().putExtras(payment)));
			}
		}
		return ret;
	}

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static synchronized void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
	}

	public static synchronized void disablePaymentBroadcast(Context context) {
		broadcastPermission = null;
	}
}
