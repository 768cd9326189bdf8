/*
 * Turns the two IapPlugin request callbacks into calls on a ResultHandler of JSONResponse. Both
 * callbacks write what they learn (request id, error code, raw response text) into one
 * RequestContext. That context is attached to every RequestFailedException sent to the handler.
 * onResponse parses the body with Gson and runs JSONResponse.validate. It then reports either a
 * failure or onResult followed by onDone. Call setContext before a callback fires, because each
 * callback writes to whichever context is current then.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class IAPCallback implements IapPlugin.RequestCallback {
	private final XLogger log = XLoggerFactory.getXLogger(getClass());
	private final ResultHandler<JSONResponse> handler;
	/**
	 * Not final: setContext can swap it, but never for null, so context() never returns null.
	 */
	private RequestContext context;
	
	public IAPCallback(ResultHandler<JSONResponse> handler) {
		this.handler = handler;
		this.context = new RequestContext();
	}
	
	public RequestContext context() {
		return this.context;
	}
	
	public void setContext(RequestContext context) {
		if(context == null) {
			throw new IllegalArgumentException("context == null");
		}
		this.context = context;
	}
	
	@Override
	public void onError(String requestId, String errCode, String errMsg) {
		log.entry(requestId, errCode, errMsg);
		final String m = String.format(Locale.ENGLISH, "Server error: %s", errCode);
		// The setters are chained, which relies on each RequestContext setter returning the
		// context.
		context()
			.setRequestId(requestId)
			.setErrorCode(errCode)
			.setResponse(errMsg);
		Exception ex = new RequestFailedException(m).setContext(this.context);
		handler.onError(ex);
	}
	
	@Override
	public void onResponse(IapResponse response) {
		final String content = response.getContentToString();
		log.entry(content);
		// The raw body is stored before any checks, so every failure below carries it.
		context().setResponse(response.getContentToString());
		
		// A null, empty or whitespace-only body fails here and is never passed to Gson.
		if(content == null || content.trim().isEmpty()) {
			handler.onError(new RequestFailedException("No content").setContext(context()));
			return;
		}
		
		JSONResponse r;
		
		try {
			Gson gson = new Gson();
			r = gson.fromJson(content, JSONResponse.class);
			r.validate();
		} catch(JsonSyntaxException ex) {
			String m = "Failed to parse JSON response";
			log.warn(m);
			Exception failure = new RequestFailedException(m, ex).setContext(context());
			handler.onError(failure);
			return;
		} catch(JSONResponse.InvalidDataException ex) {
			String m = "Invalid server response";
			log.warn(m);
			Exception failure = new RequestFailedException(m, ex).setContext(context());
			handler.onError(failure);
			return;
		}
		
		// A nonzero code is a failure unless the method is "purchase", where the response still
		// goes to onResult. A missing or non-numeric code reads as -1: code "abc" with method
		// "request_product_info" takes this branch with error code "-1".
		if(r.getResult().getCode() != 0 && !r.getMethod().equals("purchase")) {
			final String m = String.format("Server error: %s", r.getResult().getMessage());
			log.warn(m);
			String code = Integer.toString(r.getResult().getCode());
			context().setErrorCode(code);
			Exception ex = new RequestFailedException(m).setContext(context());
			handler.onError(ex);
		} else {
			handler.onResult(r);
			handler.onDone();
		}
	}
}
