// Stand-in for Google Play games services' Leaderboard: a leaderboard of the game and the scores it holds (each
// player's best), ranked by its score order.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

public class Leaderboard {
	public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
	public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

	private final String leaderboardId;
	private final String displayName;
	private final int scoreOrder;
	private final ArrayList<LeaderboardVariant> variants = new ArrayList<LeaderboardVariant>();
	private final List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();

	public Leaderboard(String leaderboardId, String displayName, int scoreOrder) {
		this.leaderboardId = leaderboardId;
		this.displayName = displayName;
		this.scoreOrder = scoreOrder;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getScoreOrder() {
		return scoreOrder;
	}

	public ArrayList<LeaderboardVariant> getVariants() {
		return variants;
	}

	/** The services' part: keeps the player's score when it is the player's best, and ranks the scores. */
	public void submit(Player player, long score) {
		for (LeaderboardScore s : new ArrayList<LeaderboardScore>(scores)) {
			if (s.getScoreHolder().getPlayerId().equals(player.getPlayerId())) {
				if (better(s.getRawScore(), score)) {
					return;
				}
				scores.remove(s);
			}
		}
		int i = 0;
		while (i < scores.size() && !better(score, scores.get(i).getRawScore())) {
			i++;
		}
		scores.add(i, new LeaderboardScore(player, score));
		for (i = 0; i < scores.size(); i++) {
			scores.get(i).rank = i + 1;
		}
	}

	private boolean better(long a, long b) {
		return scoreOrder == SCORE_ORDER_LARGER_IS_BETTER ? a > b : a < b;
	}

	/**
	 * The services' answer to a load, as GamesClient gives it to the listener: the leaderboard in the time span asked
	 * for, and maxResults scores from the first or around the player's.
	 */
	public static void load(OnLeaderboardScoresLoadedListener listener, int statusCode, Leaderboard leaderboard, int timeSpan,
			String centeredOnPlayerId, int maxResults) {
		List<Leaderboard> boards = new ArrayList<Leaderboard>();
		List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
		if (leaderboard != null) {
			Leaderboard answer = new Leaderboard(leaderboard.leaderboardId, leaderboard.displayName, leaderboard.scoreOrder);
			answer.variants.add(new LeaderboardVariant(timeSpan));
			boards.add(answer);
			List<LeaderboardScore> scores = leaderboard.scores;
			int first = 0;
			for (int i = 0; centeredOnPlayerId != null && i < scores.size(); i++) {
				if (scores.get(i).getScoreHolder().getPlayerId().equals(centeredOnPlayerId)) {
					first = Math.max(0, Math.min(i - maxResults / 2, scores.size() - maxResults));
				}
			}
			page = new ArrayList<LeaderboardScore>(scores.subList(first, Math.min(scores.size(), first + maxResults)));
		}
		listener.onLeaderboardScoresLoaded(statusCode, new LeaderboardBuffer(boards), new LeaderboardScoreBuffer(page));
	}
}
