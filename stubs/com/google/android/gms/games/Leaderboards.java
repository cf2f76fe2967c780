/*
 * Stand-in for Google Play games services' leaderboards: scores are logged (tag "Leaderboards"),
 * and the leaderboards screen is an Intent for the Play Games app.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Log.i("Leaderboards", client.getPlayerId() + " " + leaderboardId + " " + score);
    }
}
