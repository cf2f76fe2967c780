/*
 * Stand-in for the result codes of the Play Games screens.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_LEFT_ROOM = 10001;
}
