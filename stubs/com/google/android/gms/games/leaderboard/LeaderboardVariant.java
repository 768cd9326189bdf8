// Stand-in for Google Play games services' LeaderboardVariant: the time span of loaded scores.
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {
	private final int timeSpan;

	LeaderboardVariant(int timeSpan) {
		this.timeSpan = timeSpan;
	}

	public int getTimeSpan() {
		return timeSpan;
	}
}
