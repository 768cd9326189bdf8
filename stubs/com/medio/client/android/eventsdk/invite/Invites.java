// Stand-in for Medio's invite service (not rebuilt). ACCEPTED holds the invites friends accepted and CAMPAIGNS
// the campaigns by id (a test puts them there); an invite's rewards are checked until they are accepted.
package com.medio.client.android.eventsdk.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.medio.client.android.eventsdk.EventAPI;
import com.medio.services.spitback.model.backend.json.Invite;
import com.medio.services.spitback.model.console.json.Campaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Invites {
	public static final List<Invite> ACCEPTED = new CopyOnWriteArrayList<>();
	public static final Map<String, Campaign> CAMPAIGNS = new ConcurrentHashMap<>();

	public void invite(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage("invite").show();
				Log.i(EventAPI.TAG, "invite");
			}
		});
	}

	public void checkForRewards(Activity activity, RewardListener listener) {
		List<Invite> invites = new ArrayList<>();
		HashMap<String, Campaign> campaigns = new HashMap<>();
		int claims = 0;
		for (Invite invite : ACCEPTED) {
			invites.add(invite);
			campaigns.put(invite.getCampaignId(), CAMPAIGNS.get(invite.getCampaignId()));
			claims += invite.getClaimAvailableCount();
		}
		listener.onRewards(invites, campaigns, claims);
	}

	public void acceptRewards(Invite invite) {
		ACCEPTED.remove(invite);
		Log.i(EventAPI.TAG, "accept " + invite.getInviteId());
	}
}
