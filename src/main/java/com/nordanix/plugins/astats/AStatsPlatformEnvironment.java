/*
 * Lets plugin code ask the host for its current Android activity.
 */
package com.nordanix.plugins.astats;

import android.app.Activity;

public interface AStatsPlatformEnvironment {
	public Activity getCurrentActivity();
}
