/*
 * Stand-in for Google Play games services' entry point: in-process, no server (see
 * RealTimeMultiplayer for rooms and messages).
 */
package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "player_ids";
    public static final Invitations Invitations = new Invitations();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Players Players = new Players();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
}
