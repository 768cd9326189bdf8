package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.skplanet.dodo.IapPlugin;

/**
 * The client's result code and message in the Bundle that {@link IapPlugin} returns for a request.
 */
class RequestResult {
	private final int code;
	private final String message;

	public RequestResult(Bundle bundle) {
		if(bundle == null) {
			code = -1;
			message = "No result";
		} else {
			code = bundle.getInt(IapPlugin.EXTRA_RESULT_CODE, -1);
			message = bundle.getString(IapPlugin.EXTRA_RESULT_MESSAGE);
		}
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
