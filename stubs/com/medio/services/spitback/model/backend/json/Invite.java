// Stand-in for Medio's invite record: an invite a friend accepted, its campaign and the rewards it can claim.
package com.medio.services.spitback.model.backend.json;

public class Invite {
	private final String inviteId;
	private final String campaignId;
	private final int claimAvailableCount;

	public Invite(String inviteId, String campaignId, int claimAvailableCount) {
		this.inviteId = inviteId;
		this.campaignId = campaignId;
		this.claimAvailableCount = claimAvailableCount;
	}

	public String getInviteId() {
		return inviteId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public int getClaimAvailableCount() {
		return claimAvailableCount;
	}
}
