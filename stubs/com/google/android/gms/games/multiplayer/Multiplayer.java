/*
 * Stand-in for Google Play games services' multiplayer extras: the keys of the select-opponents
 * result and of an invitation that started the app.
 */
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
    public static final String EXTRA_INVITATION = "invitation";
}
