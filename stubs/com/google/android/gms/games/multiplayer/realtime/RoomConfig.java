// Stand-in for Google Play games services' RoomConfig: what a room is created or joined with.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig {
	public final RoomUpdateListener roomUpdateListener;
	public RoomStatusUpdateListener statusListener;
	public RealTimeMessageReceivedListener messageListener;
	public int variant = -1;
	public final ArrayList<String> invitees = new ArrayList<String>();
	public Bundle autoMatchCriteria;
	public String invitationId;

	private RoomConfig(RoomUpdateListener roomUpdateListener) {
		this.roomUpdateListener = roomUpdateListener;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(new RoomConfig(listener));
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static class Builder {
		private final RoomConfig config;

		Builder(RoomConfig config) {
			this.config = config;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			config.messageListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			config.statusListener = listener;
			return this;
		}

		public Builder setVariant(int variant) {
			config.variant = variant;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			config.invitees.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			config.autoMatchCriteria = criteria;
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			config.invitationId = invitationId;
			return this;
		}

		/**
		 * The flag is ignored in this stub, while the real builder turns on socket-based
		 * communication for the room.
		 */
		public Builder setSocketCommunicationEnabled(boolean enabled) {
			return this;
		}

		public RoomConfig build() {
			return config;
		}
	}
}
