/*
 * Static entry points that add or remove named AndroidActivityListener objects on the activity
 * Unity reports as current, after rejecting null arguments. Each call resolves that activity
 * through the same cast, so it works only while the running activity is a UnityLauncherActivity.
 */
package com.nordanix.plugins.AUnityInstaller;

import com.unity3d.player.UnityPlayer;

public class UnityLauncherActivityHelper {

    public static void addStaticListener(String className) throws ClassNotFoundException {
        if (className == null) {
            throw new IllegalArgumentException("className == null");
        }
        // The listener is built from the class name, and that step can throw
        // ClassNotFoundException; the name also becomes the registration key, so
        // removeListener(className) later drops it.
        addListener(className, AndroidActivityListeners.createStaticListener(className));
    }

    public static void addListener(String name, AndroidActivityListener listener) {
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        UnityLauncherActivity inst = getUnityLauncherActivity();
        inst.addListener(name, listener);
    }

    public static void removeListener(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        UnityLauncherActivity inst = getUnityLauncherActivity();
        inst.removeListener(name);
    }

    private static UnityLauncherActivity getUnityLauncherActivity() {
        // Any other activity class in currentActivity makes this cast throw ClassCastException.
        return (UnityLauncherActivity) UnityPlayer.currentActivity;
    }
}
