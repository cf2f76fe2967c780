/*
 * Offers sign-in or sign-out for the games service and, when the user is signed in, buttons that
 * open the leaderboards and achievements screens. It reaches the hosting NewGameActivity through
 * the game view's context and reads its sign-in state to choose which buttons are visible. The two
 * sign buttons only mark buttonClicked and dismiss the dialog. onDismiss then flips the sign-in
 * state, so the actual sign-in or sign-out happens after the dialog has closed.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.appbrain.AppBrain;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.Games;

public class DialogGames extends DialogFragment {
    private NewGameView gameView;
    private NewGameActivity activity;
    private View dialogGamesView;
    // If user clicked sign-in/sign-out button on the dialog
    private boolean buttonClicked = false;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogGamesView = getActivity().getLayoutInflater().inflate(R.layout.dialog_games, null);
        builder.setView(dialogGamesView);
        // The host activity must contain the game view, and that view's context must be a
        // NewGameActivity, or the cast fails.
        gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
        activity = (NewGameActivity) gameView.getViewContext();
        Button leaderboardsButton = (Button) dialogGamesView.findViewById(R.id.leaderboards_button);
        Button achievementsButton = (Button) dialogGamesView.findViewById(R.id.achievements_button);
        SignInButton signInButton = (SignInButton) dialogGamesView.findViewById(R.id.sign_in_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonClicked = true;
                dismiss();
            }
        });
        Button signOutButton = (Button) dialogGamesView.findViewById(R.id.sign_out_button);

        signOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonClicked = true;
                dismiss();
            }
        });
        // Outside a signed-in remote game, exactly one sign button is visible and it matches the
        // current state. This is what lets onDismiss decide what to do from the state alone.
        if (activity.isUserSignedIn()) {
            signInButton.setVisibility(View.GONE);
            leaderboardsButton.setVisibility(View.VISIBLE);
            achievementsButton.setVisibility(View.VISIBLE);
            // In a remote game a signed-in user gets no sign-out button here.
            if (gameView.getGameMode() == GameMenuActivity.gameAgainstRemotePlayers) {
                signOutButton.setVisibility(View.GONE);
            }
            else {
                signOutButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            signOutButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            leaderboardsButton.setVisibility(View.GONE);
            achievementsButton.setVisibility(View.GONE);
        }

        leaderboardsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Checks the state again at click time instead of relying on the visibility chosen
                // when the dialog was built.
                if (activity.isUserSignedIn()) {
                    AppBrain.getAdvertiserService().sendConversionEvent("LeaderBoards", 1);
                    // Opens the combined leaderboards screen with request code 0.
                    startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(activity.getGamesApiClient()),0);
                }
            }
        });

        achievementsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (activity.isUserSignedIn()) {
                    AppBrain.getAdvertiserService().sendConversionEvent("Achievements", 1);
                    startActivityForResult(Games.Achievements.getAchievementsIntent(activity.getGamesApiClient()),0);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closing the dialog with back or an outside touch leaves buttonClicked false, so the
        // sign-in state is untouched. Otherwise the current state decides: a signed-in user must
        // have pressed sign-out and is signed out, and anyone else is signed in.
        if (buttonClicked) {
            if (activity.isUserSignedIn()) {
                activity.userSignOut();
            }
            else {
                activity.userSignIn();
            }
        }
    }
}
