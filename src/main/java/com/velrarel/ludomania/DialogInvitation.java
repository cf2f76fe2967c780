/*
 * Asks the user whether to accept a game invitation from the named inviter, with the wording and
 * actions chosen by the int activity argument. From the game menu (gameMenuActivity), accepting
 * locks the menu spinners to a remote game and declining clears GameMenuActivity.mInvitationId.
 * From a running game (newGameActivity), accepting copies NewGameActivity.mIncomingInvitationId
 * into GameMenuActivity.mInvitationId and closes the game, while declining clears the incoming id.
 * These static fields are the state that the two activities share with this dialog.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Spinner;

/**
 * Dialog to present an invitation to a game
 */
public class DialogInvitation extends DialogFragment {
    /**
     * The caller stores one of these values under the activity argument key to say which screen is
     * showing the dialog.
     */
    public static final int gameMenuActivity = 1;
    public static final int newGameActivity = 2;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String inviter = getArguments().getString(getString(R.string.inviter));
        int activity = getArguments().getInt(getString(R.string.activity));
        // Any other value sets no message and no buttons, so an empty dialog is returned.
        switch(activity) {
        case gameMenuActivity:
            builder.setMessage(inviter + " has invited you to a game. Would you like to play?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Spinner spinnerGameType;
                            Spinner spinnerPlayerCount;
                            // Both spinners must exist in the host activity, so this branch needs
                            // the game menu as its host.
                            spinnerGameType = (Spinner) getActivity().findViewById(R.id.game_type_spinner);
                            spinnerPlayerCount = (Spinner) getActivity().findViewById(R.id.player_count_spinner);
                            // Fixes the game-type spinner at the remote game and player count at
                            // index 1, then disables both so the invitee cannot change them.
                            spinnerGameType.setSelection(GameMenuActivity.gameAgainstRemotePlayers, true);
                            spinnerGameType.setEnabled(false);
                            spinnerPlayerCount.setSelection(1, true);
                            spinnerPlayerCount.setEnabled(false);

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GameMenuActivity.mInvitationId = null;
                        }
                    });

            break;
        case newGameActivity:
            builder.setMessage(inviter + " has invited you to a game. Would you like to abort this game and play the new game?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        // The incoming id must be non-null here, because it is copied into a new
                        // String.
                        public void onClick(DialogInterface dialog, int id) {
                            // hand the invitation to the game menu so that the new game can be started
                            GameMenuActivity.mInvitationId = new String(NewGameActivity.mIncomingInvitationId);
                            // release sound pool
                            if (NewGameView.soundPool != null) {
                                NewGameView.soundPool.release();
                            }
                            // Finishing ends the game activity after its shared sound pool has
                            // been released.
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Uses the empty string rather than null, so the incoming id stays
                            // non-null.
                            NewGameActivity.mIncomingInvitationId = "";
                        }
                    });
            break;
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
