/*
 * Holds one store item as a store query returns it. All fields are final and set once by the
 * constructor. The price is kept as an unparsed String.
 */
package com.nordanix.plugins.ainapppurchase;

public class ItemDescription {
	private final String sku;
	private final String title;
	private final String description;
	private final InAppPurchaseType type;
	private final String price;

	public ItemDescription(String sku, String title, String description, InAppPurchaseType type, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.type = type;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public InAppPurchaseType getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}
}
