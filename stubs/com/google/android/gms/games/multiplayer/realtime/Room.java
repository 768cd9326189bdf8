// Stand-in for Google Play games services' Room: a real-time room, its creator and participants.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
	private final String roomId;
	private final ArrayList<Participant> participants;
	/** The config it was created or joined with: its listeners. */
	public final RoomConfig config;

	public Room(String roomId, ArrayList<Participant> participants, RoomConfig config) {
		this.roomId = roomId;
		this.participants = participants;
		this.config = config;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getCreatorId() {
		return participants.get(0).getParticipantId();
	}

	public int getVariant() {
		return config.variant;
	}

	public ArrayList<Participant> getParticipants() {
		return participants;
	}

	public String getParticipantId(String playerId) {
		for (Participant p : participants) {
			if (p.getPlayer().getPlayerId().equals(playerId)) {
				return p.getParticipantId();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Room(" + roomId + ")";
	}
}
