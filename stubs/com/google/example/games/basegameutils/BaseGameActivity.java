/*
 * Stand-in for BaseGameUtils' BaseGameActivity: an android.app.Activity with a GameHelper that
 * signs in on start (unless told not to) and calls onSignInSucceeded or onSignInFailed.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {
    protected GameHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new GameHelper(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
        mHelper.signOut();
    }

    protected String getInvitationId() {
        return mHelper.getInvitationId();
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();
}
