/*
 * Builds the end-of-turn dialogs described below from the fragment arguments. For a finishing
 * player, the rank becomes an ordinal word. The wording then depends on whether the name is
 * exactly "you", whether the game is against remote players, and whether this was the last winner.
 * Continue only clears the view's winDialogActive flag. Ending pushes accomplishments, completes
 * the game, clears the flag, releases the shared static sound pool and finishes the activity. Each
 * button handler fetches the game view from the activity again when clicked instead of holding the
 * reference found at build time.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.appbrain.AppBrain;

/**
 * Type playerWon reports a player finishing and type peerStatus reports peers leaving (both named
 * in NewGameActivity). Any other type produces a dialog with no message or buttons.
 */
public class PlayerWon extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// dialogType alone selects the branch. The other arguments are read only inside the branch
		// that uses them.
		int dialogType = getArguments().getInt(getString(R.string.player_won_type));

		if(dialogType == NewGameActivity.playerWon) {
			NewGameView gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
			String playerName = getArguments().getString(getString(R.string.player_name_bundle));
			int rank = getArguments().getInt(getResources().getString(R.string.winner_rank));
			int isLastWinner = getArguments().getInt(getResources().getString(R.string.is_last_winner));
			DialogInterface.OnClickListener continueListener, endListener ;

			String numberWords;
			// Ranks 1 to 3 get ordinal words, and anything else, such as 4 or 0, becomes "last".
			// Only rank 1 also sends the "firstPlayerWon" conversion event.
			switch(rank) {
			case 1: 
				numberWords = "first";
				AppBrain.getAdvertiserService().sendConversionEvent("firstPlayerWon",1);
				break;
			case 2: 
				numberWords = "second";
				break;
			case 3: 
				numberWords = "third";
				break;
			default:
				numberWords = "last";
				break;
			}

			String finishedText;
			String message;

			// isLastWinner is an int flag. Zero means other players remain and offers Continue or
			// End, and any other value ends the game.
			if(isLastWinner == 0){
				// We have > 1 players left so present option to continue

				if(playerName.equals("you")){
					// The local player is recognised only by the exact name "you". Any other
					// spelling gets third-person wording.
					finishedText = "Congratulations, you have finished " + numberWords + "!";
					message = finishedText + " You can either stay and watch or you can exit the game.";
				}
				else {
					// In a remote game the text leaves out "Congratulations".
					if(gameView.getGameMode() == GameMenuActivity.gameAgainstRemotePlayers){
						finishedText = playerName + " finished " + numberWords + "!";
						message = finishedText + " You can either continue or end the game.";
					}
					else {
						finishedText = "Congratulations, " + playerName + " finished " + numberWords + "!";
						message = finishedText + " The remaining players can either continue or end the game.";
					}
				}

				continueListener =  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// continue with the game
						NewGameView gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
						// Continuing changes no game state beyond clearing the dialog flag.
						gameView.winDialogActive = false;
					}
				};

				endListener =  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// end the game
						NewGameView gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
						// Accomplishments are pushed before completedGame. The static sound pool
						// is released, if it exists, before finish, because getActivity is still
						// needed up to that call.
						gameView.pushAccomplishments();
						gameView.completedGame();
						gameView.winDialogActive = false;
						// Cleanup sound resources
						if (NewGameView.soundPool != null) {
							NewGameView.soundPool.release();
						}
						getActivity().finish();
					}
				};
	
				builder.setMessage(message)
				.setPositiveButton(R.string.continue_game, continueListener)
				.setNegativeButton(R.string.end_game, endListener);

			}
			else {
				// this guy is last winner, so end the game
				if(playerName.equals("you")){
					message = "Congratulations, you finished " + numberWords + "! The game is now over.";
				}
				else {
					if(gameView.getGameMode() == GameMenuActivity.gameAgainstRemotePlayers){
						finishedText = playerName + " finished " + numberWords + "!";
						message = finishedText + " The game is now over.";
					}
					else {
						finishedText = "Congratulations, " + playerName + " finished " + numberWords + "!";
						message = finishedText + " The game is now over.";
					}
				}
				
				// The last winner gets a single OK, which runs the same ending sequence as the End
				// button.
				builder.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// end the game
						NewGameView gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
						gameView.pushAccomplishments();
						gameView.completedGame();
						gameView.winDialogActive = false;
						// Cleanup sound resources
						if (NewGameView.soundPool != null) {
							NewGameView.soundPool.release();
						}
						getActivity().finish();
					}
				});
			}
		} else if(dialogType == NewGameActivity.peerStatus) {
			String disconnectedPeers = getArguments().getString(getResources().getString(R.string.peer_names));
			int numberOfDisconnects = getArguments().getInt(getResources().getString(R.string.number_of_disconnects));
			boolean leaveGame = getArguments().getBoolean(getResources().getString(R.string.leave_game));
			// The names are joined straight onto "have" or "has" with no space, so
			// disconnectedPeers must carry its own trailing space. For example, "Ann " with a
			// count of 1 gives "Ann has left the game…".
			String message = (numberOfDisconnects > 1) ? (disconnectedPeers + "have") : (disconnectedPeers + "has");
			
			if(!leaveGame) {
				builder.setMessage(message + " left the game. Would you like to continue with the game?")
				.setPositiveButton(R.string.continue_game, new DialogInterface.OnClickListener() {
					// Continuing only closes the dialog.
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setNegativeButton(R.string.end_game, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// end the game
						NewGameView gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
						// Ending by choice resets the moves-to-win count, pushes accomplishments
						// and leaves the room through the view. It does not release sound or
						// finish the activity.
						gameView.resetNumberOfMovesTakenToWin();
						gameView.pushAccomplishments();
						gameView.leaveRoomWrapper();
					}
				});
			} else {
				builder.setMessage(message + " left the game. The game is over since only 1 player remains.")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// When one player remains, this does the same reset and push, then
						// releases the sound pool and finishes the activity without leaving the
						// room through the view.
						NewGameView gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
						gameView.resetNumberOfMovesTakenToWin();
						gameView.pushAccomplishments();
						// Cleanup sound resources
						if (NewGameView.soundPool != null) {
							NewGameView.soundPool.release();
						}
						getActivity().finish();
					}
				});
			}
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
