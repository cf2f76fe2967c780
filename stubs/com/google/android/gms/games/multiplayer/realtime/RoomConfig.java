/*
 * Stand-in for Google Play games services' room configuration.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public class RoomConfig {
    final RoomUpdateListener roomUpdateListener;
    RoomStatusUpdateListener roomStatusListener;
    RealTimeMessageReceivedListener messageListener;
    final ArrayList<String> invitees = new ArrayList<String>();
    Bundle autoMatchCriteria;
    String invitationId;

    private RoomConfig(RoomUpdateListener roomUpdateListener) {
        this.roomUpdateListener = roomUpdateListener;
    }

    /**
     * The exclusive bit mask is dropped, while the real call also stores it in the bundle.
     */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        return criteria;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static class Builder {
        private final RoomConfig config;

        Builder(RoomUpdateListener listener) {
            config = new RoomConfig(listener);
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            if (playerIds != null) {
                config.invitees.addAll(playerIds);
            }
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            config.messageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            config.roomStatusListener = listener;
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

        public RoomConfig build() {
            return config;
        }
    }
}
