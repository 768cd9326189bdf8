// Stand-in for SK planet's T store IAP plugin (the store and its server are not rebuilt). It serves the products and
// the purchase history the test gives it (at most 40 products per info request), answers unpaid (the payment ends
// with code 9100, cancelled) unless the test's own pay() made the product paid, and answers each request later, on
// the UI thread, through its callback. The returned Bundle holds the request id and the client's result code: a
// request sent while another one runs is refused there.
package com.skplanet.dodo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {
	public static final String EXTRA_REQUEST_ID = "request_id", EXTRA_RESULT_CODE = "result_code",
			EXTRA_RESULT_MESSAGE = "result_message";
	public static final int CLIENT_BUSY = 1;
	private static final int MAX_PRODUCTS_PER_INFO_REQUEST = 40;
	private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private static final Set<String> owned = new LinkedHashSet<String>();
	private static final Set<String> paid = new HashSet<String>();
	private static int requests;
	public static String mode;
	/** What the server replies to the next request in place of its answer, when a test sets it. */
	public static String nextReply;
	private boolean running;

	public interface RequestCallback {
		void onResponse(IapResponse response);

		void onError(String requestId, String errorCode, String errorMessage);
	}

	public static synchronized void reset() {
		products.clear();
		owned.clear();
		paid.clear();
		requests = 0;
		mode = null;
		nextReply = null;
	}

	/** A product of the catalogue; kind is "consumable" or "non-consumable". */
	public static synchronized void addProduct(String id, String name, String price, String kind) throws JSONException {
		products.put(id, new JSONObject().put("id", id).put("name", name).put("price", price).put("kind", kind));
	}

	public static synchronized void pay(String productId) {
		paid.add(productId);
	}

	public static synchronized void own(String productId) {
		owned.add(productId);
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		IapPlugin.mode = mode;
		return new IapPlugin();
	}

	public void exit() {
	}

	public Bundle sendCommandRequest(String json, RequestCallback callback) {
		try {
			JSONObject request = new JSONObject(json);
			JSONObject param = request.getJSONObject("param");
			JSONArray ids = param.optJSONArray("product_id");
			return send(request.getString("method"), ids == null ? new JSONArray() : ids, param.optString("action"), callback);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Bundle sendPaymentRequest(String params, RequestCallback callback) {
		Uri uri = Uri.parse("?" + params);
		return send("purchase", new JSONArray().put(uri.getQueryParameter("product_id")), null, callback);
	}

	private synchronized Bundle send(final String method, JSONArray ids, String action, final RequestCallback callback) {
		final String requestId = "request" + (++requests);
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_REQUEST_ID, requestId);
		if (running) {
			bundle.putInt(EXTRA_RESULT_CODE, CLIENT_BUSY);
			bundle.putString(EXTRA_RESULT_MESSAGE, "Another request is running");
			return bundle;
		}
		running = true;
		bundle.putInt(EXTRA_RESULT_CODE, 0);
		final String reply;
		try {
			reply = nextReply != null ? nextReply : new JSONObject().put("api_version", "1").put("identifier", requestId).put("method", method)
					.put("result", serve(method, ids, action)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		nextReply = null;
		new Handler(Looper.getMainLooper()).post(() -> {
			synchronized (IapPlugin.this) {
				running = false;
			}
			callback.onResponse(new IapResponse(reply));
		});
		return bundle;
	}

	private static synchronized JSONObject serve(String method, JSONArray ids, String action) throws JSONException {
		JSONObject result = new JSONObject().put("code", "0000").put("message", "OK");
		JSONArray answer = new JSONArray();
		if (method.equals("request_product_info")) {
			if (ids.length() > MAX_PRODUCTS_PER_INFO_REQUEST) {
				return result.put("code", "9001").put("message", "Too many products");
			}
			for (int i = 0; i < ids.length(); i++) {
				if (products.containsKey(ids.getString(i))) {
					answer.put(products.get(ids.getString(i)));
				}
			}
		} else if (method.equals("request_purchase_history")) {
			for (String id : owned) {
				answer.put(new JSONObject().put("id", id).put("kind", products.get(id).getString("kind")).put("validity", 1));
			}
		} else if (method.equals("change_product_properties") && "subtract_points".equals(action)) {
			for (int i = 0; i < ids.length(); i++) {
				boolean consumed = owned.remove(ids.getString(i));
				answer.put(new JSONObject().put("id", ids.getString(i)).put("status", new JSONObject()
						.put("code", consumed ? "0000" : "9300").put("message", consumed ? "OK" : "Not owned")));
			}
		} else if (method.equals("purchase")) {
			String id = ids.getString(0);
			if (!products.containsKey(id)) {
				return result.put("code", "9200").put("message", "Unknown product");
			}
			if (!paid.remove(id)) {
				return result.put("code", "9100").put("message", "Payment cancelled");
			}
			owned.add(id);
			result.put("txid", "TX" + requests).put("receipt", "receipt-" + id + "-" + requests);
			answer.put(new JSONObject().put("id", id));
		} else {
			return result.put("code", "9000").put("message", "Unknown method");
		}
		return result.put("product", answer);
	}
}
