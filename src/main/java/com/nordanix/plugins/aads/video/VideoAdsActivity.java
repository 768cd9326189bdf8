/*
 * Runs a screen that offers a rewarded video, an offer wall and an invite button, with the enabled
 * ad networks read from the launching intent. onCreate reads the extras, sets up the buttons and
 * the network listeners, then prepareNextAd picks an AdColony zone with views left, or else
 * Flurry, and stores a Runnable in watchVideoAction for the watch button to run. Each finished
 * AdColony attempt, closed Flurry ad or Flurry failure calls prepareNextAd again, and when no
 * network yields a video, onNoMoreVideos hides the button. Rewards go through awardCurrency to the
 * VideoAds callbacks, and buttonsTimer blocks repeated taps.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.util.KitchenTimer;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VideoAdsActivity extends Activity {

    private static final String ADCOLONY_NETWORK_NAME = "adcolony";
    private static final String FLURRY_NETWORK_NAME = "flurry";

    private static final String HIGHLIGHT_END = "</font>";
    /**
     * Filled by highlightStart with the colour's RGB in hex, e.g. 0xff8800 gives "<font
     * color=#ff8800>".
     */
    private static final String HIGHLIGHT_START = "<font color=#%x>";

    /**
     * Passed to buttonsTimer.start after each handled tap; while that timer runs, onButtonPressed
     * ignores taps.
     */
    private static final long BUTTONS_TIMEOUT = 3000;

    public static final String ARGUMENT_INVITE_ENABLED = "invite_enabled";
    public static final String ARGUMENT_ADCOLONY_ENABLED = "adcolony_enabled";
    public static final String ARGUMENT_ADCOLONY_ZONES = "adcolony_zones";
    public static final String ARGUMENT_FLURRY_ENABLED = "flurry_enabled";
    public static final String ARGUMENT_FLURRY_AD_SPACE = "flurry_ad_space";
    public static final String ARGUMENT_FLURRY_REWARD_AMOUNT = "flurry_reward_amount";

    /**
     * Static so a new instance can unregister a reward listener that an earlier instance left
     * registered with AdColony.
     */
    private static AdColonyV4VCListener staticAdColonyListener;

    /**
     * Parses the HTML, uppercases its plain text with the default locale, then copies every span
     * back at the same offsets, so a highlighted word keeps its colour, e.g. "<font
     * color=#ff8800>Free</font> coins" becomes "FREE COINS" with "FREE" coloured.
     */
    private static Spanned prepareButtonText(String text) {
        Spanned html = Html.fromHtml(text);
        SpannableString ret = new SpannableString(html.toString().toUpperCase(Locale.getDefault()));
        TextUtils.copySpansFrom(html, 0, html.length(), null, ret, 0);
        return ret;
    }

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    /**
     * Fetched before any early finish in onCreate, because onDestroy always calls onCloseVideoAds
     * on it.
     */
    private VideoAds.Callbacks callbacks;

    private int offerWallButtonID;
    private int watchVideoButtonID;
    private Button watchVideoButton;
    private int inviteAndShareButtonID;

    private AdColonyAdListener adColonyVideoFinishedListener;
    private AdColonyV4VCListener adColonyAwardListener;
    /**
     * Null when no video is prepared; set by prepareNextAdColonyAd or prepareNextFlurryAd and run
     * by the watch button.
     */
    private Runnable watchVideoAction;

    private ViewGroup flurryViewGroup;

    /**
     * Starts empty, so a missing zones extra leaves AdColony with nothing to offer.
     */
    private List<String> adColonyZones = new ArrayList<String>();
    private boolean inviteEnabled;
    private boolean adColonyEnabled;
    private boolean flurryEnabled;
    private String flurryAdSpace;
    private int flurryRewardAmount;

    private KitchenTimer buttonsTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getResourceID("activity_video_ads", "layout"));

        buttonsTimer = new KitchenTimer();

        callbacks = VideoAds.getCallbacks();

        Intent intent = getIntent();
        adColonyEnabled = intent.getBooleanExtra(ARGUMENT_ADCOLONY_ENABLED, false);
        if (adColonyEnabled) {
            List<String> zones = intent.getStringArrayListExtra(ARGUMENT_ADCOLONY_ZONES);
            if (zones != null) {
                adColonyZones = new ArrayList<String>(zones);
            }
        }

        flurryEnabled = intent.getBooleanExtra(ARGUMENT_FLURRY_ENABLED, false);
        if (flurryEnabled) {
            flurryAdSpace = intent.getStringExtra(ARGUMENT_FLURRY_AD_SPACE);
            // A missing ad space, or a reward missing (default -1) or negative, ends the activity
            // before the UI and listeners are set up.
            if (flurryAdSpace == null) {
                log.error("Flurry ad space is not set");
                finish();
                return;
            }
            flurryRewardAmount = intent.getIntExtra(ARGUMENT_FLURRY_REWARD_AMOUNT, -1);
            if (flurryRewardAmount < 0) {
                log.error("Invalid reward amount {}", flurryRewardAmount);
                finish();
                return;
            }

            // Container handed to Flurry both when fetching and when displaying the ad.
            flurryViewGroup = new FrameLayout(this);
        }

        inviteEnabled = intent.getBooleanExtra(ARGUMENT_INVITE_ENABLED, false);

        // initUI must run first because prepareNextAd writes to watchVideoButton, and initAdColony
        // must run before it so the video-finished listener exists when the AdColony Runnable is
        // built.
        initUI();
        if (adColonyEnabled) {
            initAdColony();
        }
        if (flurryEnabled) {
            initFlurry();
        }

        prepareNextAd();
    }

    @Override
    public void onDestroy() {
        log.entry();

        super.onDestroy();

        // Unregistering here stops AdColony rewards from reaching this finished instance and
        // clears the static copy so the next instance has no stale listener to remove.
        if (adColonyEnabled) {
            AdColony.removeV4VCListener(adColonyAwardListener);
            adColonyAwardListener = null;
            staticAdColonyListener = null;
        }
        if (flurryEnabled) {
            FlurryAds.setAdListener(null);
        }

        buttonsTimer.destroy();

        callbacks.onCloseVideoAds();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adColonyEnabled) {
            AdColony.resume(this);
        }

        // Clears any running tap block so the buttons respond at once after coming back from an ad
        // or another screen.
        buttonsTimer.cancel();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adColonyEnabled) {
            AdColony.pause();
        }
    }

    public void onButtonPressed(View v) {
        log.entry(v);

        // Ignore repeated taps while the timer runs
        if (buttonsTimer.isRunning()) {
            log.debug("Ignore button");
        } else {
            final int id = v.getId();
            if (id == offerWallButtonID) {
                launchOfferWall();
                // The offer wall path calls finish twice, once inside launchOfferWall and once
                // here.
                buttonsTimer.start(BUTTONS_TIMEOUT);
                finish();
            } else if (id == watchVideoButtonID) {
                onWatchVideoButton(v);
                buttonsTimer.start(BUTTONS_TIMEOUT);
            } else if (id == inviteAndShareButtonID) {
                launchInvite();
                buttonsTimer.start(BUTTONS_TIMEOUT);
            }
        }
    }

    private void initUI() {
        offerWallButtonID = getResourceID("video_ads_button_tapjoy_offerwall", "id");
        watchVideoButtonID = getResourceID("video_ads_button_watch_video", "id");

        // The string resource is a format whose first two arguments are the highlight start and
        // end tags.
        String text = String.format(getResourceString("video_ads_tapjoy_offer_wall"),
                highlightStart(), HIGHLIGHT_END);
        Button offerWallButton = (Button) findViewById(offerWallButtonID);
        offerWallButton.setText(prepareButtonText(text));

        watchVideoButton = (Button) findViewById(watchVideoButtonID);
        // With no network enabled the button is hidden; prepareNextAd will then also reach
        // onNoMoreVideos.
        if (!adColonyEnabled && !flurryEnabled) {
            watchVideoButton.setVisibility(View.GONE);
        }

        inviteAndShareButtonID = getResourceID("video_ads_button_invite_and_earn", "id");
        Button inviteButton = (Button) findViewById(inviteAndShareButtonID);
        if (inviteEnabled) {
            inviteButton.setText(prepareButtonText(String.format(getResourceString("video_ads_invite_share"),
                    highlightStart(), HIGHLIGHT_END)));
        } else {
            inviteButton.setVisibility(View.GONE);
        }
    }

    private void onWatchVideoButton(View v) {
        // A null action means nothing is prepared, so the tap is treated as no more videos.
        if (watchVideoAction != null) {
            watchVideoAction.run();
        } else {
            onNoMoreVideos();
        }
    }

    private void initAdColony() {
        adColonyVideoFinishedListener = new AdColonyAdListener() {
            @Override
            public void onAdColonyAdStarted(AdColonyAd ad) {
            }

            // Runs after every attempt, whether the video was watched or not, so the button always
            // offers the next available ad.
            @Override
            public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                prepareNextAd();
            }
        };

        // A listener still registered from an earlier instance is removed so its rewards are not
        // awarded twice.
        if (staticAdColonyListener != null) {
            log.warn("Haven't unsubscribed from AdColony");
            AdColony.removeV4VCListener(staticAdColonyListener);
            staticAdColonyListener = null;
        }

        AdColonyV4VCListener acListener = new AdColonyV4VCListener() {
            @Override
            public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
                // Only a successful reward is paid, with the amount AdColony reports.
                if (reward.success()) {
                    final int amount = reward.amount();
                    awardCurrency(ADCOLONY_NETWORK_NAME,
                            getResourceString("video_ads_currency_name"), amount);
                }
            }
        };
        // Kept both per instance for onDestroy and statically for the next instance's check.
        AdColony.addV4VCListener(acListener);
        adColonyAwardListener = acListener;
        staticAdColonyListener = acListener;
    }

    private void initFlurry() {
    }

    private void prepareNextAd() {
        log.entry();

        // Cleared first so a Runnable for an ad that is no longer available is never reused.
        watchVideoAction = null;

        // Try AdColony first, then Flurry
        if ((!adColonyEnabled || !prepareNextAdColonyAd())
                && (!flurryEnabled || !prepareNextFlurryAd())) {
            // Reached only when each network is disabled or has nothing, e.g. AdColony enabled
            // with every zone at zero views and Flurry disabled.
            onNoMoreVideos();
        }
    }

    private boolean prepareNextAdColonyAd() {
        log.entry();

        AdColonyV4VCAd ad = null;
        // Zones are tried in the given order; zones that are not V4VC are skipped, and the first
        // one with views left wins.
        for (String zone : adColonyZones) {
            if (!AdColony.isZoneV4VC(zone)) {
                log.warn("Not paid zone: {}", zone);
                continue;
            }
            AdColonyV4VCAd zoneAd = new AdColonyV4VCAd(zone);
            log.debug("Check AdColony zone {}, available={}", zone, zoneAd.getAvailableViews());
            if (canWatchVideoAd(zoneAd)) {
                ad = zoneAd;
                log.debug("Use AdColony zone {}", zone);
                break;
            }
        }

        if (ad != null) {
            final int amount = ad.getRewardAmount();
            final String messageFormat = getResourceString("video_ads_watch_video_ad_for_award");
            // Format arguments are the highlight start tag, the end tag and the zone's reward
            // amount.
            final String message = String.format(messageFormat, highlightStart(), HIGHLIGHT_END,
                    amount);
            watchVideoButton.setText(prepareButtonText(message));
            // Final copy so the anonymous Runnable can capture the chosen ad.
            final AdColonyV4VCAd finalAd = ad;
            watchVideoAction = new Runnable() {
                @Override
                public void run() {
                    finalAd.withListener(adColonyVideoFinishedListener).show();
                }
            };
            return true;
        }
        return false;
    }

    private boolean prepareNextFlurryAd() {
        log.entry();

        // Always reports success: the button text is set before the fetch finishes, and the
        // handler shows the ad only once it has been both fetched and requested.
        final String messageFormat = getResourceString("video_ads_watch_video_ad_for_award");
        final String message = String.format(messageFormat, highlightStart(), HIGHLIGHT_END,
                flurryRewardAmount);
        watchVideoButton.setText(prepareButtonText(message));

        FlurryAdHandler handler = new FlurryAdHandler();
        FlurryAds.setAdListener(handler);
        // The fetch result arrives later through the handler's spaceDidReceiveAd or
        // spaceDidFailToReceiveAd.
        FlurryAds.fetchAd(this, flurryAdSpace, flurryViewGroup, FlurryAdSize.FULLSCREEN);
        watchVideoAction = handler;
        return true;
    }

    private boolean canWatchVideoAd(AdColonyV4VCAd ad) {
        return ad.getAvailableViews() > 0;
    }

    private void onNoMoreVideos() {
        callbacks.onNoMoreVideoAds();

        watchVideoButton.setVisibility(View.GONE);

        if (!inviteEnabled) {
            launchOfferWall();
        }
    }

    private void launchOfferWall() {
        callbacks.onLaunchingOfferWall();
        finish();
    }

    private void launchInvite() {
        callbacks.onLaunchingInvite();
        finish();
    }

    /**
     * The message is always logged, but the toast and the currency callback happen only for a
     * non-negative amount.
     */
    private void awardCurrency(String from, String currency, int amount) {
        String fmt = getResourceString("video_ads_award_received");
        String message = String.format(fmt, amount);
        log.info(message);
        if (amount >= 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            callbacks.onAwardCurrency(from, currency, amount);
        }
    }

    /**
     * With the flag cleared, the next prepareNextAd skips Flurry and onDestroy no longer resets
     * the Flurry listener.
     */
    private void disableFlurry() {
        log.entry();

        flurryEnabled = false;
    }

    private int getResourceID(String name, String type) {
        // Looks up the resource by name in this app's package, which lets the layout, strings and
        // colour be found without generated R constants.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private String getResourceString(String id) {
        Resources resources = getResources();
        return resources.getString(getResourceID(id, "string"));
    }

    private String highlightStart() {
        final int id = getResourceID("video_ads_font_highlighted", "color");
        final int color = getResources().getColor(id);
        // Drops the alpha byte so only RGB reaches the font tag, e.g. 0xFFFF8800 becomes 0xff8800.
        final int rgb = color & 0xffffff;
        return String.format(HIGHLIGHT_START, rgb);
    }

    // Shows the Flurry ad once it has been fetched and the user asked to watch it
    private class FlurryAdHandler implements Runnable, FlurryAdListener {

        private final XLogger log = XLoggerFactory.getXLogger(getClass());

        /**
         * Fetching and the user's tap can happen in either order; these flags record each event so
         * the ad is displayed only when both have happened and no failure came first.
         */
        private boolean failed;
        private boolean fetched;
        private boolean toShow;
        private String adSpace;

        @Override
        public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
            return true;
        }

        @Override
        public void spaceDidReceiveAd(String adSpace) {
            // Remembers the space so a later tap can display it, and displays now if the tap
            // already came.
            fetched = true;
            this.adSpace = adSpace;
            tryLaunchVideo(adSpace);
        }

        @Override
        public void spaceDidFailToReceiveAd(String adSpace) {
            log.error("spaceDidFailToReceiveAd({})", adSpace);
            onFailed(adSpace);
        }

        @Override
        public void onRenderFailed(String adSpace) {
            log.error("onRenderFailed({})", adSpace);
            onFailed(adSpace);
        }

        @Override
        public void onVideoCompleted(String adSpace) {
            // Flurry pays the fixed amount taken from the intent, not a value from the ad.
            awardCurrency(FLURRY_NETWORK_NAME,
                    getResourceString("video_ads_currency_name"), flurryRewardAmount);
        }

        @Override
        public void onApplicationExit(String adSpace) {
        }

        @Override
        public void onAdOpened(String adSpace) {
        }

        @Override
        public void onAdClosed(String adSpace) {
            // Triggers the next preparation, which installs a fresh handler if Flurry is still
            // enabled.
            prepareNextAd();
        }

        @Override
        public void onAdClicked(String adSpace) {
        }

        @Override
        public void run() {
            // If the ad has not arrived yet, adSpace is still null but fetched is false, so
            // nothing is shown until spaceDidReceiveAd calls tryLaunchVideo.
            toShow = true;
            tryLaunchVideo(adSpace);
        }

        private void onFailed(String adSpace) {
            // Marks the handler failed so a later fetch or tap cannot display, then turns Flurry
            // off and falls back to the remaining network.
            failed = true;
            callbacks.onVideoAdFailed(FLURRY_NETWORK_NAME, adSpace);
            disableFlurry();
            prepareNextAd();
        }

        private void prepareNextAd() {
            // Detaches this handler before the outer prepareNextAd runs, because that may register
            // a new one.
            FlurryAds.setAdListener(null);
            VideoAdsActivity.this.prepareNextAd();
        }

        private void tryLaunchVideo(String adSpace) {
            // E.g. tap first: toShow becomes true, and the later spaceDidReceiveAd sets fetched
            // and displays; fetch first: the later tap displays.
            if (!failed && fetched && toShow) {
                callbacks.onStartedWatchingVideo(FLURRY_NETWORK_NAME, adSpace);
                FlurryAds.displayAd(VideoAdsActivity.this, adSpace, flurryViewGroup);
            }
        }
    }
}
