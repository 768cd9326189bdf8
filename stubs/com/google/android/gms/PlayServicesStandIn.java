// Stand-in for Google Play services (not rebuilt: sign-in and game services): the state its services keep for
// this device and game, which is what a test gives them. The clients answer through their listeners on the main
// thread, as the services do.
package com.google.android.gms;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayServicesStandIn {
	/** Play services are installed on the device. */
	public static boolean installed;
	/** The network is reachable. */
	public static boolean online;
	/** The player signed in to the game; null: a connection needs the user to sign in first. */
	public static Player player;
	/** The services' session: raising it makes the calls of clients connected before answer "reconnect required". */
	public static int session;
	/** The invitation the game was started from (its notification tapped): the games client connects with it. */
	public static Invitation startInvitation;
	public static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
	public static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<String, Leaderboard>();
	/** Other players by id (whom the player can invite) and those waiting to be auto-matched. */
	public static final Map<String, Player> players = new HashMap<String, Player>();
	public static final List<Player> waiting = new ArrayList<Player>();
	public static final Map<String, Invitation> invitations = new HashMap<String, Invitation>();
	/** The room the player is in, and the messages sent in it (participant id: the recipient). */
	public static Room room;
	public static final List<RealTimeMessage> sent = new ArrayList<RealTimeMessage>();
	/** The people in the player's circles. */
	public static final List<Person> people = new ArrayList<Person>();
	/** Cloud save: the data and version of each state key. */
	public static final Map<Integer, byte[]> states = new HashMap<Integer, byte[]>();
	public static final Map<Integer, String> versions = new HashMap<Integer, String>();
	public static OnInvitationReceivedListener invitationListener;

	public static void reset() {
		installed = true;
		online = true;
		player = null;
		startInvitation = null;
		room = null;
		invitationListener = null;
		for (Map<?, ?> m : new Map<?, ?>[] { achievements, leaderboards, players, invitations, states, versions }) {
			m.clear();
		}
		waiting.clear();
		sent.clear();
		people.clear();
	}

	static {
		reset();
	}

	public static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}

	/** Another player invites this one. */
	public static void invite(final Invitation invitation) {
		invitations.put(invitation.getInvitationId(), invitation);
		post(new Runnable() {
			public void run() {
				if (invitationListener != null) {
					invitationListener.onInvitationReceived(invitation);
				}
			}
		});
	}

	/** A participant of the room sends this player a message. */
	public static void receive(final RealTimeMessage message) {
		final Room r = room;
		post(new Runnable() {
			public void run() {
				r.config.messageListener.onRealTimeMessageReceived(message);
			}
		});
	}

	/** A participant leaves the room. */
	public static void leave(final String participantId) {
		final Room r = room;
		for (Participant p : new ArrayList<Participant>(r.getParticipants())) {
			if (p.getParticipantId().equals(participantId)) {
				r.getParticipants().remove(p);
			}
		}
		post(new Runnable() {
			public void run() {
				r.config.statusListener.onPeerLeft(r, Collections.singletonList(participantId));
				r.config.statusListener.onPeersDisconnected(r, Collections.singletonList(participantId));
			}
		});
	}

	/** Another device of the player saves a state. */
	public static void save(int stateKey, byte[] data) {
		states.put(stateKey, data);
		versions.put(stateKey, versions.containsKey(stateKey) ? String.valueOf(Integer.parseInt(versions.get(stateKey)) + 1) : "1");
	}
}
