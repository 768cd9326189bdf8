/*
 * Builds a JSON request string of the form {"method": ..., "param": {"appid": ..., "action": ...,
 * "product_id": [...]}} from values given through setters. The action and product_id entries are
 * written only when set. The build method validates first, so a null method or appId throws
 * IllegalStateException before any JSON is written.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

final class JSONRequestBuilder {
	private final XLogger log = XLoggerFactory.getXLogger(getClass());
	private String method;
	private String appId;
	private String action;
	private List<String> products;
	
	/**
	 * A JSONException is logged and swallowed, so this returns null rather than throwing, and
	 * callers must expect a null string.
	 */
	public String build() throws IllegalStateException {
		validate();
		String s = null;
		try {
			JSONStringer stringer = new JSONStringer()
				.object()
				.key("method").value(method)
				.key("param")
				.object()
					.key("appid").value(appId);
			
			if(action != null) {
		        stringer.key("action").value(action);
            }
            
            // An empty list still writes "product_id": [], because only null skips the key.
            if(products != null) {
            	stringer.key("product_id").array();
            	for(String product : products) {
            		stringer.value(product);
            	}
            	stringer.endArray();
            }
            
			// The first endObject closes "param" and the second closes the outer object, matching
			// the two object() calls above.
			stringer
					.endObject()
				    .endObject();
			s = stringer.toString();
		} catch (JSONException e) {
			log.error("Failed to build JSON", e);
		}
		
		return s;
	}
	
	public String getMethod() {
		return method;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getAction() {
		return action;
	}
	
	public List<String> getProducts() {
		return products;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setProducts(List<String> products) {
		this.products = products;
	}
	
	/**
	 * Only method and appId are required; action and products may stay null.
	 */
	private void validate() throws IllegalStateException {
		if(this.method == null) {
			throw new IllegalStateException("method == null");
		}
		if(this.appId == null) {
			throw new IllegalStateException("appId == null");
		}
	}
}
