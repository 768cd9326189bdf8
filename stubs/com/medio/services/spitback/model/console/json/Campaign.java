// Stand-in for Medio's invite campaign: the reward quantity of each claim.
package com.medio.services.spitback.model.console.json;

public class Campaign {
	private final int rewardQuantity;

	public Campaign(int rewardQuantity) {
		this.rewardQuantity = rewardQuantity;
	}

	public int getRewardQuantity() {
		return rewardQuantity;
	}
}
