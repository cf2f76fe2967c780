/*
 * Builds a one-button alert telling the player that a game invitation was withdrawn. The OK
 * listener is empty, so tapping it only closes the dialog.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the player that the invitation to a game has been withdrawn.
 */
public class DialogInvitationWithdrawn extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder takes the hosting activity as its context, so the fragment must be attached
        // when the dialog is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("The invitation to the game has been withdrawn.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }
}
