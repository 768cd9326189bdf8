// Stand-in for Google Play games services' GamesClient: the signed-in player, achievements, leaderboards and
// real-time rooms, kept by PlayServicesStandIn and answered through the listeners on the main thread.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;

public class GamesClient extends GooglePlayServicesClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_INTERNAL_ERROR = 1;
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
	public static final String EXTRA_INVITATION = "invitation";

	private static int rooms;
	private int tokens;

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public GamesClient create() {
			return new GamesClient(callbacks, failedListener);
		}
	}

	GamesClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		super(callbacks, failedListener);
	}

	@Override
	protected Bundle connectionHint() {
		if (PlayServicesStandIn.startInvitation == null) {
			return null;
		}
		Bundle hint = new Bundle();
		hint.putParcelable(EXTRA_INVITATION, PlayServicesStandIn.startInvitation);
		PlayServicesStandIn.invitations.put(PlayServicesStandIn.startInvitation.getInvitationId(), PlayServicesStandIn.startInvitation);
		PlayServicesStandIn.startInvitation = null;
		return hint;
	}

	public void signOut() {
		PlayServicesStandIn.player = null;
		disconnect();
	}

	public void registerInvitationListener(OnInvitationReceivedListener listener) {
		PlayServicesStandIn.invitationListener = listener;
	}

	public Player getCurrentPlayer() {
		return PlayServicesStandIn.player;
	}

	public String getCurrentPlayerId() {
		return PlayServicesStandIn.player.getPlayerId();
	}

	public void unlockAchievement(String id) {
		incrementAchievement(id, Integer.MAX_VALUE);
	}

	public void incrementAchievement(String id, int numSteps) {
		Achievement achievement = PlayServicesStandIn.achievements.get(id);
		if (achievement != null) {
			achievement.increment(numSteps);
		}
	}

	public void loadAchievements(final OnAchievementsLoadedListener listener) {
		final List<Achievement> achievements = new ArrayList<Achievement>(PlayServicesStandIn.achievements.values());
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(achievements));
			}
		});
	}

	public void submitScore(String leaderboardId, long score) {
		Leaderboard leaderboard = PlayServicesStandIn.leaderboards.get(leaderboardId);
		if (leaderboard != null) {
			leaderboard.submit(PlayServicesStandIn.player, score);
		}
	}

	/**
	 * leaderboardCollection and forceReload are ignored in this stub, so public and social
	 * collections give the same scores, unlike the real client, which loads the collection asked
	 * for.
	 */
	public void loadTopScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span, int leaderboardCollection,
			int maxResults, boolean forceReload) {
		loadScores(listener, leaderboardId, span, null, maxResults);
	}

	public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId, int span,
			int leaderboardCollection, int maxResults, boolean forceReload) {
		loadScores(listener, leaderboardId, span, getCurrentPlayerId(), maxResults);
	}

	private void loadScores(final OnLeaderboardScoresLoadedListener listener, String leaderboardId, final int span,
			final String centeredOn, final int maxResults) {
		final Leaderboard leaderboard = PlayServicesStandIn.online ? PlayServicesStandIn.leaderboards.get(leaderboardId) : null;
		final int status = !PlayServicesStandIn.online ? STATUS_NETWORK_ERROR_NO_DATA : leaderboard == null ? STATUS_INTERNAL_ERROR : STATUS_OK;
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				Leaderboard.load(listener, status, leaderboard, span, centeredOn, maxResults);
			}
		});
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public Intent getSelectPlayersIntent(int minPlayers, int maxPlayers) {
		return new Intent("com.google.android.gms.games.SELECT_PLAYERS").putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
	}

	public Intent getInvitationInboxIntent() {
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
	}

	/** Creates a room with the player, the invitees and up to the most auto-match players that wait. */
	public void createRoom(RoomConfig config) {
		// The config's variant and the criteria's exclusive bit mask play no part in this stub's
		// matching, whereas the real service uses both to choose who is matched.
		ArrayList<Participant> participants = new ArrayList<Participant>();
		participants.add(new Participant(getCurrentPlayer()));
		for (String id : config.invitees) {
			participants.add(new Participant(PlayServicesStandIn.players.get(id)));
		}
		boolean matched = true;
		if (config.autoMatchCriteria != null) {
			int max = config.autoMatchCriteria.getInt("max_automatch_players");
			for (int i = 0; i < max && !PlayServicesStandIn.waiting.isEmpty(); i++) {
				participants.add(new Participant(PlayServicesStandIn.waiting.remove(0)));
			}
			matched = participants.size() - 1 - config.invitees.size() >= config.autoMatchCriteria.getInt("min_automatch_players");
		}
		openRoom(config, participants, true, matched);
	}

	/** Joins the room of the invitation: its inviter created it. */
	public void joinRoom(RoomConfig config) {
		ArrayList<Participant> participants = new ArrayList<Participant>();
		participants.add(new Participant(PlayServicesStandIn.invitations.remove(config.invitationId).getInviter()));
		participants.add(new Participant(getCurrentPlayer()));
		openRoom(config, participants, false, true);
	}

	private void openRoom(final RoomConfig config, final ArrayList<Participant> participants, final boolean created, final boolean matched) {
		final Room room = new Room("room" + (++rooms), participants, config);
		PlayServicesStandIn.room = room;
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				if (created) {
					config.roomUpdateListener.onRoomCreated(STATUS_OK, room);
				} else {
					config.roomUpdateListener.onJoinedRoom(STATUS_OK, room);
				}
				if (!matched) {
					config.statusListener.onRoomAutoMatching(room);
					return;
				}
				List<String> peers = new ArrayList<String>();
				for (Participant p : participants) {
					peers.add(p.getParticipantId());
				}
				peers.remove(room.getParticipantId(getCurrentPlayerId()));
				config.statusListener.onConnectedToRoom(room);
				config.statusListener.onPeersConnected(room, peers);
				config.roomUpdateListener.onRoomConnected(STATUS_OK, room);
			}
		});
	}

	/**
	 * roomId is ignored in this stub: the message goes into PlayServicesStandIn.sent whatever the
	 * room, whereas the real client sends it within that room.
	 */
	public int sendReliableRealTimeMessage(final RealTimeReliableMessageSentListener listener, byte[] messageData, String roomId,
			final String recipientParticipantId) {
		PlayServicesStandIn.sent.add(new RealTimeMessage(recipientParticipantId, messageData, true));
		final int token = ++tokens;
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				listener.onRealTimeMessageSent(STATUS_OK, token, recipientParticipantId);
			}
		});
		return token;
	}

	public int sendUnreliableRealTimeMessage(byte[] messageData, String roomId, String recipientParticipantId) {
		PlayServicesStandIn.sent.add(new RealTimeMessage(recipientParticipantId, messageData, false));
		return STATUS_OK;
	}

	public void leaveRoom(final RoomUpdateListener listener, final String roomId) {
		PlayServicesStandIn.room = null;
		PlayServicesStandIn.post(new Runnable() {
			public void run() {
				listener.onLeftRoom(STATUS_OK, roomId);
			}
		});
	}
}
