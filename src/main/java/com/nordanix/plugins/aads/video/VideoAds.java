/*
 * Keeps static configuration for three video sources (AdColony, Flurry and invite) and hands it to
 * VideoAdsActivity. init must be called first, since every other entry point except destroy fails
 * through assertInitialized. The optional initAdColony, initFlurry and initInvite calls then
 * record which sources are enabled. launch packs those flags and settings into an Intent on the UI
 * thread. destroy clears the shared state so that init can run again, and the callbacks reach
 * other classes in the package through getCallbacks.
 */
package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.jirbo.adcolony.AdColony;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Main class for video advertisements. It serves as a facade in front of the actual
 * video ad implementations.
 */
public class VideoAds {

    private static final XLogger log = XLoggerFactory.getXLogger(VideoAds.class);

    /**
     * Set only by init and cleared only by destroy; it guards every other public method.
     */
    private static boolean initialized;
    private static Callbacks callbacks;

    /**
     * Non-null once the AdColony configure task has been scheduled; launch sets it back to null
     * when that task fails, is interrupted or times out, which disables AdColony from then on.
     */
    private static ListenableFuture<?> adColonyInitialization;
    private static ArrayList<String> adColonyZones;

    private static boolean flurryInitialized;
    private static String flurryAdSpace;
    private static int flurryRewardAmount;

    private static boolean inviteEnabled;

    private static AAdsPlatformEnvironment platformEnvironment;

    public static interface Callbacks {

        void onAwardCurrency(String network, String currency, int amount);

        void onCloseVideoAds();

        void onNoMoreVideoAds();

        void onVideoAdFailed(String network, String adSpace);
        void onStartedWatchingVideo(String network, String adSpace);
        void onLaunchingOfferWall();
        void onLaunchingInvite();
    }

    /**
     * A second call before destroy only logs a warning and keeps the first callbacks; null
     * arguments throw NullPointerException before initialized is set.
     */
    public static void init(AAdsPlatformEnvironment platformEnvironment_, Callbacks callbacks_) {
        log.entry(platformEnvironment_, callbacks_);

        if (initialized) {
            log.warn("Already initialized - ignore");
        } else {
            platformEnvironment = Preconditions.checkNotNull(platformEnvironment_, "platformEnvironment == null");
            callbacks = Preconditions.checkNotNull(callbacks_, "callbacks == null");

            adColonyZones          = null;
            adColonyInitialization = null;
            flurryInitialized      = false;
            initialized            = true;
        }
    }

    /**
     * A call without a prior init does nothing; platformEnvironment is left as it is.
     */
    public static void destroy() {
        log.entry();

        if (!initialized) {
            log.debug("Not initialized - ignore");
        } else {
            initialized = false;
            callbacks   = null;

            // Unconditionally set - if it failed, there's nothing much we can do anyways
            adColonyInitialization = null;

            adColonyZones          = null;
            flurryInitialized      = false;
            flurryAdSpace          = null;
            flurryRewardAmount     = 0;
            inviteEnabled          = false;
        }
    }

    /**
     * Throws IllegalStateException if init was not called or AdColony was already set up since the
     * last init; a null or empty customId skips setCustomID.
     */
    public static void initAdColony(final String appId, final String appVersion, final String customId, String[] zones) {
        log.entry(appId, appVersion, customId, zones);

        assertInitialized();

        if (adColonyInitialization != null) {
            final RuntimeException e = new IllegalStateException("AdColony already initialized");
            log.throwing(e);
            throw e;
        }

        Preconditions.checkNotNull(appId, "appId == null");
        Preconditions.checkNotNull(appVersion, "appVersion == null");
        Preconditions.checkNotNull(zones, "zones == null");

        // Sadly we need ArrayList<String>
        adColonyZones = new ArrayList<>();
        for (String zone : zones) {
            adColonyZones.add(zone);
        }

        final String clientOptions = String.format("version=%s", appVersion);
        final ListenableFutureTask<?> init = ListenableFutureTask.create(new Runnable() {

            @Override
            public void run() {
                // The task reads adColonyZones when it runs on the UI thread, not when it was
                // created.
                String[] zones = new String[adColonyZones.size()];
                adColonyZones.toArray(zones);

                if (!Strings.isNullOrEmpty(customId)) {
                    AdColony.setCustomID(customId);
                }
                AdColony.configure(platformEnvironment.getCurrentActivity(), clientOptions, appId, zones);
                AdColony.pause();
            }
        }, null);

        AndroidUtils.runOnUIThread(init);
        // Assigned after posting the task, so launch can wait on it through this future.
        adColonyInitialization = init;
    }

