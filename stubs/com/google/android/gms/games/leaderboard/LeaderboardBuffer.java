// Stand-in for Google Play games services' LeaderboardBuffer.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class LeaderboardBuffer extends DataBuffer<Leaderboard> {
	public LeaderboardBuffer(List<Leaderboard> leaderboards) {
		super(leaderboards);
	}
}
