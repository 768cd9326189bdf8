// Stand-in for the PlayHaven SDK's reward: what a placement's content unlocks (a test serves it).
package com.playhaven.src.publishersdk.content;

public class PHReward {
	public String name;
	public int quantity;
}
