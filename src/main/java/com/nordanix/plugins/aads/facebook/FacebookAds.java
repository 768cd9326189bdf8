/*
 * Manages Facebook interstitials per game placement. create() reads the timeout, the
 * placement-to-id mapping and the test flag from properties, builds the instance and subscribes it
 * to a local "show" broadcast. show() and preload() hand work to the UI thread, where one cached
 * AdInterstitialWrapper per placement is fetched or created with the mapped id. A show is skipped
 * while the AdTimer disallows the placement, and the timer is told each time a wrapper reports its
 * ad displayed. Public and worker methods share the instance lock, and destroy() drops the
 * subscription and destroys and forgets every cached wrapper.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.nordanix.plugins.aads.util.SimpleAdTimer;
import com.nordanix.plugins.aads.util.StringUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FacebookAds implements AdInterstitialWrapper.Listener {

    public interface Callbacks {
    }

    /**
     * Lets other code trigger show() by broadcast without holding a reference to the instance;
     * broadcastShow posts the intent, and the receiver registered in init() forwards its
     * placement.
     */
    private static class FacebookAdsBroadcastReceiver extends BroadcastReceiver {

        public static final String ACTION = "com.nordanix.plugins.aads.facebook.SHOW";

        private static final String KEY_PLACEMENT = "placement";

        public static void sendShow(Context context, String placement) {
            Intent intent = new Intent(ACTION);
            intent.putExtra(KEY_PLACEMENT, placement);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        private final FacebookAds _ads;

        private FacebookAdsBroadcastReceiver(FacebookAds ads) {
            _ads = ads;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String placement = intent.getStringExtra(KEY_PLACEMENT);
            // A broadcast without the placement extra yields null, which show() rejects with a
            // NullPointerException from its precondition.
            _ads.show(placement);
        }
    }

    private final AAdsPlatformEnvironment _platformEnvironment;

    private final boolean _testMode;

    private final Map<String, AdInterstitialWrapper> _ads;

    private LocalBroadcastManagerUtil.Disposable _disposer;

    private final Map<String, String> _placementMapping;

    private final AdTimer _timer;

    private static final XLogger sLog = XLoggerFactory.getXLogger(FacebookAds.class);

    public static FacebookAds create(AAdsPlatformEnvironment platformEnvironment, FacebookAds.Callbacks callbacks,
                                     Properties properties, boolean debug) {
        String timeoutProperty = properties.getProperty("AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS");
        // The default is 1200 seconds, kept when parsing throws; the timer receives milliseconds,
        // so the default becomes 1,200,000.
        long timeout = 20 * 60; // 20 minutes
        try {
            timeout = StringUtils.parseLong(timeoutProperty, timeout);
        } catch (NumberFormatException e) {
            String m = String.format("Failed to parse long in property '%s', value '%s",
                    "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS",
                    timeoutProperty);

            sLog.error(m, e);
        }
        SharedPreferences prefs = platformEnvironment.getCurrentActivity().getSharedPreferences("aads",
                Context.MODE_PRIVATE);
        // 1000 * timeout converts seconds to milliseconds in long arithmetic; for example, 30
        // becomes 30000.
        AdTimer timer = new SimpleAdTimer(prefs, "facebook", 1000 * timeout);

        String mapProperty = properties.getProperty("AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING");
        Map<String, String> mapping;
        try {
            mapping = StringUtils.parseMap(mapProperty);
        } catch (Exception e) {
            // Return no mapping
            String m = String.format("Failed to parse map in property '%s', value '%s",
                                     "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING",
                                     mapProperty);
            sLog.error(m, e);
            // With an empty mapping, every preload() call throws IllegalArgumentException,
            // whatever the placement.
            mapping = new HashMap<String, String>();
        }
        String testModeProperty = properties.getProperty("DEBUG_AADS_FACEBOOK_INTERSTITIAL_MODE");
        // Test mode is on only for the exact, case-sensitive value "test"; a missing property
        // gives false.
        boolean testMode = Objects.equal(testModeProperty, "test");
        FacebookAds ret = new FacebookAds(platformEnvironment, callbacks, testMode, mapping, timer);
        // Callers that use the constructor directly must call init() themselves to receive show
        // broadcasts.
        ret.init();
        return ret;
    }

    public static void broadcastShow(Context context, String placement) {
        FacebookAdsBroadcastReceiver.sendShow(context, placement);
    }

    public FacebookAds(AAdsPlatformEnvironment platformEnvironment, FacebookAds.Callbacks callbacks, boolean testMode,
                       Map<String, String> placementMapping, AdTimer timer) {
        sLog.entry(platformEnvironment, callbacks, testMode, placementMapping, timer);
        _platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        Preconditions.checkNotNull(callbacks, "callbacks == null");
        _ads = new HashMap<String, AdInterstitialWrapper>();
        _testMode = testMode;
        Preconditions.checkNotNull(placementMapping, "placementMapping == null");
        // The mapping is copied, so later changes to the caller's map do not affect lookups.
        _placementMapping = new HashMap<String, String>(placementMapping);
        _timer = Preconditions.checkNotNull(timer, "timer == null");
    }

    public synchronized void init() {
        sLog.entry();
        // Setup broadcast receiver
        LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(getClass());
        // Removing earlier receivers for this class keeps a single subscription, even if init()
        // runs again or another instance was created.
        lbm.unregisterAll();
        _disposer = lbm.registerReceiver(_platformEnvironment.getCurrentActivity(),
                new FacebookAdsBroadcastReceiver(this), new IntentFilter(FacebookAdsBroadcastReceiver.ACTION));
    }

    /**
     * Destroys/invalidates the object.
     */
    public synchronized void destroy() {
        sLog.entry();
        if (_disposer != null) {
            _disposer.dispose();
            _disposer = null;
        }

        // Destroy all Ads
        for (Map.Entry<String, AdInterstitialWrapper> p : _ads.entrySet()) {
            p.getValue().destroy();
        }

        // Clear the map.
        _ads.clear();
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Only the null check runs on the calling thread. The mapping is not checked here, and the
     * timer check and display happen later on the UI thread.
     */
    public synchronized void show(final String placement) {
        sLog.entry(placement);
        Preconditions.checkNotNull(placement, "placement == null");

        //Show on UI thread
        AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    doShow(placement);
                }
            });
    }

    public synchronized void preload(final String placement) {
        sLog.entry(placement);
        Preconditions.checkNotNull(placement, "placement == null");

        // Check mapping so preload throws on an unknown placement
        mapPlacement(placement);

        //Preload on UI thread
        AndroidUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    doPreload(placement);
                }
            });
    }

    @Override
    public void onShown(AdInterstitialWrapper ad) {
        sLog.entry(ad);
        // The cool-down is recorded on display, not on request, so a show() that never displays
        // does not start it.
        _timer.onShown(ad.getPlacement());
    }

    /**
     * Runs on the UI thread and takes the instance lock; the placement is shown only when the
     * timer allows it, and otherwise the request is logged and dropped.
     */
    private synchronized void doShow(String placement) {
        if (_timer.canShow(placement)) {
            AdInterstitialWrapper ad = getAdInterstitial(placement);
            ad.show();
        } else {
            sLog.debug("Placement timeout - ignore {}", placement);
        }
    }

    private synchronized void doPreload(String placement) {
        AdInterstitialWrapper ad = getAdInterstitial(placement);
        ad.preload();
    }

    /**
     * Callers hold the instance lock. The wrapper is created lazily against the current activity
     * and kept for reuse, so each placement keeps one wrapper and its state.
     */
    private AdInterstitialWrapper getAdInterstitial(String placement) {
        AdInterstitialWrapper ad = _ads.get(placement);
        if (ad == null) {
            String id = _placementMapping.get(placement);
            ad = AdInterstitialWrapper.create(_platformEnvironment.getCurrentActivity(),
                                              placement,
                                              id,
                                              _testMode,
                                              this);
            _ads.put(placement, ad);
        }
        return ad;
    }

    private String mapPlacement(String placement) {
        String ret = _placementMapping.get(placement);
        if (ret == null) {
            // No id found in properties
            String m = String.format("No mapping for placement '%s'", placement);
            // Thrown on the caller's thread from preload(), before any UI-thread work is queued.
            throw new IllegalArgumentException(m);
        }
        return ret;
    }
}
