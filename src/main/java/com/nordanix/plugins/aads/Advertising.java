/*
 * Routes interstitial and offer-wall requests to ad networks. create reads placement lists and the
 * offer-wall network from Properties, builds the placement-to-presenter map in the constructor,
 * and then calls init. init registers a receiver for ACTION_LAUNCH_OFFER_WALL broadcasts that ends
 * up in launchOfferWall, and destroy removes it again. showInterstitial looks up a presenter by
 * placement, and any placement without a mapping goes to the PlayHaven and Chartboost presenter.
 */
package com.nordanix.plugins.aads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerUtil;
import com.nordanix.plugins.aads.util.StringUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Advertising {

    public interface Callbacks {
    }

    public static final String ACTION_LAUNCH_OFFER_WALL = "com.nordanix.plugins.aads.LAUNCH_OFFER_WALL";
    private static final String PLUGIN_PLAYHAVEN = "playhaven";
    private static final String PLUGIN_TAPJOY = "tapjoy";
    private static final String PLUGIN_FACEBOOK = "facebook";
    private static final String PLUGIN_SPONSORPAY = "sponsorpay";

    private final XLogger _log = XLoggerFactory.getXLogger(getClass());
    private final AAdsPlatformEnvironment _platformEnvironment;
    /**
     * Any non-null string is accepted here; an unsupported value fails only later, when
     * launchOfferWall runs.
     */
    private final String _offerWallAdvertizer;
    /**
     * Maps each placement name to a presenter; several placements share one presenter instance per
     * network.
     */
    private final Map<String, InterstitialPresenter> _interstitialPresenters;
    private final InterstitialPresenter _defaultInterstitialPresenter;
    /**
     * Set by init and cleared by destroy; null means no receiver is registered.
     */
    private LocalBroadcastManagerUtil.Disposable _disposer;

    public Advertising(AAdsPlatformEnvironment platformEnvironment,
                       String offerWallAdvertizer,
                       Map<String, String> interstitials) {
        _log.entry(platformEnvironment, offerWallAdvertizer);

        _platformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        _offerWallAdvertizer = Preconditions.checkNotNull(offerWallAdvertizer, "offerWallAdvertizer == null");
        Preconditions.checkNotNull(interstitials, "interstitials == null");

        _interstitialPresenters = new HashMap<String, InterstitialPresenter>();
        InterstitialPresenter phCb = new PlayHavenChartboostInterstitialPresenter();
        InterstitialPresenter tapjoy = new TapjoyInterstitialPresenter();
        InterstitialPresenter fb = new FacebookInterstitialPresenter(_platformEnvironment);

        // The PlayHaven presenter also serves as the fallback, so "playhaven" entries and unmapped
        // placements behave the same.
        _defaultInterstitialPresenter = phCb;
        for (Map.Entry<String, String> kv : interstitials.entrySet()) {
            String network = kv.getValue();
            if (Objects.equal(network, PLUGIN_PLAYHAVEN)) {
                _interstitialPresenters.put(kv.getKey(), _defaultInterstitialPresenter);
            } else if (Objects.equal(network, PLUGIN_TAPJOY)) {
                _interstitialPresenters.put(kv.getKey(), tapjoy);
            } else if (Objects.equal(network, PLUGIN_FACEBOOK)) {
                _interstitialPresenters.put(kv.getKey(), fb);
            } else {
                String m = String.format("Unknown network '%s'", network);
                throw new IllegalArgumentException(m);
            }
        }
    }

    public static Advertising create(AAdsPlatformEnvironment platformEnvironment,
                                     Callbacks callbacks,
                                     Properties properties,
                                     boolean debug) {
        // If the property is absent, the offer wall defaults to Tapjoy.
        String offerWallAdvertizer = properties.getProperty("OFFER_WALL_ADVERTIZER", PLUGIN_TAPJOY);

        Map<String, String> interstitials = new HashMap<String, String>();
        String tapjoyPlacements = properties.getProperty("TAPJOY_SUPPORTED_PLACEMENTS", null);
        // Every placement this yields maps to Tapjoy at first.
        List<String> placements = StringUtils.parseList(tapjoyPlacements);
        for (String placement : placements) {
            interstitials.put(placement, PLUGIN_TAPJOY);
        }

        String facebookPlacements = properties.getProperty("AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS", null);
        placements = StringUtils.parseList(facebookPlacements);
        // Facebook entries go in after the Tapjoy ones and overwrite them: if the Tapjoy list
        // yields a,b and the Facebook list yields b, then a maps to tapjoy and b maps to facebook.
        for (String placement : placements) {
            interstitials.put(placement, PLUGIN_FACEBOOK);
        }

        Advertising ret = new Advertising(platformEnvironment, offerWallAdvertizer, interstitials);
        // The instance returned by create already listens for offer-wall broadcasts, so callers of
        // create must not call init themselves.
        ret.init();

        return ret;
    }

    public void init() {
        _log.entry();
        LocalBroadcastManagerUtil lbm = LocalBroadcastManagerUtil.getInstance(getClass());
        // Registrations made earlier through this helper are cleared first, so calling init again
        // replaces the receiver instead of adding a second one.
        lbm.unregisterAll();
        // The receiver is tied to whatever activity is current at this moment.
        _disposer = lbm.registerReceiver(_platformEnvironment.getCurrentActivity(), new AdvertisingBroadcastReceiver(),
                new IntentFilter(ACTION_LAUNCH_OFFER_WALL));
    }

    public void destroy() {
        _log.entry();
        // The null check and the reset make a second destroy call, or a call before init, do
        // nothing.
        if (_disposer != null) {
            _disposer.dispose();
            _disposer = null;
        }
    }

    public void launchOfferWall() {
        _log.entry();
        if (Objects.equal(_offerWallAdvertizer, PLUGIN_TAPJOY)) {
            TapjoyGlu.launch();
        } else if (Objects.equal(_offerWallAdvertizer, PLUGIN_SPONSORPAY)) {
            // SponsorPay is reached only through this local broadcast, so the code that shows its
            // wall must have its own receiver for this action.
            sendBroadcast("com.nordanix.plugins.aads.sponsorpay.LAUNCH_OFFER_WALL");
        } else {
            String m = String.format("Unsupported offer wall type '%s'. Check properties", _offerWallAdvertizer);
            // Thrown for any configured value other than tapjoy or sponsorpay.
            throw new UnsupportedOperationException(m);
        }
    }

    public void showInterstitial(String placement) {
        _log.entry(placement);

        InterstitialPresenter presenter = _interstitialPresenters.get(placement);
        // For example, showInterstitial("x") with no "x" key shows both PlayHaven and Chartboost
        // for "x".
        if (presenter == null) {
            presenter = _defaultInterstitialPresenter;
        }
        presenter.show(placement);
    }

    private void sendBroadcast(String action) {
        Context context = _platformEnvironment.getCurrentActivity();
        // sendBroadcastSync runs the matching receivers before it returns, so the offer wall
        // request has been handled by the time launchOfferWall finishes.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(action));
    }

    private class AdvertisingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            _log.entry(context, intent);
            // The action is checked again so that any other intent reaching this receiver is
            // ignored.
            if (Objects.equal(intent.getAction(), ACTION_LAUNCH_OFFER_WALL)) {
                launchOfferWall();
            }
        }
    }

    private interface InterstitialPresenter {
        void show(String placement);
    }

    private static class PlayHavenChartboostInterstitialPresenter implements InterstitialPresenter {
        @Override
        public void show(String placement) {
            // Both networks are asked to show the same placement, one after the other.
            PlayHavenGlu.show(placement);
            ChartboostGlu.show(placement);
        }
    }

    private static class TapjoyInterstitialPresenter implements InterstitialPresenter {
        @Override
        public void show(String placement) {
            TapjoyGlu.show(placement);
        }
    }

    private static class FacebookInterstitialPresenter implements InterstitialPresenter {
        private final AAdsPlatformEnvironment _platformEnvironment;

        public FacebookInterstitialPresenter(AAdsPlatformEnvironment platformEnvironment) {
            _platformEnvironment = platformEnvironment;
        }

        @Override
        public void show(String placement) {
            // The activity is looked up on each show, so the call uses whichever activity is
            // current at that time.
            FacebookAds.broadcastShow(_platformEnvironment.getCurrentActivity(), placement);
        }
    }
}