    /**
     * A reward of 0 is accepted; a negative amount throws IllegalArgumentException.
     */
    public static void initFlurry(String adSpace, int rewardAmount) {
        log.entry(adSpace, rewardAmount);

        assertInitialized();

        if (flurryInitialized) {
            final RuntimeException e = new IllegalStateException("Flurry already initialized");
            log.throwing(e);
            throw e;
        }

        Preconditions.checkNotNull(adSpace, "adSpace == null");
        Preconditions.checkArgument(rewardAmount >= 0, "rewardAmount < 0");

        flurryAdSpace      = adSpace;
        flurryRewardAmount = rewardAmount;
        flurryInitialized  = true;
    }

    /**
     * Can be called repeatedly; it only sets a flag that launch passes on.
     */
    public static void initInvite() {
        log.entry();
        assertInitialized();
        inviteEnabled = true;
    }

    /**
     * Posts to the UI thread and returns at once; any AdColony wait happens inside that runnable.
     */
    public static void launch() {
        log.entry();
        assertInitialized();

        AndroidUtils.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                // Attempt to wait for AdColonyInitialization
                // TODO decide if we should really wait for a few seconds and freeze the UI
                if (adColonyInitialization != null) {
                    try {
                        // Blocks for at most 3 seconds; each of the three failures below logs and
                        // clears the future, so the Intent reports AdColony as disabled.
                        adColonyInitialization.get(3, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        log.error("AdColony initialization interrupted - disabling", e);
                        adColonyInitialization = null;
                    } catch (ExecutionException e) {
                        log.error("AdColony initialization failed - disabling", e);
                        adColonyInitialization = null;
                    } catch (TimeoutException e) {
                        log.error("AdColony initialization timed out - disabling", e);
                        adColonyInitialization = null;
                    }
                }

                final Activity activity = platformEnvironment.getCurrentActivity();
                final Intent i = new Intent(activity, VideoAdsActivity.class);

                // AdColony
                i.putExtra("adcolony_enabled", adColonyInitialization != null);
                // Zones are attached only while AdColony is still enabled after the wait above.
                if (adColonyInitialization != null && adColonyZones != null) {
                    i.putStringArrayListExtra("adcolony_zones", adColonyZones);
                }

                // Flurry
                i.putExtra("flurry_enabled", flurryInitialized);
                // The ad space and reward amount are added only when initFlurry succeeded.
                if (flurryInitialized) {
                    i.putExtra("flurry_ad_space", flurryAdSpace);
                    i.putExtra("flurry_reward_amount", flurryRewardAmount);
                }

                // Invite
                i.putExtra("invite_enabled", inviteEnabled);

                // Opens VideoAdsActivity from whatever activity the platform environment reports
                // as current.
                activity.startActivity(i);
            }
        });
    }

    /**
     * Returns null before init and after destroy.
     */
    static Callbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Throws IllegalStateException with the message "VideoAds is not initialized" and logs it
     * first.
     */
    private static void assertInitialized() {
        if (!initialized) {
            final String m = String.format("%s is not initialized", VideoAds.class.getSimpleName());
            final RuntimeException e = new IllegalStateException(m);
            log.throwing(e);
            throw e;
        }
    }
}
