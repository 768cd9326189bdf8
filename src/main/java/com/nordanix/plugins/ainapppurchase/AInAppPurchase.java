/*
 * Callers init the store, validate or query SKUs, request purchases, confirm them by token, SKU
 * and type, and list owned items. Activity results must be forwarded through onActivityResult.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * A store's in-app purchases. Results are raised through {@link AInAppPurchaseCallbacks}.
 */
public interface AInAppPurchase {
	void init();

	void destroy();

	void validateSkus(List<String> skus);

	boolean isSupported(StoreCapability capability);

	String getUserId();

	void queryStoreItems(List<String> skus);

	void requestPurchase(String sku, InAppPurchaseType type, String developerPayload);

	void confirm(String token, String sku, InAppPurchaseType type);

	void queryOwnedItems();

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
