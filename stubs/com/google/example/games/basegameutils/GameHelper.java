/*
 * Stand-in for BaseGameUtils' GameHelper: signs the activity's own API client (one player) in and
 * out and reports the outcome to the activity on the main looper. There is no account to choose
 * and no sign-in screen.
 */
package com.google.example.games.basegameutils;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Multiplayer;

public class GameHelper {
    private final BaseGameActivity mActivity;
    private final GoogleApiClient mClient;
    private boolean mConnectOnStart = true;

    GameHelper(BaseGameActivity activity) {
        mActivity = activity;
        mClient = new GoogleApiClient(activity);
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    void onStart() {
        if (mConnectOnStart) {
            beginUserInitiatedSignIn();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    mActivity.onSignInFailed();
                }
            });
        }
    }

    void beginUserInitiatedSignIn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mClient.connect();
                mActivity.onSignInSucceeded();
            }
        });
    }

    void signOut() {
        mClient.disconnect();
    }

    boolean isSignedIn() {
        return mClient.isConnected();
    }

    GoogleApiClient getApiClient() {
        return mClient;
    }

    /** The invitation the activity was started from, or null. */
    String getInvitationId() {
        return mActivity.getIntent().getStringExtra(Multiplayer.EXTRA_INVITATION);
    }
}
