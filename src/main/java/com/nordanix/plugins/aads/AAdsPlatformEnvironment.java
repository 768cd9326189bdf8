/*
 * Gives advertising code the Activity it uses as its Android context.
 */
package com.nordanix.plugins.aads;

import android.app.Activity;

public interface AAdsPlatformEnvironment {
    Activity getCurrentActivity();
}
