/*
 * Wraps one invite reward returned by KInvite. The amount is fixed when the object is built, and
 * the reward can be confirmed once, which hands the invite back to KInvite.confirm.
 */
package com.nordanix.plugins.aads.kinvite;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.medio.services.spitback.model.backend.json.Invite;
import com.medio.services.spitback.model.console.json.Campaign;

public class InviteReward {

    // Fields

    private final KInvite _impl;
    private final Invite _invite;
    private final int _rewardAmount;

    private boolean _confirmed;

    // Constructors

    public InviteReward(KInvite impl, Invite invite, Campaign campaign) {
        _impl = impl;
        _invite = invite;
        // Amount is claims available times the campaign's per-claim quantity, e.g. 3 claims and a
        // quantity of 50 give 150. It is computed once, so later changes to the invite do not
        // alter it.
        _rewardAmount = invite.getClaimAvailableCount() * campaign.getRewardQuantity();
    }

    // Public interface

    public String getId() {
        return _invite.getInviteId();
    }

    public int getRewardAmount() {
        return _rewardAmount;
    }

    public synchronized void confirm() {
        // The flag is set only after the KInvite call returns, so if that call throws, the reward
        // stays unconfirmed and can be tried again. synchronized keeps two threads from both
        // passing this check.
        Preconditions.checkState(!_confirmed, "Already confirmed");
        _impl.confirm(_invite);
        _confirmed = true;
    }

    // Implementations of java.lang.Object

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("id", getId())
            .add("rewardAmount", getRewardAmount())
            .toString();
    }
}
