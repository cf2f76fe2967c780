/*
 * Stand-in for Google Play games services' invitations: a signed-in player's listener hears of the
 * invitations sent to that player and of their withdrawal.
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;

public class Invitations {
    public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        client.setInvitationListener(listener);
    }
}
