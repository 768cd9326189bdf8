package com.nordanix.plugins.ainapppurchase;

import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;

/**
 * Makes the store named by appStoreType: "google" (Google Play).
 */
public class AInAppPurchaseFactory {
	public static AInAppPurchase newAInAppPurchase(AInAppPurchasePlatformEnvironment env, AInAppPurchaseCallbacks callbacks,
			String appStoreType, String googleBasePublicKey, boolean shouldTag, String testMode) {
		if ("google".equals(appStoreType)) {
			return new GoogleIAP(env, callbacks, googleBasePublicKey);
		}
		throw new IllegalArgumentException("Unknown appStoreType: " + appStoreType);
	}
}
