package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether to quit the game. Yes ends it the way PlayerWon's end-game paths do; no keeps
 * playing.
 */
public class QuitGame extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Do you want to quit this game?")
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// end the game
				NewGameView gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
				gameView.resetNumberOfMovesTakenToWin();
				gameView.pushAccomplishments();
				gameView.leaveRoomWrapper();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}
}
