/*
 * Bridges static calls to a single shared Chartboost SDK instance. init() creates it on the UI
 * thread with the app credentials, opens a session and subscribes a receiver to key-down, key-up
 * and resume broadcasts. startSession, sendEvent, show and onBackPressed act only once that
 * instance exists, and otherwise log an error or return false. All state lives in static fields,
 * so there is one SDK binding per process. destroy() drops the subscription and the SDK instance,
 * after which the other calls behave as they did before init. Key broadcasts go to
 * ChartboostGluActivityListener, which calls onBackPressed to learn whether Chartboost consumed
 * the back key.
 */
package com.nordanix.plugins.aads.chartboost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.chartboost.sdk.Analytics.CBAnalytics;
import com.chartboost.sdk.Chartboost;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.concurrent.ExecutionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ChartboostGlu {
    private static final XLogger        log                 = XLoggerFactory.getXLogger(ChartboostGlu.class);

    /**
     * Null until init() succeeds with credentials, and null again after destroy(); every public
     * call checks it before touching the SDK.
     */
    private static Chartboost           cb                  = null;
    /**
     * Kept so destroy() can pass the current activity to the SDK; it is set only when both
     * credentials are present.
     */
    private static AAdsPlatformEnvironment platformEnvironment = null;
    /**
     * Handle for the broadcast subscription made in init(); destroy() disposes and clears it.
     */
    private static LocalBroadcastManagerUtil.Disposable sDisposer;

    /** Initializes the Chartboost SDK for a given App identifier and secret.
     *
     * @param AppID
     *            Chartboost application identifier.
     * @param AppSecret
     *            Chartboost application secret.
     */
    public static void init(final AAdsPlatformEnvironment platformEnvironment, final String AppID, final String AppSecret) {
        log.entry(AppID);
        // With a missing or empty ID or secret, nothing is created or registered, so cb keeps its
        // previous value and later calls log "called before init()" if it is null.
        if (Strings.isNullOrEmpty(AppID) || Strings.isNullOrEmpty(AppSecret)) {
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("**********                WARNING                **********");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("ChartboostGlu is disabled, because no AppID/AppSecret were passed in.");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
        } else {
            // Stored before the UI-thread task runs, because the task reads this static field
            // rather than the parameter.
            ChartboostGlu.platformEnvironment = platformEnvironment;
            try {
                // The SDK calls run on the UI thread. The catches below show the helper reports a
                // failure inside the task as an ExecutionException and an interrupted wait as an
                // InterruptedException; in either case init carries on to register the receiver.
                AndroidUtils.runOnUIThreadBlocking(new Runnable() {
                        @Override
                        public void run() {
                            cb = Chartboost.sharedChartboost();
                            cb.onCreate(ChartboostGlu.platformEnvironment.getCurrentActivity(), AppID, AppSecret, null);

                            // Notify the beginning of a user session (e.g.: application start)
                            cb.onStart(ChartboostGlu.platformEnvironment.getCurrentActivity());
                            // Runs after cb has been assigned above, so the null check in
                            // startSession passes.
                            ChartboostGlu.startSession();
                        }
                    });
            } catch (ExecutionException e) {
                log.error("init() failed", e.getCause());
            } catch (InterruptedException e) {
                log.error("init() was interrupted", e);
            }

            //Handle "onResume" and "back" events
            LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(ChartboostGlu.class);
            // Earlier receivers for this class are cleared first, so calling init() twice leaves
            // one subscription, not two.
            lbm.unregisterAll();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
            intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");
            intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_RESUME");
            sDisposer = lbm.registerReceiver(platformEnvironment.getCurrentActivity(), new ChartboostBroadcastReceiver(), intentFilter);
        }
    }

    public static void startSession() {
        log.entry();
        if (cb == null) {
            log.error("ChartboostGlu.startSession() called before init()");
        } else {
            cb.startSession();
        }
    }

    public static void sendEvent(String eventID) {
        log.entry(eventID);
        if (cb == null) {
            log.error("ChartboostGlu.sendEvent called before init()");
        } else {
            CBAnalytics.sharedAnalytics().trackEvent(eventID);
        }
    }

    /** Shows an interstitial for the given placement.
     *
     * @param placement
     *            Location in your game that you are calling Chartboost for. */
    public static void show(String placement) {
        log.entry(placement);
        if (cb == null) {
            log.error("ChartboostGlu.show called before init()");
        } else {
            // The placement is handed to the SDK unchanged; nothing here checks it for null or
            // empty.
            cb.showInterstitial(placement);
        }
    }

    /** Frees the Chartboost SDK allocated resources. */
    public static void destroy() {
        log.entry();
        // Each part is set to null after release, so a second destroy() does nothing.
        if (sDisposer != null) {
            sDisposer.dispose();
            sDisposer = null;
        }
        if (cb != null) {
            // The activity is about to be destroyed.
            cb.onDestroy(platformEnvironment.getCurrentActivity());
            cb = null;
        }
    }

    /** Handles back button events. <br>
     * Intercepts native Back events if chartboost UI is displayed.
     * @return true if Chartboost UI is displayed, false otherwise. */
    public static boolean onBackPressed() {
        // Returns false both before init and when Chartboost declines the press; only true means
        // the SDK took the back press.
        return cb == null ? false :cb.onBackPressed();
    }

    /**
     * Routes the three actions registered in init(). A resume resets the listener's back-key
     * state; a key event goes to the listener unless its "handled" extra is already true. Any
     * other action is ignored.
     */
    private static class ChartboostBroadcastReceiver extends BroadcastReceiver {

        /**
         * One listener per receiver, so its back-key flag carries over from the key-down broadcast
         * to the key-up broadcast of the same press.
         */
        private final ChartboostGluActivityListener _listener = new ChartboostGluActivityListener();

        public ChartboostBroadcastReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_RESUME")) {
                _listener.onResume(context);
            } else if ( Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")
                     || Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN")) {
                boolean handled = intent.getBooleanExtra("handled", false);
                if (!handled) {
                    // A missing keyCode reads as 0, which is not the back key, so on key-down the
                    // listener returns false.
                    int keyCode = intent.getIntExtra("keyCode", 0);
                    KeyEvent keyEvent = intent.getParcelableExtra("keyEvent");
                    if (Objects.equal(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")) {
                        handled = _listener.onKeyUp(context, keyCode, keyEvent);
                    } else {
                        handled = _listener.onKeyDown(context, keyCode, keyEvent);
                    }
                    if (handled) {
                        // The extra is only ever set to true here; it is left unset when the
                        // listener declines.
                        intent.putExtra("handled", true);
                    }
                }
            }
        }
    }
}
