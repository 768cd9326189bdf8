// Stand-in for the Fortumo Android SDK: a payment's details, as the payment screen returns them.
package com.fortumo.android;

import android.content.Intent;
import android.os.Bundle;

public class PaymentResponse {
	private final Bundle extras;

	public PaymentResponse(Intent data) {
		extras = data.getExtras() != null ? data.getExtras() : new Bundle();
	}

	public String getServiceId() {
		return extras.getString("service_id");
	}

	public int getBillingStatus() {
		return extras.getInt("billing_status");
	}

	public String getMessageId() {
		return extras.getString("message_id");
	}

	public String getCreditAmount() {
		return extras.getString("credit_amount");
	}

	public String getProductName() {
		return extras.getString("product_name");
	}
}
