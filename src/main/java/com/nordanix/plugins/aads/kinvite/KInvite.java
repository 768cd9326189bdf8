/*
 * Runs an invite service as a Guava Service. Starting configures EventAPI with the API key and
 * opens a session on the UI thread, and stopping closes that session. While running, callers can
 * open or close sessions, launch the invite UI and query rewards. Each query wraps new invites as
 * InviteReward objects, drops any invite id already seen, and passes the rest to Callbacks.
 * Confirming a reward calls back into confirm here, which accepts it through EventAPI. The
 * session, launch, query and confirm methods throw IllegalStateException unless the service is
 * running.
 */
package com.nordanix.plugins.aads.kinvite;

import android.content.Context;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AndroidUtils;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.Service;
import com.medio.client.android.eventsdk.EventAPI;
import com.medio.client.android.eventsdk.invite.RewardListener;
import com.medio.services.spitback.model.backend.json.Invite;
import com.medio.services.spitback.model.console.json.Campaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class KInvite extends AbstractService {

    // Fields

    private final XLogger log = XLoggerFactory.getXLogger(getClass());
    private final AAdsPlatformEnvironment platformEnvironment;
    private final Callbacks callbacks;
    private final String apiKey;

    /**
     * Keyed by invite id. Entries are never removed, so an invite seen once is never reported
     * again by this instance, even if it was never confirmed.
     */
    private final ConcurrentMap<String, InviteReward> invitesMap;

    // Constructors

    public KInvite(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String apiKey) {
        log.entry(platformEnvironment, callbacks, apiKey);
        Preconditions.checkNotNull(platformEnvironment);
        Preconditions.checkNotNull(callbacks);
        Preconditions.checkNotNull(apiKey);
        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;
        this.apiKey = apiKey;
        this.invitesMap = new ConcurrentHashMap<String, InviteReward>();
    }
    /**
     * Returns an instance that is already running, because init blocks until doStart reports that
     * it has started.
     */
    public static KInvite create(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String apiKey) {
        KInvite ret = new KInvite(platformEnvironment, callbacks, apiKey);
        ret.init();
        return ret;
    }

    // Public interface

    public void init() {
        log.entry();
        // A Guava service can only start from NEW, so a second init, or init after destroy, fails
        // here with IllegalStateException.
        Preconditions.checkState(state() == Service.State.NEW, "Can initialize only once");

        // Blocks until the UI-thread task in doStart calls notifyStarted, or throws if the service
        // fails to start.
        startAsync().awaitRunning();
    }

    public void destroy() {
        log.entry();

        // Blocks until doStop has closed the session and called notifyStopped.
        stopAsync().awaitTerminated();
    }

    public void startSession() {
        log.entry();
        assertRunning();

        // Each session call uses whichever activity the platform environment reports at that
        // moment.
        EventAPI.openSession(platformEnvironment.getCurrentActivity());
    }
    public void stopSession() {
        log.entry();
        assertRunning();

        EventAPI.closeSession(platformEnvironment.getCurrentActivity());
    }

    public void launch() {
        log.entry();
        assertRunning();

        EventAPI.invite().invite(platformEnvironment.getCurrentActivity());
    }

    public void queryRewards() {
        log.entry();
        assertRunning();

        // The check is posted to the UI thread, so this returns before any rewards arrive. Results
        // reach the caller later through Callbacks.
        AndroidUtils.runOnUIThread(new Runnable() { public void run() {
            EventAPI.invite().checkForRewards(platformEnvironment.getCurrentActivity(), new RewardListener() {
                @Override
                public void onRewards(List<Invite> invites, HashMap<String, Campaign> changedCampaignMap, int totalClaimsAvailable) {
                    log.entry(invites, changedCampaignMap, totalClaimsAvailable);

                    final List<InviteReward> rewards = new ArrayList<InviteReward>();
                    // When no claims are available, the invite list is skipped and the callback
                    // still fires with an empty list.
                    if (totalClaimsAvailable > 0) {
                        for (final Invite invite : invites) {
                            final Campaign campaign = changedCampaignMap.get(invite.getCampaignId());

                            // The campaign is looked up by the invite's campaign id in the
                            // changed-campaign map supplied with this batch.
                            final InviteReward inviteReward = new InviteReward(KInvite.this, invite, campaign);
                            // putIfAbsent lets the first reward for an id win. A repeated id,
                            // whether from a later query or within the same batch, is logged and
                            // left out, so Callbacks sees each invite id at most once.
                            final Object prev = invitesMap.putIfAbsent(inviteReward.getId(), inviteReward);
                            if (prev == null) {
                                log.debug("Received: {}", inviteReward);
                                rewards.add(inviteReward);
                            } else {
                                log.debug("Already queried: {}", inviteReward);
                            }
                        }
                    }

                    // Called on every reward response, even when nothing new was found.
                    callbacks.onInviteRewardsReceived(rewards);
                }
            });
        }});
    }

    // Overrides of com.google.common.util.concurrent.AbstractService

    @Override protected void doStart() {
        // Configuration and session opening both run on the UI thread. notifyStarted is called
        // only after both, and that call releases the awaitRunning in init.
        AndroidUtils.runOnUIThread(new Runnable() { public void run() {
            final Context context = platformEnvironment.getCurrentActivity();

            EventAPI.configure(context, apiKey);
            EventAPI.openSession(context);

            notifyStarted();
        }});
    }
    @Override protected void doStop() {
        // Runs on the calling thread, unlike doStart, and reports stopped right after closing the
        // session.
        EventAPI.closeSession(platformEnvironment.getCurrentActivity());
        notifyStopped();
    }

    // Package-visible methods

    void confirm(Invite invite) {
        // Reached through InviteReward.confirm. Once the service has stopped, confirmation is
        // rejected here.
        assertRunning();

        EventAPI.invite().acceptRewards(invite);
    }

    // Subclasses

    public static interface Callbacks {
        public void onInviteRewardsReceived(List<InviteReward> rewards);
    }

    // Helpers

    private void assertRunning() {
        // isRunning is true only in the RUNNING state, so calls made while starting or stopping
        // are rejected too.
        Preconditions.checkState(isRunning(), "Not running");
    }
}
