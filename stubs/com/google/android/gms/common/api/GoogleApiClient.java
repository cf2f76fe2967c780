/*
 * Stand-in for Google's API client, as the Google Play games services stand-in uses it. There is
 * no account and no server: each client is one player of its own, with its own player id and
 * display name, signed in while connected. Clients made in one application can reach each other.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    private static int playerCount = 0;
    private static final Map<String, GoogleApiClient> clients = new HashMap<String, GoogleApiClient>();
    private final Context application;
    private final String playerId;
    private final String displayName;
    private boolean connected;
    private OnInvitationReceivedListener invitationListener;

    public GoogleApiClient(Context context) {
        playerCount++;
        application = context.getApplicationContext();
        playerId = "player" + playerCount;
        displayName = "Player " + playerCount;
        clients.put(playerId, this);
    }

    public static GoogleApiClient forPlayer(String playerId) {
        return clients.get(playerId);
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getApplication() {
        return application;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public OnInvitationReceivedListener getInvitationListener() {
        return connected ? invitationListener : null;
    }

    public void setInvitationListener(OnInvitationReceivedListener listener) {
        invitationListener = listener;
    }
}
