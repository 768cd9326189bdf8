// Stand-in for the Fortumo Android SDK: a payment request; its intent opens Fortumo's payment screen.
package com.fortumo.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PaymentRequest {
	private final Bundle extras;

	PaymentRequest(Bundle extras) {
		this.extras = extras;
	}

	public Intent toIntent(Context context) {
		return new Intent().setClassName(context, "com.fortumo.android.FortumoActivity").putExtras(extras);
	}
}
