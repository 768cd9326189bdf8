/*
 * Wraps one Facebook interstitial for a placement as a small state machine. preload() and show()
 * start a load only from INITIAL; show() displays at once if the ad is PRELOADED, or marks SHOWING
 * so that onAdLoaded displays it when the load finishes. Dismissal or an error returns to INITIAL,
 * so the next request loads a fresh ad. DESTROYED makes show and preload do nothing. Example:
 * preload() gives PRELOADING, show() gives SHOWING, onAdLoaded calls _ad.show(),
 * onInterstitialDisplayed notifies the listener, and onInterstitialDismissed gives INITIAL.
 */
package com.nordanix.plugins.aads.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdInterstitial;
import com.facebook.ads.AdInterstitialListener;
import com.google.common.base.MoreObjects;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class AdInterstitialWrapper implements AdInterstitialListener {

    public interface Listener {
        /** Invoked when the interstitial is shown.
         *
         * @param ad
         *            AdInterstitialWrapper
         */
        void onShown(AdInterstitialWrapper ad);
    }

    private enum State {
        /** Initial state */
        INITIAL,

        /** Preload initiated */
        PRELOADING,

        /** Preload completed */
        PRELOADED,

        /** Show requested */
        SHOWING,

        /**
         * After destroy()
         */
        DESTROYED,
    }

    private final XLogger       _log = XLoggerFactory.getXLogger(AdInterstitialWrapper.class);

    private final AdInterstitial _ad;

    private final String        _placement;

    private final String        _id;

    /**
     * Read and written by both the public methods and the SDK callbacks; this class takes no lock.
     */
    private State               _state;

    private final Listener      _listener;

    private AdInterstitialWrapper(Context context, String placement, String id, boolean testMode,
                                  Listener listener) {
        _ad = new AdInterstitial(context, id);
        _ad.setTestMode(testMode);
        // The wrapper is its own SDK listener, so the callbacks below drive _state.
        _ad.setAdListener(this);

        _placement = placement;
        _id = id;
        _state = State.INITIAL;

        _listener = listener;
    }

    public static AdInterstitialWrapper create(Context context, String placement, String id,
            boolean testMode, Listener listener) {
        return new AdInterstitialWrapper(context, placement, id, testMode, listener);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        _log.entry(ad);
        // Forwards each display callback to the owner, which uses it to start the placement's
        // cool-down.
        _listener.onShown(this);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        _log.entry(ad);
        _state = State.INITIAL;
    }

    @Override
    public void onError(Ad ad, AdError error) {
        _log.error("onError({}, {}, {})", ad, error.getErrorCode(), error.getErrorMessage());
        // An error resets to INITIAL even in the middle of a show, so a later show() or preload()
        // retries with a new load.
        _state = State.INITIAL;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        _log.entry(ad);
        // A show requested during the load is completed here, and the state stays SHOWING until a
        // dismissal or an error.
        if (_state == State.SHOWING) {
            _ad.show();
        } else {
            _state = State.PRELOADED;
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        _log.entry(ad);
    }

    public String getPlacement() {
        return _placement;
    }

    public void show() {
        switch (_state) {
        case INITIAL:
            _ad.loadAd();
            _state = State.SHOWING;
            break;

        // The pending load is reused instead of starting a second one.
        case PRELOADING:
            // will show on onAdLoaded
            _state = State.SHOWING;
            break;

        case PRELOADED:
            _ad.show();
            _state = State.SHOWING;
            break;

        // A repeated show() while one is pending or on screen is dropped.
        case SHOWING:
            // Ignore
            break;

        case DESTROYED:
            // Ignore
            break;
        }
    }

    public void preload() {
        switch (_state) {
        case INITIAL:
            _ad.loadAd();
            _state = State.PRELOADING;
            break;

        case PRELOADING:
        case PRELOADED:
        case SHOWING:
        case DESTROYED:
            // Ignore
            break;
        }
    }

    public void destroy() {
        _ad.destroy();
        _state = State.DESTROYED;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AdInterstitialWrapper.class)
                .add("placement", _placement)
                .add("placementId", _id)
                .add("state", _state)
                .toString();
    }
}
