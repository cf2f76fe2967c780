/*
 * Stand-in for a Google Play games services room. Its participant list is live: it holds whoever
 * is in the room now.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Room {
    private final String roomId;
    final ArrayList<Participant> participants = new ArrayList<Participant>();
    final Map<String, String> participantIdByPlayer = new HashMap<String, String>();

    Room(String roomId) {
        this.roomId = roomId;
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
