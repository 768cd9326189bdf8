/*
 * Most requests have a success and a failure callback. Purchase results carry a ResponseOrigin
 * that tells whether they answer a purchase, an owned-items query or a server notification.
 * Owned-item results come with a list of per-item errors.
 */
package com.nordanix.plugins.ainapppurchase;

import java.util.List;

/**
 * What a store reports back to the game.
 */
public abstract class AInAppPurchaseCallbacks {
	public abstract void onConnected();

	public abstract void onFailed(Throwable failure);

	public abstract void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);

	public abstract void onPurchasePending(String token, String sku, ResponseOrigin origin);

	public abstract void onPurchaseCancelled(String sku);

	public abstract void onPurchaseFailed(Throwable failure, String token, String sku, ResponseOrigin origin);

	public abstract void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors);

	public abstract void onQueryOwnedItemsFailed(Throwable failure);

	public abstract void onQueryStoreItemsSuccessful(List<String> requestedSkus, List<ItemDescription> items);

	public abstract void onQueryStoreItemsFailed(Throwable failure);
}
