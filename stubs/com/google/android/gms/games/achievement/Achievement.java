// Stand-in for Google Play games services' Achievement: an achievement of the game and the player's progress.
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String achievementId;
	private final int type;
	private final int totalSteps;
	private int currentSteps;
	private int state = STATE_REVEALED;

	public Achievement(String achievementId, int type, int totalSteps) {
		this.achievementId = achievementId;
		this.type = type;
		this.totalSteps = totalSteps;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public int getType() {
		return type;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}

	public int getState() {
		return state;
	}

	/** The services' part: unlocks it, or adds steps up to the total (which unlocks it). */
	public void increment(int steps) {
		currentSteps = (int) Math.min(totalSteps, (long) currentSteps + steps);
		if (type == TYPE_STANDARD || currentSteps == totalSteps) {
			state = STATE_UNLOCKED;
		}
	}
}
