/*
 * Forwards app analytics events to a remote tracking endpoint through one shared
 * NanigansTrackEvent handle held in static state. init must run first. It stores the platform
 * environment and picks the user id, falling back to the device's Android ID. It then reads the
 * app id string resource, builds the handle and sends install and visit events. Each trackEvent
 * overload turns its arguments into a request on the handle and passes the returned Future to
 * logFutureResult, which waits for and logs the outcome on a separate thread only in debug mode.
 */
package com.nordanix.plugins.astats.nanigans;

import android.provider.Settings;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GluNanigans
{
  // name of the string to get facebook id
  private static String FB_APP_ID_STRING_ID = "fb_app_id";

  private static final XLogger mLogger = XLoggerFactory.getXLogger(GluNanigans.class);
  /**
   * Stays null until init runs, so any trackEvent call before then only logs an error and sends
   * nothing.
   */
  private static NanigansTrackEvent mNanigansTrackEventHandle;
  private static AStatsPlatformEnvironment mPlatformEnvironment;
  private static String mUId = "";
  private static boolean mIsDebug = false;

  static public void init(String gaUID, AStatsPlatformEnvironment platformEnvironment, final boolean isFirstLaunch, boolean isDebug)
  {
    mLogger.entry(platformEnvironment,isFirstLaunch,isDebug);

    // The environment must be stored before the resource lookup below, because
    // getStringResourceFromStringId reads mPlatformEnvironment rather than taking it as an
    // argument.
    GluNanigans.mPlatformEnvironment = platformEnvironment;
    GluNanigans.mIsDebug = isDebug;
    GluNanigans.mUId = gaUID;

    // A null or empty caller id is replaced by the Android ID, read through the current activity's
    // content resolver, so requests still carry a device-based user id.
    if (GluNanigans.mUId == null ||  GluNanigans.mUId.equals(""))
    {
        GluNanigans.mUId = Settings.Secure.getString(platformEnvironment.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        mLogger.debug("uid is empty, setting it to android id {}", GluNanigans.mUId);
    }

    // connect to Nanigans; events are sent straight to nanigans.
    GluNanigans.mNanigansTrackEventHandle= new NanigansTrackEvent( platformEnvironment, getStringResourceFromStringId(GluNanigans.FB_APP_ID_STRING_ID));
    // send event for 'app opened'
    if (isFirstLaunch)
      GluNanigans.trackEvent("install", "main", "");

    // A visit event is sent on every init, so a first launch produces an install event followed by
    // a visit event.
    GluNanigans.trackEvent("visit", "dau", "");

  }

  static private void logFutureResult(final Future<String> future)
  {
    mLogger.entry(future);
    // Outside debug mode the Future is dropped; the request still runs on the handle's executor,
    // and only its result goes unread.
    if (GluNanigans.mIsDebug)
    {
        // A new thread per event blocks on future.get, so the calling thread never waits for the
        // network round trip.
        new Thread(){
            public void run()
            {
                try
                {
                    String result = future.get();
                    mLogger.debug("Nanigans.trackEvent() Result:{}", result);
                }
                catch(Exception e)
                {
                    mLogger.error( "Exception executing trackEvent call, Error:{}", e);
                }
            }
        }.start();
    }
  }

  static public void trackEvent(String type, String name, String value)
  {
    mLogger.entry(type, name, value);
    if (mNanigansTrackEventHandle!=null)
    {
        Future<String> result=mNanigansTrackEventHandle.trackNanigansEvent(  GluNanigans.mUId, type ,name, value );
        logFutureResult(result);
    }
    else
    {
        mLogger.error("mNanigansTrackEventHandle == null!");
    }
  }

  static public void trackEvent(String type, String name, Map<String, String[]> dict)
  {
    mLogger.entry(type, name,dict);
    if (mNanigansTrackEventHandle != null)
    {
        // loop through dict entries and turn them into the array of individual parameters.
        NanigansTrackEvent.NanigansEventParameter[] list = new NanigansTrackEvent.NanigansEventParameter[dict.size()];
        // The array is filled from the last slot down, so with three entries the first iterated
        // entry lands at index 2 and the last at index 0.
        int index = dict.size() - 1;
        for (Map.Entry<String, String[]> entry : dict.entrySet())
        {
            String key = entry.getKey();
            String[] val = getStringArrayFromObjectArray(entry.getValue());
            // NanigansEventParameter is an inner class, so it has to be created through the handle
            // instance.
            NanigansTrackEvent.NanigansEventParameter parameter = mNanigansTrackEventHandle.new NanigansEventParameter(key, val);
            list[index] = parameter;
            index--;
        }
        Future<String> result = mNanigansTrackEventHandle.trackNanigansEvent(GluNanigans.mUId, type, name, list);
        logFutureResult(result);
    }
    else
    {
        mLogger.error("mNanigansTrackEventHandle == null!");
    }
  }

  static private String[] getStringArrayFromObjectArray(Object[] inArray)
  {
    mLogger.entry(inArray);
    String[] outArray = new String[inArray.length];
    for (int i = 0; i < inArray.length; i++)
    {
        // Each element is cast to String, so a non-String element throws ClassCastException here.
        outArray[i] = (String)inArray[i];
        mLogger.debug("String at {} = {}", i, outArray[i]);
    }
    return outArray;
  }

  static  private String getStringResourceFromStringId(String resourceId)
  {
    mLogger.entry(resourceId);
    String value;

    // Using the current activity, find the Resource matching the resourceId and return it.
    int rId = mPlatformEnvironment.getCurrentActivity().getResources().
                                        getIdentifier(resourceId,
                                        "string",
                                        mPlatformEnvironment.getCurrentActivity().getPackageName());
    // getIdentifier returns 0 when no string resource of that name exists in the app package; the
    // method then returns an empty string instead of failing, and init still builds the handle.
    if (rId == 0)
    {
        mLogger.debug("Unable to find resourceID for stringID = {} "+
                "Will not be updating this achievement at this point.", resourceId);
                value = "";
    }
    else {
       mLogger.debug("Found ResourceID:" + rId);
       value = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rId);
    }

    return value;
  }
}
