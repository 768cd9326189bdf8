// Stand-in for Amazon's In-App Purchasing API v1 (the Appstore is not rebuilt). It serves the user, the catalogue
// and the entitlements the test gives it (at most 100 SKUs per item data request, receipts in pages of pageSize),
// answers unpaid (a purchase fails) unless the test's own pay() made the SKU paid, and answers every request later,
// on the UI thread, through the registered observer, as the SDK does.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager {
	private static final int MAX_SKUS_PER_REQUEST = 100;
	private static final Map<String, Item> catalogue = new HashMap<String, Item>();
	private static final List<Receipt> entitlements = new ArrayList<Receipt>();
	private static final Set<String> paid = new HashSet<String>();
	private static BasePurchasingObserver observer;
	private static int requests, tokens;
	public static boolean sandbox;
	public static String userId; // null: nobody is signed in to the Appstore, so the user id request fails
	public static int pageSize = 100;

	public static synchronized void reset() {
		catalogue.clear();
		entitlements.clear();
		paid.clear();
		sandbox = false;
		userId = null;
		pageSize = 100;
		requests = tokens = 0;
	}

	public static synchronized void addItem(Item item) {
		catalogue.put(item.getSku(), item);
	}

	public static synchronized void pay(String sku) {
		paid.add(sku);
	}

	/** An entitlement or subscription the user bought earlier. */
	public static synchronized Receipt own(String sku) {
		Receipt receipt = new Receipt(sku, catalogue.get(sku).getItemType(), "purchase" + (++tokens));
		entitlements.add(receipt);
		return receipt;
	}

	private static String answerLater(String requestId, Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
		return requestId;
	}

	public static synchronized void registerObserver(final BasePurchasingObserver o) {
		observer = o;
		final boolean isSandbox = sandbox;
		answerLater(null, () -> o.onSdkAvailable(isSandbox));
	}

	public static synchronized String initiateGetUserIdRequest() {
		final BasePurchasingObserver o = observer;
		final String user = userId, id = "request" + (++requests);
		return answerLater(id, () -> o.onGetUserIdResponse(new GetUserIdResponse(id, user == null
				? GetUserIdResponse.GetUserIdRequestStatus.FAILED : GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, user)));
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, catalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		final ItemDataResponse.ItemDataRequestStatus status = skus.size() > MAX_SKUS_PER_REQUEST
				? ItemDataResponse.ItemDataRequestStatus.FAILED : unavailable.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		final BasePurchasingObserver o = observer;
		final String id = "request" + (++requests);
		return answerLater(id, () -> o.onItemDataResponse(new ItemDataResponse(id, unavailable, status, items)));
	}

	/**
	 * Where the Appstore shows its own purchase screen for the user to pay, this stub decides at
	 * once. A catalogue SKU that is not already owned succeeds only if pay() marked it, and
	 * paid.remove uses that mark up, so a second purchase without another pay() ends FAILED.
	 */
	public static synchronized String initiatePurchaseRequest(String sku) {
		Item item = catalogue.get(sku);
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		Receipt receipt = null;
		if (item == null) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (item.getItemType() != Item.ItemType.CONSUMABLE && owns(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else if (!paid.remove(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else if (item.getItemType() == Item.ItemType.CONSUMABLE) {
			receipt = new Receipt(sku, item.getItemType(), "purchase" + (++tokens));
		} else {
			receipt = own(sku);
		}
		final String id = "request" + (++requests);
		final PurchaseResponse response = new PurchaseResponse(id, status, receipt);
		final BasePurchasingObserver o = observer;
		return answerLater(id, () -> o.onPurchaseResponse(response));
	}

	private static boolean owns(String sku) {
		for (Receipt r : entitlements) {
			if (r.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		int end = Math.min(offset.index + pageSize, entitlements.size());
		final String id = "request" + (++requests);
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				new LinkedHashSet<Receipt>(entitlements.subList(offset.index, end)), new Offset(end),
				end < entitlements.size());
		final BasePurchasingObserver o = observer;
		return answerLater(id, () -> o.onPurchaseUpdatesResponse(response));
	}
}
