/*
 * Gives the social plugins the activity they work in.
 */
package com.nordanix.plugins.asocial;

import android.app.Activity;

public interface ASocialPlatformEnvironment {
	public Activity getCurrentActivity();
}
