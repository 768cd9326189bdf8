/*
 * Copies one score of a loaded leaderboard into final fields when it is built: the leaderboard's
 * name and score order, and the score's raw value, rank and holder.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * One score of a loaded leaderboard, under the game's name for the leaderboard, as GetLeaderboardInfoForIndex tells it.
 */
public class RetrievedLeaderboard {
	/**
	 * The game's own identifier as passed in, not one read from the Leaderboard.
	 */
	public final String mLeaderboardID;
	public final String mLeaderboardDisplayName;
	public final int mLeaderboardSortOrder;
	public final long mLeaderboardScore;
	public final long mLeaderboardRank;
	public final String mPlayerDisplayName;
	public final String mPlayerID;

	public RetrievedLeaderboard(String leaderboardID, Leaderboard leaderboard, LeaderboardScore score) {
		mLeaderboardID = leaderboardID;
		mLeaderboardDisplayName = leaderboard.getDisplayName();
		mLeaderboardSortOrder = leaderboard.getScoreOrder();
		mLeaderboardScore = score.getRawScore();
		mLeaderboardRank = score.getRank();
		Player holder = score.getScoreHolder();
		// A score with no holder gives empty strings for both the name and the id, never null.
		mPlayerDisplayName = holder != null ? holder.getDisplayName() : "";
		mPlayerID = holder != null ? holder.getPlayerId() : "";
	}
}
