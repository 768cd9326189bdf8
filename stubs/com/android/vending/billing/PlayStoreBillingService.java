// Stand-in for the Play Store's billing service behind IInAppBillingService (the store is not rebuilt). It serves
// the catalogue and the owned items a test gives it, and answers unpaid: the purchase screen ends cancelled unless
// the test's own pay() made that SKU paid. Purchase data is signed (SHA1withRSA) with the private key the test
// gives it, so the app's signature check runs; consumes are recorded. A test binds it in place of the Play Store.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	public static final int OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2, ITEM_UNAVAILABLE = 4,
			DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
	private static final int MAX_SKUS_PER_QUERY = 20;

	private final Context context;
	private final PrivateKey key;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
	private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> sku, type, data, signature
	private final Set<String> paid = new HashSet<>();
	private String[] buyRequest; // sku, payload of the purchase screen shown
	private int orders;
	public final List<String> consumed = new ArrayList<>();
	public int consumeRequests;
	public int pageSize = 100;
	public boolean online = true;

	public PlayStoreBillingService(Context context, PrivateKey key) {
		this.context = context;
		this.key = key;
	}

	public synchronized void addItem(String sku, String type, String title, String description, String price)
			throws Exception {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
				.put("description", description).put("price", price));
	}

	public synchronized void pay(String sku) {
		paid.add(sku);
	}

	/** An item the user bought earlier; answers its purchase token. */
	public synchronized String own(String sku, String developerPayload) throws Exception {
		String token = "token" + (++orders);
		String data = new JSONObject().put("orderId", "order" + orders).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		owned.put(token, new String[] { sku, catalogue.get(sku).getString("type"), data,
				Base64.encodeToString(signature.sign(), Base64.NO_WRAP) });
		return token;
	}

	/** The user closes the purchase screen; answers what the screen gives back to the app. */
	public synchronized Instrumentation.ActivityResult finishPurchase() throws Exception {
		Intent data = new Intent();
		String sku = buyRequest[0];
		// Unlike the Play Store, where the user pays on its screen, only a SKU marked by pay()
		// succeeds here. The mark is used up, so a repeat purchase without another pay() ends
		// cancelled.
		if (!paid.remove(sku)) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", USER_CANCELED));
		}
		String[] purchase = owned.get(own(sku, buyRequest[1]));
		data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase[2])
				.putExtra("INAPP_DATA_SIGNATURE", purchase[3]);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private static Bundle answer(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}

	/**
	 * Answers OK for any apiVersion and type while online, whereas the Play Store answers
	 * BILLING_UNAVAILABLE (3) for an API version it does not support.
	 */
	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return online ? OK : SERVICE_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (!online || skus.size() > MAX_SKUS_PER_QUERY) {
			return answer(online ? DEVELOPER_ERROR : SERVICE_UNAVAILABLE);
		}
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skus) {
			JSONObject item = catalogue.get(sku);
			if (item != null && item.optString("type").equals(type)) {
				details.add(item.toString());
			}
		}
		Bundle b = answer(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!online) {
			return answer(SERVICE_UNAVAILABLE);
		}
		JSONObject item = catalogue.get(sku);
		if (item == null || !item.optString("type").equals(type)) {
			return answer(ITEM_UNAVAILABLE);
		}
		for (String[] purchase : owned.values()) {
			if (purchase[0].equals(sku)) {
				return answer(ITEM_ALREADY_OWNED);
			}
		}
		buyRequest = new String[] { sku, developerPayload };
		Bundle b = answer(OK);
		// This PendingIntent only starts whatever handles the PURCHASE action, not the Play
		// Store's purchase screen. finishPurchase gives that screen's result.
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!online) {
			return answer(SERVICE_UNAVAILABLE);
		}
		List<String[]> ofType = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			if (purchase[1].equals(type)) {
				ofType.add(purchase);
			}
		}
		// Here the continuation token is just the index of the next purchase, whereas the Play
		// Store's token is opaque.
		int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int end = Math.min(start + pageSize, ofType.size());
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] purchase : ofType.subList(start, end)) {
			skus.add(purchase[0]);
			data.add(purchase[2]);
			signatures.add(purchase[3]);
		}
		Bundle b = answer(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (end < ofType.size()) {
			b.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(end));
		}
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		consumeRequests++;
		if (!online) {
			return SERVICE_UNAVAILABLE;
		}
		if (owned.remove(purchaseToken) == null) {
			return ITEM_NOT_OWNED;
		}
		consumed.add(purchaseToken);
		return OK;
	}
}
