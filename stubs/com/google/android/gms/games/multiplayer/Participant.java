// Stand-in for Google Play games services' Participant: a player in a room, under a room-wide participant id.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
	public static final int STATUS_JOINED = 2;

	private final Player player;

	public Participant(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}

	public String getParticipantId() {
		return "p_" + player.getPlayerId();
	}

	public String getDisplayName() {
		return player.getDisplayName();
	}

	public Uri getHiResImageUri() {
		return null;
	}

	public Uri getIconImageUri() {
		return null;
	}

	public int getStatus() {
		return STATUS_JOINED;
	}
}
