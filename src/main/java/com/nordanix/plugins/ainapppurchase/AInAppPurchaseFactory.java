/*
 * Chooses the store by an exact, case-sensitive match on appStoreType. The Google and Amazon
 * stores take the arguments as given. The T store and Fortumo read their product lists from the
 * build properties, which split cuts into entries on "|" and fields on a separator. Any non-null
 * testMode, even an empty one, turns on their test flag, and an unknown type throws
 * IllegalArgumentException.
 */
package com.nordanix.plugins.ainapppurchase;

import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoIAP;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoItemInfo;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the store named by appStoreType: "google" (Google Play), "amazon" (Amazon Appstore), "tstore" (SK planet's
 * T store) or "fortumo". A testMode turns on T store's development mode and Fortumo's debug logging.
 */
public class AInAppPurchaseFactory {
	/**
	 * These keys are looked up in env.getBuildProperties(), not in the arguments.
	 */
	public static final String TSTORE_APP_ID_KEY = "IAP_TSTORE_APP_ID";
	public static final String TSTORE_PRODUCT_IDS_KEY = "IAP_TSTORE_PRODUCT_IDS";
	public static final String FORTUMO_ITEMS_KEY = "IAP_FORTUMO_ITEMS";

	public static AInAppPurchase newAInAppPurchase(AInAppPurchasePlatformEnvironment env, AInAppPurchaseCallbacks callbacks,
			String appStoreType, String googleBasePublicKey, boolean shouldTag, String testMode) {
		PropertiesReader properties = env.getBuildProperties();
		if ("google".equals(appStoreType)) {
			return new GoogleIAP(env, callbacks, googleBasePublicKey);
		} else if ("amazon".equals(appStoreType)) {
			return new AmazonIAP(env, callbacks);
		} else if ("tstore".equals(appStoreType)) {
			// sku=productId|sku=productId...
			Map<String, String> skuMapping = new HashMap<String, String>();
			// "gold=P001|gems=P002" maps gold to P001 and gems to P002. A later entry with the
			// same sku overwrites the earlier one, and an entry without "=" has only one field, so
			// pair[1] throws ArrayIndexOutOfBoundsException.
			for (String[] pair : split(properties.getProperty(TSTORE_PRODUCT_IDS_KEY), "=")) {
				skuMapping.put(pair[0], pair[1]);
			}
			return new TStoreIAP(env, callbacks, properties.getProperty(TSTORE_APP_ID_KEY), skuMapping, testMode != null);
		} else if ("fortumo".equals(appStoreType)) {
			// sku,serviceId,inAppSecret,managed|unmanaged[,productName[,displayString]]|...
			List<FortumoItemInfo> items = new ArrayList<FortumoItemInfo>();
			for (String[] fields : split(properties.getProperty(FORTUMO_ITEMS_KEY), ",")) {
				// Only the exact word "managed" gives a managed item; any other word, including
				// "Managed", gives unmanaged, and an entry with fewer than four fields throws
				// ArrayIndexOutOfBoundsException.
				InAppPurchaseType type = fields[3].equals("managed") ? InAppPurchaseType.INAPPPURCHASE_MANAGED
						: InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
				// The fifth and sixth fields are optional. "coins,123,secret,unmanaged,Coins" has
				// five fields, so the fifth argument is Coins and the sixth is null.
				items.add(new FortumoItemInfo(fields[0], fields[1], fields[2], type, fields.length > 4 ? fields[4] : null, fields.length > 5 ? fields[5] : null, 0));
			}
			return new FortumoIAP(env, callbacks, items, testMode != null);
		}
		throw new IllegalArgumentException("Unknown appStoreType: " + appStoreType);
	}

	/**
	 * A null or blank list gives an empty list, so the store gets no products. Entries are trimmed
	 * but their fields are not. The separator is a regular expression given to String.split, and
	 * trailing empty fields are dropped, so "a,b,c,d," gives four fields.
	 */
	private static List<String[]> split(String list, String fieldSeparator) {
		List<String[]> ret = new ArrayList<String[]>();
		if (list != null && list.trim().length() > 0) {
			for (String entry : list.trim().split("\\|")) {
				ret.add(entry.trim().split(fieldSeparator));
			}
		}
		return ret;
	}
}
