// Stand-in for Google Play games services' Invitation: another player's invitation to a real-time room.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

/**
 * Parcels only the invitation id and the inviter's id and display name, and unparcelling builds a
 * new Player from them.
 */
public class Invitation implements Parcelable {
	private final String invitationId;
	private final Player inviter;

	public Invitation(String invitationId, Player inviter) {
		this.invitationId = invitationId;
		this.inviter = inviter;
	}

	public String getInvitationId() {
		return invitationId;
	}

	public Player getInviter() {
		return inviter;
	}

	@Override
	public String toString() {
		return "Invitation(" + invitationId + ")";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(invitationId);
		out.writeString(inviter.getPlayerId());
		out.writeString(inviter.getDisplayName());
	}

	public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
		public Invitation createFromParcel(Parcel in) {
			return new Invitation(in.readString(), new Player(in.readString(), in.readString()));
		}

		public Invitation[] newArray(int size) {
			return new Invitation[size];
		}
	};
}
