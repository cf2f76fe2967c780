/*
 * Stand-in for Google Play games services' achievements: increments and unlocks are logged (tag
 * "Achievements"), and the achievements screen is an Intent for the Play Games app.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public void increment(GoogleApiClient client, String achievementId, int steps) {
        Log.i("Achievements", client.getPlayerId() + " increment " + achievementId + " " + steps);
    }

    public void unlock(GoogleApiClient client, String achievementId) {
        Log.i("Achievements", client.getPlayerId() + " unlock " + achievementId);
    }
}
