// Stand-in for Google Play games services' LeaderboardScore: a player's score and rank on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
	private final Player scoreHolder;
	private final long rawScore;
	long rank;

	LeaderboardScore(Player scoreHolder, long rawScore) {
		this.scoreHolder = scoreHolder;
		this.rawScore = rawScore;
	}

	public Player getScoreHolder() {
		return scoreHolder;
	}

	public long getRawScore() {
		return rawScore;
	}

	public long getRank() {
		return rank;
	}
}
