// Stand-in for Google Play games services' OnLeaderboardScoresLoadedListener.
package com.google.android.gms.games.leaderboard;

public interface OnLeaderboardScoresLoadedListener {
	void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboards, LeaderboardScoreBuffer scores);
}
