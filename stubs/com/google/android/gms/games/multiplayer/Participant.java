/*
 * Stand-in for a participant of a Google Play games services room.
 */
package com.google.android.gms.games.multiplayer;

public class Participant {
    private final String participantId;
    private final String displayName;

    public Participant(String participantId, String displayName) {
        this.participantId = participantId;
        this.displayName = displayName;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** A participant stands in a room's list while in the room. */
    public boolean isConnectedToRoom() {
        return true;
    }
}
