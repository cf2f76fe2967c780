/*
 * Shows a one-button dialog that tells the named player what the Bonus button offers: a chosen
 * dice throw when the is_throw_selection argument is true, and immunity otherwise.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class BonusNotification extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The fragment must be given arguments holding the player name. A missing boolean reads as
        // false and selects the immunity text.
        String playerName = getArguments().getString(getString(R.string.player_name_bundle));
        boolean isThrowSelection = getArguments().getBoolean(getResources().getString(R.string.is_throw_selection));
        if (isThrowSelection) {
            builder.setMessage(playerName + ", you can touch the Bonus button to buy a throw and pick a number " +
                "of your choice on your next turn.");
        }
        else {
            builder.setMessage(playerName + ", you can touch the Bonus button to get immunity and avoid getting " +
                               "killed next time.");
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // Nothing to do here, because the dialog closes itself when the button is pressed.
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
