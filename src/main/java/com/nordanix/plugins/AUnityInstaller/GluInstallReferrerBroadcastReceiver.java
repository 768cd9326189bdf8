/*
 * Fans a received broadcast out to other receivers listed in the app's manifest meta-data. On each
 * receive it scans the meta-data for keys starting with a fixed prefix and reads each value as a
 * class name. It then loads each class, builds a fresh instance through its public no-arg
 * constructor and passes it the same context and intent. Unloadable classes are skipped, and
 * construction failures are logged without stopping the loop.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

public class GluInstallReferrerBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Only the prefix matters; the rest of each key is ignored, and its value must be a fully
	 * qualified class name.
	 */
	public static final String INSTALL_REFERRER_PREFIX = "com.nordanix.plugins.installreferrer.";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A set, so a class listed under several keys runs once; HashSet gives no defined call
		// order.
		Set<String> installReferrers = getInstallReferrers(context);

		for (String installReferrer: installReferrers) {
			Class<?> cls;
			try {
				cls = Class.forName(installReferrer);
			} catch (ClassNotFoundException e) {
				// skip classes that cannot be loaded
				continue;
			}

			try {
				callReceiver(cls, context, intent);
			} catch (ConstructorException e) {
				// Logged with the cause, and the loop goes on to the next class.
				String m = String.format("Failed to instantiate %s", installReferrer);
				logError(m, e);
			}
		}
	}

	private void logError(String message) {
		Log.e(getClass().getName(), message);
	}

	private void logError(String message, Throwable throwable) {
		Log.e(getClass().getName(), message, throwable);
	}

	private Set<String> getInstallReferrers(Context context) {
		Set<String> ret = new HashSet<>();

		ApplicationInfo applicationInfo;
		try {
			applicationInfo = context.
					getPackageManager().
					getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			String m = String.format("Failed to find package name: %s", context.getPackageName());
			logError(m, e);

			// Rethrown, so onReceive ends before forwarding to any receiver.
			throw new IllegalStateException(m, e);
		}

		Bundle bundle = applicationInfo.metaData;
		if (bundle == null) {
			// No meta-data at all means nothing is forwarded.
			return ret;
		}
		for (String k : bundle.keySet()) {
			if (k.startsWith(INSTALL_REFERRER_PREFIX)) {
				String className = bundle.getString(k);
				ret.add(className);
			}
		}

		return ret;
	}

	private void callReceiver(Class<?> cls, Context context, Intent intent) throws ConstructorException {
		BroadcastReceiver receiver;
		try {
			// Requires a public no-arg constructor, and the instance must be a BroadcastReceiver.
			Constructor<?> ctor = cls.getConstructor();
			receiver = (BroadcastReceiver) ctor.newInstance();
		} catch (NoSuchMethodException e) {
			String m = String.format("%s's ctor is not found", cls.getName());
			throw new ConstructorException(m, e);
		} catch (InvocationTargetException e) {
			String m = String.format("%s's ctor failed", cls.getName());
			throw new ConstructorException(m, e);
		} catch (InstantiationException e) {
			String m = String.format("%s's ctor failed", cls.getName());
			throw new ConstructorException(m, e);
		} catch (IllegalAccessException e) {
			String m = String.format("%s's ctor failed", cls.getName());
			throw new ConstructorException(m, e);
		}

		// A new instance is built for every broadcast, so none keeps state between calls.
		receiver.onReceive(context, intent);
	}

	/**
	 * Collects the four reflective failure kinds so onReceive catches a single type.
	 */
	private static class ConstructorException extends Exception {
		public ConstructorException(String message, Throwable throwable) {
			super(message, throwable);
		}
	}
}
