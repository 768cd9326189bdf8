// Stand-in for the Fortumo Android SDK: builds the request that opens Fortumo's payment screen.
package com.fortumo.android;

import android.os.Bundle;

public class PaymentRequestBuilder {
	private final Bundle extras = new Bundle();

	public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
		extras.putString("service_id", serviceId);
		extras.putString("in_app_secret", inAppSecret);
		return this;
	}

	public PaymentRequestBuilder setDisplayString(String displayString) {
		extras.putString("display_string", displayString);
		return this;
	}

	public PaymentRequestBuilder setConsumable(boolean consumable) {
		extras.putBoolean("consumable", consumable);
		return this;
	}

	public PaymentRequestBuilder setProductName(String productName) {
		extras.putString("product_name", productName);
		return this;
	}

	public PaymentRequestBuilder setIcon(int iconId) {
		extras.putInt("icon", iconId);
		return this;
	}

	public PaymentRequest build() {
		return new PaymentRequest(new Bundle(extras));
	}
}
