/*
 * Wraps MobileAppTracker in static methods for a Unity Android app, and also keeps a cumulative
 * time value and per-event "handled" flags in a private SharedPreferences file. init must run
 * first, with non-empty keys and a current Unity activity. It opens the "astats_mat" preferences
 * and then, on the UI thread, creates the tracker and records an install followed by an open.
 * Until that succeeds, the tracking calls do nothing. Until the preferences are open, the getters
 * return 0 or false and the setters write nothing.
 */
package com.nordanix.plugins.astats.mobileapptracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordanix.plugins.astats.AStats;
import com.nordanix.plugins.astats._amiscutils.AndroidUtils;
import com.mobileapptracker.MobileAppTracker;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The Glu wrapper for MobileAppTracker.
 *
 */
public class MobileAppTrackerGlu
{
  private static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
  private static final String EVENT_PROPERTY_PREFIX = "handled_";
  private static final String TIME_PROPERTY = "time";

  /////////////////////////////////////////////////////////////////////////////
  // Static Fields
  /////////////////////////////////////////////////////////////////////////////

  private static final XLogger log = XLoggerFactory.getXLogger(MobileAppTrackerGlu.class);
  /**
   * Stays null until init's UI-thread callable runs. Every tracking method checks it, so calls
   * made before init, or after a failed init, are dropped without error.
   */
  private static MobileAppTracker mobileAppTracker;
  /**
   * Assigned by init only when both keys are non-empty. It stays assigned even if tracker creation
   * then fails, so persistence can work while tracking does not.
   */
  private static SharedPreferences properties;

  /////////////////////////////////////////////////////////////////////////////
  // Static Methods
  /////////////////////////////////////////////////////////////////////////////

  static public void init(final String packageName, final String conversionKey)
  {
    log.entry(packageName, conversionKey);

    // If either key is empty, both static fields stay unset, which turns off tracking and the
    // preference methods together.
    if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(conversionKey))
    {
      log.warn("***********************************************************");
      log.warn("***********************************************************");
      log.warn("***********************************************************");
      log.warn("**********                WARNING                **********");
      log.warn("***********************************************************");
      log.warn("***********************************************************");
      log.warn("***********************************************************");
      log.warn("MAT is disabled, because no keys were passed in.");
      log.warn("***********************************************************");
      log.warn("***********************************************************");
      log.warn("***********************************************************");
    }
    else
    {
      final Context context = UnityPlayer.currentActivity;

      // This check happens before any field is assigned, so init throws here and leaves the class
      // in its inactive state.
      if (context == null)
      {
        throw new IllegalStateException("No current activity");
      }

      properties = context.getSharedPreferences("astats_mat", Context.MODE_PRIVATE);

      try
      {
        // Blocks the calling thread until the callable has finished on the UI thread. An exception
        // from it is logged below and not rethrown to the caller.
        AndroidUtils.runOnUIThreadBlocking(UnityPlayer.currentActivity, new Callable<Object>()
        {
          @Override
          public Object call()
          {
            mobileAppTracker = new MobileAppTracker(context, ADVERTISER_ID, conversionKey);
            mobileAppTracker.setDebugMode(AStats.isDebug());
            mobileAppTracker.setPackageName(packageName);
            mobileAppTracker.trackInstall();
            // Reads the field assigned a few lines up, so the open is always recorded after the
            // install.
            trackOpens();
            return null;
          }
        });
      }
      catch(Exception e)
      {
        log.error("Failed to initialize MobileAppTracking", e);
      }
    }
  }

  static public void trackOpens()
  {
    log.entry();

    if (mobileAppTracker != null)
    {
      mobileAppTracker.trackAction("open");
    }
  }

  static public void trackAction(final String eventName)
  {
    log.entry(eventName);

    if (mobileAppTracker != null)
    {
      // The empty-name check runs only once a tracker exists. Before init, an empty name is
      // ignored and no exception is thrown.
      if (TextUtils.isEmpty(eventName))
      {
        throw new IllegalArgumentException("eventName cannot be empty");
      }

      mobileAppTracker.trackAction(eventName);
    }
  }

  static public void trackRevenue(final String eventID, final double price,
      final String currency)
  {
    log.entry(eventID, price, currency);

    if (mobileAppTracker != null)
    {
      mobileAppTracker.trackAction(eventID, price, currency);
    }
  }

  static public void trackPurchase(final String eventID, final double price,
      final String currency, final String data, final String signature)
  {
    log.entry(eventID, price, currency, data, signature);

    if (mobileAppTracker != null)
    {
      mobileAppTracker.trackAction(eventID, price, currency, data, signature);
    }
  }

  static public long getCumulativeTime()
  {
    log.entry();

    long ret = 0;

    if (properties != null)
    {
      ret = properties.getLong(TIME_PROPERTY, 0);
    }

    log.exit(ret);
    return ret;
  }

  static public void setCumulativeTime(final long time)
  {
    log.entry(time);

    if (properties != null)
    {
      SharedPreferences.Editor editor = properties.edit();
      editor.putLong(TIME_PROPERTY, time);
      // commit writes synchronously and returns whether it succeeded; that result is ignored here.
      editor.commit();
    }
  }

  static public boolean isEventHandled(final String id)
  {
    log.entry(id);

    boolean ret = false;

    if (properties != null)
    {
      // The key is the prefix plus the id, so id "level5" becomes "handled_level5". A null id
      // becomes "handled_null" through string concatenation.
      String key = getEventPropertyName(id);
      ret = properties.getBoolean(key, false);
    }

    log.exit(ret);
    return ret;
  }

  static public void setEventHandled(final String id, final boolean handled)
  {
    log.entry(id, handled);

    if (properties != null)
    {
      SharedPreferences.Editor editor = properties.edit();
      String key = getEventPropertyName(id);

      if (handled)
      {
        editor.putBoolean(key, true);
      }
      else
      {
        // Removing the key rather than storing false gives the same result from isEventHandled,
        // because its default is false.
        editor.remove(key);
      }

      editor.commit();
    }
  }

  private static String getEventPropertyName(String id)
  {
    return EVENT_PROPERTY_PREFIX + id;
  }
}
