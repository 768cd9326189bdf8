/*
 * Tracks receivers registered with LocalBroadcastManager so they can be removed one at a time or
 * all at once. Instances are cached per key object in a static map, and getInstance() uses a
 * private default key. registerReceiver records the receiver and returns a Disposable that
 * unregisters it. unregisterAll unregisters whatever is still recorded and logs each one as a
 * possible leak.
 */
package com.nordanix.plugins.aads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Utility class to manage registration of broadcast receivers with {@link LocalBroadcastManager}. This class
 * keeps track of registered receivers in a WeakHashMap. As soon as {@code unregisterAll()} is called, all
 * receivers that are still registered will be unregistered and logged as possible leaks.
 */
public class LocalBroadcastManagerUtil {

    private static final XLogger _log = XLoggerFactory.getXLogger(LocalBroadcastManagerUtil.class);

    private static final Object DEFAULT_KEY = new Object();
    private static final Map<Object, LocalBroadcastManagerUtil> sManagers = new HashMap<>();

    /**
     * Used as a weak set: the values are always null and only the keys matter.
     */
    private final Map<BroadcastReceiver, Object> _receivers = new WeakHashMap<>();
    /**
     * Set from the context on every registration and null until the first one, which is why
     * unregisterAll skips its work while it is null.
     */
    private LocalBroadcastManager _lbm;

    public class Disposable {

        private BroadcastReceiver _receiver;

        private Disposable(BroadcastReceiver receiver) {
            _receiver = receiver;
        }

        public void dispose() {
            if (_receiver != null) {
                synchronized (_receivers) {
                    _receivers.remove(_receiver);
                }
                _lbm.unregisterReceiver(_receiver);
                // Nulling the receiver makes a second dispose call do nothing.
                _receiver = null;
            }

        }
    }

    public static LocalBroadcastManagerUtil getInstance() {
        return getInstance(DEFAULT_KEY);
    }

    public static LocalBroadcastManagerUtil getInstance(Object key) {

        // DEFAULT_KEY doubles as the lock that guards sManagers, since HashMap is not thread-safe.
        synchronized (DEFAULT_KEY) {
            LocalBroadcastManagerUtil ret = sManagers.get(key);
            if (ret == null) {
                ret = new LocalBroadcastManagerUtil();
                sManagers.put(key, ret);
            }

            return ret;
        }
    }

    private LocalBroadcastManagerUtil() {

    }

    public void unregisterAll() {
        if (_lbm != null) {
            synchronized (_receivers) {
                for (BroadcastReceiver receiver : _receivers.keySet()) {
                    _log.debug("Unregistering {} - leaked?", receiver);
                    _lbm.unregisterReceiver(receiver);
                }
                _receivers.clear();
            }
        }
    }

    public Disposable registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        _lbm = LocalBroadcastManager.getInstance(context);

        synchronized (_receivers) {
            _receivers.put(receiver, null);
        }
        _lbm.registerReceiver(receiver, filter);

        return new Disposable(receiver);
    }
}
