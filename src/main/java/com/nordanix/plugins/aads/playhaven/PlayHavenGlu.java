/*
 * Static bridge between the host app and the content SDK behind PHConfig, PHSession and the
 * PHPublisher requests. init stores the credentials, environment and callbacks, then registers a
 * session and sends an open request on the UI thread. Only if that succeeds does it set didInit,
 * which gates show, showSync, reportResolution, the key hooks and the lifecycle hooks. Content
 * requests route purchases and rewards to Callbacks. A virtual-goods purchase is kept both in
 * activePurchase and in the "aads" shared preferences, so reportResolution can still report it if
 * memory is lost, and it then clears both. onResume and onPause keep the SDK session registered
 * with the current activity.
 */
package com.nordanix.plugins.aads.playhaven;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.common.PHSession;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHReward;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.playhaven.src.publishersdk.purchases.PHPublisherIAPTrackingRequest;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PlayHavenGlu {
    // Statics

    private static final XLogger log = XLoggerFactory.getXLogger(PlayHavenGlu.class);

    /**
     * Keys under which a pending virtual-goods purchase is saved in the "aads" preferences.
     * createRequest writes all six and reportResolution reads and removes all six.
     */
    private static final String SHAREDPREF_KEY_VGP_PRODUCT = "phvgp_product";
    private static final String SHAREDPREF_KEY_VGP_INTENT = "phvgp_intent";
    private static final String SHAREDPREF_KEY_VGP_NAME = "phvgp_name";
    private static final String SHAREDPREF_KEY_VGP_QUANTITY = "phvgp_quantity";
    private static final String SHAREDPREF_KEY_VGP_RECEIPT = "phvgp_receipt";
    private static final String SHAREDPREF_KEY_VGP_CALLBACK = "phvgp_callback";

    // Static methods

    public static void create(AAdsPlatformEnvironment environment, PlayHavenGlu.Callbacks callbacks, Properties properties, boolean inTestMode) {
        // A missing property yields null, and init treats that as disabled.
        final String token = properties.getProperty("PLAYHAVEN_TOKEN");
        final String secret = properties.getProperty("PLAYHAVEN_SECRET");
        init(environment, callbacks, token, secret);
    }

    public static void init(AAdsPlatformEnvironment environment,
                            Callbacks callbacks,
                            String token,
                            String secret) {
        log.entry(environment, callbacks, token);

        Preconditions.checkNotNull(environment, "environment");
        Preconditions.checkNotNull(callbacks, "callbacks");

        // Without both keys, init returns before changing any state, so didInit keeps its previous
        // value (false on first use).
        if (Strings.isNullOrEmpty(token) || Strings.isNullOrEmpty(secret)) {
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("**********                WARNING                **********");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("PlayHaven is disabled, because no keys were passed in.");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            return;
        }

        log.info("PlayHaven Version: {}", PHConfig.sdk_version);
        PHConfig.token = token;
        PHConfig.secret = secret;

        platformEnvironment = environment;
        PlayHavenGlu.callbacks = callbacks;

        // Resets the synchronous-show tracking, including its lock object, for this init.
        syncShowRequest = null;
        syncShowRequestGuard = new Object();

        // Cleared first so that if the blocking UI-thread step below throws, every gated method
        // stays disabled.
        didInit = false;
        try {
            // Blocks until the session is registered and the open request is sent on the UI
            // thread. A failure there, or an interrupt, becomes a RuntimeException for the caller.
            AndroidUtils.runOnUIThreadBlocking(new Runnable() { public void run() {
                onResumeImpl(platformEnvironment.getCurrentActivity());
            }});
        } catch (ExecutionException e) {
            final String m = "Failed to initialize PlayHaven";
            log.error(m, e);
            throw new RuntimeException(m, e);
        } catch (InterruptedException e) {
            final String m = "Failed to initialize PlayHaven - interrupted";
            log.error(m, e);
            throw new RuntimeException(m, e);
        }
        // Reached only when the UI-thread step finished without an exception.
        didInit = true;
    }

    public static void show(String placement) {
        log.entry(placement);

        // Before a successful init, calls here are silently ignored.
        if (didInit) {
            // Reject the request if content was dismissed within the last 10 seconds
            if (PHPublisherContentRequest.didDismissContentWithin(10000L)) {
                log.debug("Just dismissed a placement, rejecting new request");
                return;
            }

            // Each call builds a new request with fresh purchase and reward listeners, and nothing
            // keeps track of it after send, unlike showSync.
            final PHPublisherContentRequest request = createRequest(placement);
            request.send();
        }
    }

    public static void showSync(String placement) {
        log.entry(placement);
        if (didInit) {
            // The guard makes the check and the replacement atomic, so two concurrent calls cannot
            // both start a synchronous request.
            synchronized (syncShowRequestGuard) {
                // A completed request gets replaced, but one still running causes new placements
                // to be ignored until it completes.
                if (syncShowRequest != null && !syncShowRequest.isCompleted()) {
                    log.debug("Running request - ignore");
                    return;
                }

                // Keeps the returned request so onKeyDown and onKeyUp can forward key events to
                // it.
                syncShowRequest = SynchronousShowRequest.send(platformEnvironment.getCurrentActivity(), createRequest(placement));
            }
        }
    }

    public static void reportResolution(String sku, int quantity, String resolution) {
        log.entry(sku, quantity, resolution);

        if (didInit) {
            final SharedPreferences sp = platformEnvironment.getCurrentActivity().getSharedPreferences("aads", Context.MODE_PRIVATE);

            final PHPurchase.Resolution r;
            // Matching is exact and case-sensitive, so for example "Buy" is logged as invalid and
            // nothing is reported.
            if (resolution.equals("buy")) {
                r = PHPurchase.Resolution.Buy;
            } else if (resolution.equals("cancel")) {
                r = PHPurchase.Resolution.Cancel;
            } else if (resolution.equals("error")) {
                r = PHPurchase.Resolution.Error;
            } else {
                log.error("Invalid Resolution: {}\nUse: buy, cancel, or error", resolution);
                return;
            }

            // Standard tracking is used only when no purchase is held in memory and none is saved
            // in preferences. Either one means the purchase came from a content request.
            if (activePurchase == null && !sp.contains(SHAREDPREF_KEY_VGP_PRODUCT)) {
                log.debug("Sending standard IAP tracking");

                final PHPublisherIAPTrackingRequest trackingRequest = new PHPublisherIAPTrackingRequest(
                        platformEnvironment.getCurrentActivity(),
                        sku,
                        quantity,
                        r);
                trackingRequest.send();
            } else {
                log.debug("Sending VGP IAP tracking");

                // If the in-memory purchase is gone, it is rebuilt from the saved preference
                // values, and a missing quantity defaults to 1.
                if (activePurchase == null) {
                    activePurchase = new PHPurchase("");
                    activePurchase.product = sp.getString(SHAREDPREF_KEY_VGP_PRODUCT, null);
                    activePurchase.contentview_intent = sp.getString(SHAREDPREF_KEY_VGP_INTENT, null);
                    activePurchase.name = sp.getString(SHAREDPREF_KEY_VGP_NAME, null);
                    activePurchase.quantity = sp.getInt(SHAREDPREF_KEY_VGP_QUANTITY, 1);
                    activePurchase.receipt = sp.getString(SHAREDPREF_KEY_VGP_RECEIPT, null);
                    activePurchase.callback = sp.getString(SHAREDPREF_KEY_VGP_CALLBACK, null);
                }

                activePurchase.reportResolution(r, platformEnvironment.getCurrentActivity());

                // In this branch the sku and quantity arguments are not used, because the stored
                // purchase supplies the product and quantity.
                final PHPublisherIAPTrackingRequest trackingRequest = new PHPublisherIAPTrackingRequest(platformEnvironment.getCurrentActivity(), activePurchase);
                trackingRequest.send();

                // Clearing memory and preferences together makes the next resolution fall back to
                // standard tracking unless a new purchase is stored first.
                activePurchase = null;

                final SharedPreferences.Editor edit = sp.edit();
                edit.remove(SHAREDPREF_KEY_VGP_PRODUCT);
                edit.remove(SHAREDPREF_KEY_VGP_INTENT);
                edit.remove(SHAREDPREF_KEY_VGP_NAME);
                edit.remove(SHAREDPREF_KEY_VGP_QUANTITY);
                edit.remove(SHAREDPREF_KEY_VGP_RECEIPT);
                edit.remove(SHAREDPREF_KEY_VGP_CALLBACK);
                edit.commit();
            }
        }
    }

    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
        boolean ret = false;
        if (didInit) {
            // Copied to a local so the null check and the call use the same reference, since
            // showSync may replace the field while this runs without the guard.
            final SynchronousShowRequest request = syncShowRequest;
            if (request != null) {
                // Returns whatever the request reports. The result is false when no synchronous
                // request has been sent since init.
                ret = request.onKeyDown(activity, keyCode, keyEvent);
            }
        }

        return ret;
    }

    public static boolean onKeyUp(Activity activity, int keyCode, KeyEvent keyEvent) {
        boolean ret = false;
        if (didInit) {
            final SynchronousShowRequest request = syncShowRequest;
            if (request != null) {
                ret = request.onKeyUp(activity, keyCode, keyEvent);
            }
        }

        return ret;
    }

    public static void onResume(Activity activity) {
        if (didInit) {
            // Registers the session again and sends another open request each time an activity
            // resumes after init.
            onResumeImpl(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (didInit) {
            // Pairs with the PHSession.register call in onResumeImpl.
            PHSession.unregister(activity);
        }
    }

    // Helpers

    private static PHPublisherContentRequest createRequest(String placement) {
        final PHPublisherContentRequest request = new PHPublisherContentRequest(platformEnvironment.getCurrentActivity(), placement);
        request.setOnPurchaseListener(new PHPublisherContentRequest.PurchaseDelegate() {
            @Override
            public void shouldMakePurchase(PHPublisherContentRequest request, final PHPurchase purchase) {
                // A purchase counts as virtual goods unless its product equals the fixed id or
                // starts with the fixed URI prefix. A null product counts as virtual goods, since
                // Objects.equal accepts null and the prefix test is skipped.
                final boolean isVgp = !(Objects.equal(purchase.product, "com.nordanix.tapjoy") || (purchase.product != null && purchase.product.startsWith("glu://")));
                if (isVgp) {
                    final SharedPreferences sp = platformEnvironment.getCurrentActivity().getSharedPreferences("aads", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor edit = sp.edit();

                    edit.putString(SHAREDPREF_KEY_VGP_PRODUCT, purchase.product);
                    edit.putString(SHAREDPREF_KEY_VGP_INTENT, purchase.contentview_intent);
                    edit.putString(SHAREDPREF_KEY_VGP_NAME, purchase.name);
                    edit.putInt(SHAREDPREF_KEY_VGP_QUANTITY, purchase.quantity);
                    edit.putString(SHAREDPREF_KEY_VGP_RECEIPT, purchase.receipt);
                    edit.putString(SHAREDPREF_KEY_VGP_CALLBACK, purchase.callback);

                    // Saved before the callback so reportResolution can restore the purchase from
                    // preferences even if activePurchase has been lost.
                    edit.commit();

                    activePurchase = purchase;

                    // reportResolution later reports the outcome against this stored purchase.
                    callbacks.onRequestPurchase(purchase.product);
                } else {
                    // Other products are not stored, and the product string is passed to the host
                    // as an action name.
                    callbacks.onCustomAction(purchase.product);
                }
            }
        });

        request.setOnRewardListener(new PHPublisherContentRequest.RewardDelegate() {
            @Override
            public void unlockedReward(PHPublisherContentRequest phPublisherContentRequest, PHReward phReward) {
                log.debug("Got reward: name={}, quantity={}", phReward.name, phReward.quantity);
                // Rewards go straight to the host, with no storage or duplicate check here.
                callbacks.onRewardReceived(phReward.name, phReward.quantity);
            }
        });

        return request;
    }

    private static void sendOpenRequestImpl(final Context context) {
        final PHPublisherOpenRequest request = new PHPublisherOpenRequest(context);
        request.send();
    }

    /**
     * Called on the UI thread during init and again from onResume.
     */
    private static void onResumeImpl(Activity activity) {
        PHSession.register(activity);
        sendOpenRequestImpl(activity);
    }

    // Fields

    private static AAdsPlatformEnvironment platformEnvironment;
    private static Callbacks callbacks;
    /**
     * The virtual-goods purchase awaiting a resolution. It is null when none is held in memory,
     * though one may still be saved in preferences.
     */
    private static PHPurchase activePurchase;
    private static Object syncShowRequestGuard;

    /**
     * The last synchronous request sent. It is only replaced by showSync or reset by init, never
     * cleared when it completes.
     */
    private static SynchronousShowRequest syncShowRequest;

    /**
     * Set true only at the end of a successful init, and checked by every public method except
     * create and init.
     */
    private static boolean didInit;

    // Subclasses

    public static interface Callbacks {
        void onCustomAction(String action);
        void onRequestPurchase(String product);
        void onRewardReceived(String itemName, int itemCount);
    }
}
