/*
 * Stand-in for a Google Play games services room, as its members see it at one moment.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Map;

public class Room {
    private final String roomId;
    private final ArrayList<Participant> participants;
    private final Map<String, String> participantIdByPlayer;

    Room(String roomId, ArrayList<Participant> participants, Map<String, String> participantIdByPlayer) {
        this.roomId = roomId;
        this.participants = participants;
        this.participantIdByPlayer = participantIdByPlayer;
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    public String getParticipantId(String playerId) {
        return participantIdByPlayer.get(playerId);
    }
}
