/*
 * Gives the store implementation the current Unity activity and a properties reader built from the
 * application context and the dynamic properties file. getCurrentActivity throws
 * IllegalStateException when UnityPlayer.currentActivity is null, and because the constructor
 * calls it, construction fails the same way.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import android.app.Activity;

import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;
import com.nordanix.plugins.ainapppurchase.common.PropertiesHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class UnityAInAppPurchasePlatformEnvironment implements AInAppPurchasePlatformEnvironment
{
	private PropertiesReader properties;

	public UnityAInAppPurchasePlatformEnvironment(File dynamicProperties)
	{
		this.properties = new PropertiesHelper(getCurrentActivity().getApplicationContext(), dynamicProperties);
	}

	@Override
	public Activity getCurrentActivity()
	{
		// The activity is read again on every call, so a replaced Unity activity is picked up.
		Activity ret = UnityPlayer.currentActivity;
		if (ret == null)
		{
			throw new IllegalStateException("Unity activity is dead");
		}
		return ret;
	}

	@Override
	public PropertiesReader getBuildProperties()
	{
		return properties;
	}
}
