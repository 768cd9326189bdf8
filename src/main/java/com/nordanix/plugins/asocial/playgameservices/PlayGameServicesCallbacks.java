/*
 * Declares every notification the plugin can send to the game: the sign-in outcome, completion or
 * failure of achievement and leaderboard loads, each step of a real-time room from invitation to
 * leaving, peer changes and arriving messages, the loaded people as one string, and cloud-save
 * results. Game data crosses as strings, ints, byte arrays and lists of participant ids. The only
 * Play services objects passed are the invitation and the room that is auto-matching.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.List;

/**
 * What the Play games services plugin tells the game. The host (Unity's C# side) implements it and hands it to
 * PlayGameServicesGlu's constructor.
 */
public interface PlayGameServicesCallbacks {
	// sign-in
	public void onConnectedToPGS();

	public void onConnectionFailedToPGS();

	// achievements and leaderboards
	public void onAchievementsRetrievalComplete();

	public void onLeaderboardScoresRetrievalComplete(String leaderboardID, int timeSpan);

	public void onLeaderboardScoresRetrievalFailed(int statusCode);

	// real-time multiplayer
	public void onInvitationReceived(Invitation invitation);

	public void onUserCancelledInvitingFriends(int resultCode);

	public void onUserCancelledAcceptingInvites(int resultCode);

	public void onRoomCreated(String creatorID);

	public void onJoinedRoom();

	public void onRoomConnecting();

	public void onRoomAutoMatching(Room room);

	public void onConnectedToRoom();

	public void onRoomConnected();

	public void onDisconnectedFromRoom();

	public void onLeftRoom();

	/**
	 * Peer callbacks take a list of participant ids, so one call can report several participants
	 * at once.
	 */
	public void onPeerInvitedToRoom(List<String> participantIDs);

	public void onPeerDeclined(List<String> participantIDs);

	public void onPeerJoined(List<String> participantIDs);

	public void onPeerLeft(List<String> participantIDs);

	public void onPeersConnected(List<String> participantIDs);

	public void onPeersDisconnected(List<String> participantIDs);

	public void onP2PConnected(String participantID);

	public void onP2PDisconnected(String participantID);

	/**
	 * A received message reaches the game as the path of a file, not as bytes.
	 */
	public void onReceivedMessage(String messageFilePath);

	// people
	public void onPeopleLoaded(String result);

	// cloud save
	public void onCloudLoadSuccess(int statusCode, int stateKey, byte[] data);

	public void onCloudPushSuccess(int statusCode, int stateKey, byte[] data);

	/**
	 * Unlike the other cloud callbacks, a conflict carries no status code or data, only the state
	 * key, a version string and descriptors of the local and server copies.
	 */
	public void onCloudConflict(int stateKey, String version, String localDescriptor, String serverDescriptor);

	public void onCloudLoadSuccessPostConflictResolution(int statusCode, int stateKey, byte[] data);

	public void onCloudReconnectRequired(int statusCode, int stateKey, byte[] data);

	public void onCloudLoadNetworkError(int statusCode, int stateKey, byte[] data);

	public void onCloudLoadNoData(int statusCode, int stateKey, byte[] data);
}
