/*
 * Keeps one registry per key of receivers registered with the Android LocalBroadcastManager, so
 * that they can be unregistered in a single call. getInstance hands out a shared instance per key
 * from a static map. registerReceiver records the receiver and registers it, then returns a
 * Disposable that removes and unregisters that one receiver. unregisterAll unregisters every
 * receiver still recorded.
 */
package com.nordanix.plugins.ainapppurchase.unity;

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
 * Keeps track of receivers registered through {@link LocalBroadcastManager} so they can be unregistered together.
 * One instance exists per key.
 */
public class LocalBroadcastManagerUtil
{
	private final XLogger _log = XLoggerFactory.getXLogger(LocalBroadcastManagerUtil.class);

	private static final Object DEFAULT_KEY = new Object();
	/**
	 * Entries are added on first request for a tag and never removed, so each tag keeps its
	 * instance for the life of the process.
	 */
	private static final Map<Object, LocalBroadcastManagerUtil> sManagers = new HashMap<Object, LocalBroadcastManagerUtil>();

	/**
	 * Only the keys matter and every value is null; weak keys let an entry drop out once nothing
	 * else references the receiver.
	 */
	private final Map<BroadcastReceiver, Object> _receivers = new WeakHashMap<BroadcastReceiver, Object>();
	/**
	 * Set on every registerReceiver call and null until the first one, so unregisterAll before any
	 * registration does nothing.
	 */
	private LocalBroadcastManager _lbm;

	private LocalBroadcastManagerUtil()
	{
	}

	public static LocalBroadcastManagerUtil getInstance()
	{
		return getInstance(DEFAULT_KEY);
	}

	public static LocalBroadcastManagerUtil getInstance(Object tag)
	{
		// Locking on DEFAULT_KEY makes lookup and insert one step, so two callers with the same
		// tag get the same instance.
		synchronized (DEFAULT_KEY)
		{
			LocalBroadcastManagerUtil ret = sManagers.get(tag);
			if (ret == null)
			{
				ret = new LocalBroadcastManagerUtil();
				sManagers.put(tag, ret);
			}

			return ret;
		}
	}

	public void unregisterAll()
	{
		if (_lbm != null)
		{
			synchronized (_receivers)
			{
				for (BroadcastReceiver receiver : _receivers.keySet())
				{
					_log.debug("Unregistering {} - leaked?", receiver);
					_lbm.unregisterReceiver(receiver);
				}
				// Clearing after the loop rather than removing inside it avoids modifying the key
				// set while iterating it.
				_receivers.clear();
			}
		}
	}

	public Disposable registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		_lbm = LocalBroadcastManager.getInstance(context);
		synchronized (_receivers)
		{
			_receivers.put(receiver, null);
		}
		_lbm.registerReceiver(receiver, filter);

		return new Disposable(receiver);
	}

	public class Disposable
	{
		private final BroadcastReceiver _receiver;

		private Disposable(BroadcastReceiver r)
		{
			_receiver = r;
		}

		public void dispose()
		{
			synchronized (_receivers)
			{
				// Removing from the map first keeps a later unregisterAll from unregistering this
				// receiver a second time.
				_receivers.remove(_receiver);
			}
			_lbm.unregisterReceiver(_receiver);
		}
	}
}
