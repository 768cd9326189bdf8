// Stand-in for Amazon's In-App Purchasing API v1: a catalogue item, as the test gives it to PurchasingManager.
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String sku;
	private final ItemType itemType;
	private final String price;
	private final String title;
	private final String description;

	public Item(String sku, String price, ItemType itemType, String description, String title) {
		this.sku = sku;
		this.price = price;
		this.itemType = itemType;
		this.description = description;
		this.title = title;
	}

	public String getSku() {
		return sku;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
