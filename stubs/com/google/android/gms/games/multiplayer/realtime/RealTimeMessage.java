// Stand-in for Google Play games services' RealTimeMessage: a message between participants of a room.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
	/** The sender of a received message; the recipient of a sent one (PlayServicesStandIn.sent). */
	public final String participantId;
	public final byte[] data;
	public final boolean reliable;

	public RealTimeMessage(String participantId, byte[] data, boolean reliable) {
		this.participantId = participantId;
		this.data = data;
		this.reliable = reliable;
	}

	public byte[] getMessageData() {
		return data;
	}
}
