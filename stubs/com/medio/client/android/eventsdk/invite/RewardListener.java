// Stand-in for Medio's invite reward listener.
package com.medio.client.android.eventsdk.invite;

import com.medio.services.spitback.model.backend.json.Invite;
import com.medio.services.spitback.model.console.json.Campaign;

import java.util.HashMap;
import java.util.List;

public interface RewardListener {
	void onRewards(List<Invite> invites, HashMap<String, Campaign> changedCampaignMap, int totalClaimsAvailable);
}
