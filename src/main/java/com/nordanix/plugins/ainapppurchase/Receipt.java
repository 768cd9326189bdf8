/*
 * Mutable record of one purchase, filled through setters and passed to the success callbacks.
 * Every field starts as null or 0 except the type.
 */
package com.nordanix.plugins.ainapppurchase;

public class Receipt {
	private String token;
	private String sku;
	private String developerPayload;
	private String data;
	private String signature;
	/**
	 * Starts as UNKNOWN, so getType returns null only after setType(null).
	 */
	private InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
	/**
	 * Stays 0 unless set; PurchaseStatus sets it from Fortumo's credit amount.
	 */
	private int amount;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public void setDeveloperPayload(String developerPayload) {
		this.developerPayload = developerPayload;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public InAppPurchaseType getType() {
		return type;
	}

	public void setType(InAppPurchaseType type) {
		this.type = type;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}
