/*
 * Unity-facing facade over the store implementation. The constructor builds the platform
 * environment, the callbacks bound to a Unity game object name, and the implementation from the
 * factory. init must run before destroy: it clears receivers left by an earlier instance under
 * this class's key, then registers a receiver that feeds relayed activity results into the
 * implementation, and only then starts the implementation. The getPrice, getTitle, getDescription
 * and getType getters read the item cache that the callbacks fill when a store query succeeds.
 * Integer purchase types from Unity are turned into InAppPurchaseType with fromInt.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Arrays;

public class UnityAInAppPurchase
{
	private final AInAppPurchase _impl;
	private final UnityAInAppPurchaseCallbacks _callbacks;
	private final AInAppPurchasePlatformEnvironment _platformEnvironment;

	private LocalBroadcastManagerUtil.Disposable _broadcastDisposer;

	public UnityAInAppPurchase(String callbackReceiverObjectName, String appStoreType, boolean shouldTag, String googleBasePublicKey,
			String dynamicPropertiesPath, String testMode)
	{
		// Building the environment calls getCurrentActivity, so construction throws
		// IllegalStateException when Unity has no current activity.
		_platformEnvironment = new UnityAInAppPurchasePlatformEnvironment(new File(dynamicPropertiesPath));
		_callbacks = new UnityAInAppPurchaseCallbacks(callbackReceiverObjectName);
		// emptyToNull turns "" into null, so Unity can pass an empty string for no test mode.
		_impl = AInAppPurchaseFactory.newAInAppPurchase(_platformEnvironment, _callbacks, appStoreType, googleBasePublicKey, shouldTag, Strings
				.emptyToNull(testMode));
	}

	public void init()
	{
		LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(UnityAInAppPurchase.class);
		// All instances share the class-keyed registry, so this drops the receiver of any earlier
		// instance that was never destroyed and leaves exactly one listener forwarding results.
		lbm.unregisterAll();
		_broadcastDisposer = lbm.registerReceiver(_platformEnvironment.getCurrentActivity(), new ActivityListenerReceiver(), new IntentFilter(
				"com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT"));

		_impl.init();
	}

	public void destroy()
	{
		_impl.destroy();
		// _broadcastDisposer is only set in init, so destroy requires init to have run first.
		_broadcastDisposer.dispose();
	}

	public void validateSkus(String[] skus, boolean includeSubscriptions)
	{
		_impl.validateSkus(Arrays.asList(skus));
	}

	/**
	 * Results raised via {@link AInAppPurchaseCallbacks#onQueryStoreItemsSuccessful(List, List)} and
	 * {@link AInAppPurchaseCallbacks#onQueryStoreItemsFailed(Throwable)}.
	 */
	public void queryStoreItems(boolean includeSubscriptions, String[] skus)
	{
		_impl.queryStoreItems(Arrays.asList(skus));
	}

	/**
	 * Results raised via {@link AInAppPurchaseCallbacks#onQueryStoreItemsSuccessful(List, List)}.
	 */
	public String getPrice(String sku)
	{
		// getItem is null until a successful store query has reported this sku, and in that case
		// this getter and the next two return null.
		ItemDescription item = _callbacks.getItem(sku);
		return item != null ? item.getPrice() : null;
	}

	/**
	 * Results raised via {@link AInAppPurchaseCallbacks#onQueryStoreItemsSuccessful(List, List)}.
	 */
	public String getTitle(String sku)
	{
		ItemDescription item = _callbacks.getItem(sku);
		return item != null ? item.getTitle() : null;
	}

	/**
	 * Results raised via {@link AInAppPurchaseCallbacks#onQueryStoreItemsSuccessful(List, List)}.
	 */
	public String getDescription(String sku)
	{
		ItemDescription item = _callbacks.getItem(sku);
		return item != null ? item.getDescription() : null;
	}

	/**
	 * Results raised via {@link AInAppPurchaseCallbacks#onQueryStoreItemsSuccessful(List, List)}.
	 */
	public int getType(String sku)
	{
		ItemDescription item = _callbacks.getItem(sku);
		// An sku not yet cached yields the integer code of UNKNOWN rather than null.
		return item != null ? item.getType().toInt() : InAppPurchaseType.UNKNOWN.toInt();
	}

	public boolean areSubscriptionsSupported()
	{
		return _impl.isSupported(StoreCapability.SUBSCRIPTIONS);
	}

	public boolean isQueryStoreItemsSupported()
	{
		return _impl.isSupported(StoreCapability.QUERY_STORE_ITEMS);
	}

	public boolean isUserCanChooseAmountSupported()
	{
		return _impl.isSupported(StoreCapability.USER_CAN_CHOOSE_AMOUNT);
	}

	public String getUserId()
	{
		return _impl.getUserId();
	}

	public void requestPurchase(String productId, int purchaseType, String developerPayload)
	{
		InAppPurchaseType type = InAppPurchaseType.fromInt(purchaseType);
		_impl.requestPurchase(productId, type, developerPayload);
	}

	public void confirm(String token, String sku, int purchaseType)
	{
		InAppPurchaseType type = InAppPurchaseType.fromInt(purchaseType);
		_impl.confirm(token, sku, type);
	}

	public void queryOwnedItems()
	{
		_impl.queryOwnedItems();
	}

	private class ActivityListenerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Missing extras default to 0, and the relayed original intent may be null.
			int requestCode = intent.getIntExtra("requestCode", 0);
			int resultCode = intent.getIntExtra("resultCode", 0);
			Intent originalIntent = intent.getParcelableExtra("data");

			if (_impl != null)
			{
				_impl.onActivityResult(_platformEnvironment.getCurrentActivity(), requestCode, resultCode, originalIntent);
			}
		}
	}
}
