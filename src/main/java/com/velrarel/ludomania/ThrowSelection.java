/*
 * Shows a number picker limited to 1 through 6 in a custom layout, and the layout's OK button
 * dismisses the dialog. num records the picker's value at creation and is updated on every change.
 * onDismiss passes whatever num holds to the game view's handleDiceRollState with false.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

public class ThrowSelection extends DialogFragment {
	private int num;
	private NewGameView gameView;
	private View throwSelectionDialogView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		throwSelectionDialogView = inflater.inflate(R.layout.dialog_throw_selection, null);

		builder.setTitle("Select number for this dice roll")
		.setView(throwSelectionDialogView);

		Button okButton = (Button) throwSelectionDialogView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismiss();
            }
        });
		
		NumberPicker numberPicker = (NumberPicker) throwSelectionDialogView.findViewById(R.id.dice_throw_picker);
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(6);
		// After setMinValue(1) the picker's value is at least 1, so an untouched picker yields 1.
		num = numberPicker.getValue();
		numberPicker.setOnValueChangedListener(
				new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						num = newVal;
					}

				});
		
		return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface){
		gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
		gameView.handleDiceRollState(num, false);
	}
}
