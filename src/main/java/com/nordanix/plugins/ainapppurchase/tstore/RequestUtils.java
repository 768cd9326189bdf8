/*
 * Static helpers around the in-app purchase plugin. Both buildRequest overloads fill a
 * JSONRequestBuilder and return its output, which may be null and throws IllegalStateException for
 * a null method or appKey. The checkRequest method converts a non-zero result code from the
 * plugin's Bundle into a RequestFailedException.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;

import java.util.List;
import java.util.Locale;

class RequestUtils {
	public static String buildRequest(String appKey, String method, List<String> products) {
		JSONRequestBuilder rb = new JSONRequestBuilder();
		rb.setMethod(method);
		rb.setAppId(appKey);
		rb.setProducts(products);
		return rb.build();
	}

	public static String buildRequest(String appKey, String method, String action, List<String> products) {
		JSONRequestBuilder rb = new JSONRequestBuilder();
		rb.setMethod(method);
		rb.setAppId(appKey);
		rb.setAction(action);
		rb.setProducts(products);
		return rb.build();
	}

	/**
	 * Code 0 means the request was accepted. For example, code 5 throws with the message "Client
	 * error '5'", error code "5", and the result message as the response.
	 */
	public static void checkRequest(Bundle requestResult) throws RequestFailedException {
		RequestResult rr = new RequestResult(requestResult);
		if(rr.getCode() != 0) {
			final String m = String.format(Locale.ENGLISH, "Client error '%d'", rr.getCode());
			RequestContext context = new RequestContext()
				.setErrorCode(Integer.toString(rr.getCode()))
				.setResponse(rr.getMessage());
			throw new RequestFailedException(m).setContext(context);
		}
	}
}
