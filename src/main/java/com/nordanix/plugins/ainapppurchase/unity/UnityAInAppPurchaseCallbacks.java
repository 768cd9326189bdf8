/*
 * Passes each purchase event to a Unity game object by name through UnitySendMessage. Multi-field
 * payloads are joined with "|", and a null field becomes an empty segment. Store query results are
 * also cached by sku for UnityAInAppPurchase's getters. Owned-item query failures and per-item
 * errors are only logged.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.common.ReceiptRejectedException;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Forwards purchase callbacks to a Unity game object via
 * {@link UnityPlayer#UnitySendMessage(String, String, String) SendMessage()}.
 */
public class UnityAInAppPurchaseCallbacks extends AInAppPurchaseCallbacks
{
	private final XLogger _log = XLoggerFactory.getXLogger(getClass());

	private final String _gameObject;
	/**
	 * Entries are replaced per sku by later query results and never removed.
	 */
	private final Map<String, ItemDescription> _items;

	public UnityAInAppPurchaseCallbacks(String gameObject)
	{
		_gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
		_items = new HashMap<String, ItemDescription>();
	}

	private static Joiner getArgumentJoiner()
	{
		// Nulls become empty segments so field positions stay fixed, e.g. join("t", null, 2) gives
		// "t||2".
		return Joiner.on("|").useForNull("");
	}

	private static String serializeReceipt(Receipt receipt, ResponseOrigin origin)
	{
		// Field order is token, sku, payload, data, signature, type code, amount, origin ordinal;
		// a receiver splitting on "|" must read them in this order, and reordering ResponseOrigin
		// changes the ordinals sent.
		return getArgumentJoiner().join(receipt.getToken(), receipt.getSku(), receipt.getDeveloperPayload(), receipt.getData(),
				receipt.getSignature(), receipt.getType().toInt(), receipt.getAmount(), origin.ordinal());
	}

	public ItemDescription getItem(String sku)
	{
		return _items.get(sku);
	}

	// ~~~ Connectivity callbacks

	@Override
	public void onConnected()
	{
		sendToUnity("OnInAppPurchaseConnected", null);
	}

	@Override
	public void onFailed(Throwable failure)
	{
		sendToUnity("OnInAppPurchaseFailed", failure.getMessage());
	}

	// ~~~ Purchase callbacks

	@Override
	public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin)
	{
		String message = serializeReceipt(receipt, origin);
		sendToUnity("OnInAppPurchasePurchaseSuccessful", message);
	}

	@Override
	public void onPurchasePending(String token, String sku, ResponseOrigin origin)
	{
		String message = getArgumentJoiner().join(token, sku, origin.ordinal());
		sendToUnity("OnInAppPurchasePurchasePending", message);
	}

	@Override
	public void onPurchaseCancelled(String sku)
	{
		sendToUnity("OnInAppPurchasePurchaseCancelled", Strings.nullToEmpty(sku));
	}

	@Override
	public void onPurchaseFailed(Throwable failure, String token, String sku, ResponseOrigin origin)
	{
		_log.warn("onPurchaseFailed {}, {}, {}: {}", token, sku, origin, failure);

		// A rejected receipt goes to its own Unity method with the full serialized receipt; any
		// other failure sends message|token|sku|origin.
		if (failure instanceof ReceiptRejectedException)
		{
			Receipt receipt = ((ReceiptRejectedException) failure).getReceipt();
			String message = serializeReceipt(receipt, origin);
			sendToUnity("OnInAppPurchasePurchaseRejected", message);
		}
		else
		{
			String message = getArgumentJoiner().join(failure.getMessage(), token, sku, origin.ordinal());
			sendToUnity("OnInAppPurchasePurchaseFailed", message);
		}
	}

	// ~~~ Query owned items callbacks

	@Override
	public void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors)
	{
		// Per-item errors are only logged and do not stop the owned receipts from being reported.
		for (Throwable throwable : errors)
		{
			_log.warn("onQueryOwnedItemsSuccessful: {}", throwable);
		}

		// One message is sent per receipt, so an empty list sends nothing, and the origin is
		// always OWNED_ITEMS_QUERY.
		for (Receipt r : ownedItems)
		{
			String message = serializeReceipt(r, ResponseOrigin.OWNED_ITEMS_QUERY);
			sendToUnity("OnInAppPurchaseQueryOwnedItemsSuccessful", message);
		}
	}

	@Override
	public void onQueryOwnedItemsFailed(Throwable failure)
	{
		// Unity gets no message for this failure.
		_log.warn("onQueryOwnedItemsFailed: {}", failure);
	}

	// ~~~ Query store items callbacks

	@Override
	public void onQueryStoreItemsSuccessful(List<String> requestedSkus, List<ItemDescription> items)
	{
		for (ItemDescription item : items)
		{
			// The cache is filled before the message goes out, so getters called in response find
			// the new items.
			_items.put(item.getSku(), item);
		}

		// The requested skus are sent rather than the skus found, e.g. ["a","b"] becomes "a|b".
		String message = getArgumentJoiner().join(requestedSkus);
		sendToUnity("OnInAppPurchaseQueryStoreItemsSuccessful", message);
	}

	@Override
	public void onQueryStoreItemsFailed(Throwable failure)
	{
		_log.warn("onQueryStoreItemsFailed: {}", failure);
		sendToUnity("OnInAppPurchaseQueryStoreItemsFailed", failure.getMessage());
	}

	private void sendToUnity(String callbackMethod, String message)
	{
		_log.debug("UnitySendMessage {}: {}", callbackMethod, message);
		// A null message is sent as an empty string.
		UnityPlayer.UnitySendMessage(_gameObject, callbackMethod, Strings.nullToEmpty(message));
	}
}
