/*
 * Gives the store code the activity in front and the build's properties.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

public interface AInAppPurchasePlatformEnvironment {
	Activity getCurrentActivity();

	PropertiesReader getBuildProperties();
}
