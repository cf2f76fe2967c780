/*
 * Builds a pick-one purchase dialog from bit flags in the fragment arguments. In each colour's
 * int, bit 1 adds a dice-throw selection row and bit 2 adds an immunity row for that colour's
 * player. Bit 4 in any colour adds one shared subscription row. itemArray holds the visible
 * labels, and itemMapping holds each row's index into skuArray. The Next button uses that index to
 * get a SKU string and starts a one-off purchase flow or a subscription flow through the game
 * view's IabHelper. When the available count is zero, the dialog only shows a message with OK.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.appbrain.AppBrain;

public class InAppPurchase extends DialogFragment {

	private NewGameView gameView;
	private CharSequence[] itemArray;
	private int [] itemMapping;
	private int selectedItem;
	
	/**
	 * The order here is fixed by the counter in onCreateDialog: red throw 0, red immunity 1, blue
	 * 2 and 3, green 4 and 5, yellow 6 and 7, subscription 8.
	 */
	private int[] skuArray ={R.string.sku_throw_red,
			R.string.sku_immunity_red,
			R.string.sku_throw_blue,
			R.string.sku_immunity_blue,
			R.string.sku_throw_green,
			R.string.sku_immunity_green,
			R.string.sku_throw_yellow,
			R.string.sku_immunity_yellow,
			R.string.sku_immunity_subs
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// i tracks the skuArray position. It advances after every flag check, whether or not a row
		// was added, so it stays aligned with skuArray.
		int i=0;
		int itemsCount = 0;

		// itemsAvailable sizes both arrays, so it must be at least the number of rows the flags
		// add. Otherwise a row write goes out of bounds.
		int itemsAvailable = getArguments().getInt(getString(R.string.purchases_available));
		int redItems = getArguments().getInt(getString(R.string.red_items));
		int blueItems = getArguments().getInt(getString(R.string.blue_items));
		int greenItems = getArguments().getInt(getString(R.string.green_items));
		int yellowItems = getArguments().getInt(getString(R.string.yellow_items));

		// In this branch gameView is never looked up, and the purchase flag is left untouched.
		if (itemsAvailable == 0) {
			builder.setMessage("No items are available for purchase at this time.").setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
		} else {
			gameView = (NewGameView) getActivity().findViewById(R.id.new_game_view);
			// Mark a purchase as in progress while the dialog is shown
			gameView.setPurchaseInProgress(true);
			
			itemArray = new CharSequence[itemsAvailable];
			itemMapping = new int[itemsAvailable];
			// selectedItem matches the row preselected in setSingleChoiceItems, so pressing Next
			// without touching the list buys the first row.
			selectedItem=0;

			// Example: redItems=2 and blueItems=5 add red immunity (i=1), blue throw (i=2) and
			// subscription (i=8), giving itemMapping {1,2,8}.
			if((redItems & 1) != 0){
				String single_throw = "one chance to select dice throw";           
				String msg = gameView.getPlayerName(0) + 
						": " + single_throw ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			if((redItems & 2) != 0){
				String single_immunity = "one chance to escape killing"; 
				String msg = gameView.getPlayerName(0) + 
						": " + single_immunity ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			if((blueItems & 1) != 0){
				String single_throw = "one chance to select dice throw";           
				String msg = gameView.getPlayerName(1) + 
						": " + single_throw ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			if((blueItems & 2) != 0){
				String single_immunity = "one chance to escape killing"; 
				String msg = gameView.getPlayerName(1) + 
						": " + single_immunity ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			if((greenItems & 1) != 0){
				String single_throw = "one chance to select dice throw";           
				String msg = gameView.getPlayerName(2) + 
						": " + single_throw ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			if((greenItems & 2) != 0){
				String single_immunity = "one chance to escape killing";           
				String msg = gameView.getPlayerName(2) + 
						": " + single_immunity ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			if((yellowItems & 1) != 0){
				String single_throw = "one chance to select dice throw";           
				String msg = gameView.getPlayerName(3) + 
						": " + single_throw ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			if((yellowItems & 2) != 0){
				String single_immunity = "one chance to escape killing";           
				String msg = gameView.getPlayerName(3) + 
						": " + single_immunity ;
				itemArray[itemsCount] = msg;
				itemMapping[itemsCount++] = i;
			}
			i++;
			// if any of the 4 players can buy subscription
			if((redItems & 4) != 0 || (blueItems & 4) !=0 || (greenItems & 4) !=0 || 
					(yellowItems & 4) !=0) {
				String subs_immunity = "Subscription to unlimited immunity from getting killed";
				itemArray[itemsCount] = subs_immunity;
				itemMapping[itemsCount++] = i;
			}

			builder.setTitle("Pick a bonus item for purchase").setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppBrain.getAdvertiserService().sendConversionEvent("inAppNext",1);
					// The two resource IDs are compared, not the SKU strings. Only the
					// subscription entry takes the subscription flow.
					if(skuArray[itemMapping[selectedItem]] == R.string.sku_immunity_subs) {
						gameView.getIabHelper()
						.launchSubscriptionPurchaseFlow(getActivity(), 
								getString(skuArray[itemMapping[selectedItem]]), 
								100, 
								((NewGameActivity) gameView.getViewContext()).mPurchaseFinishedListener,
								"PLauYDloOMaaDN0i0A");
					} else {
						gameView.getIabHelper()
						.launchPurchaseFlow(getActivity(), 
								getString(skuArray[itemMapping[selectedItem]]), 
								100, 
								((NewGameActivity) gameView.getViewContext()).mPurchaseFinishedListener,
								"PLauYDloOMaaDN0i0A");
						}
					dismiss();	
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel undoes the purchase flag set when the list was built.
					gameView.setPurchaseInProgress(false);
				}
			}).setSingleChoiceItems(itemArray, 0, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the row position in itemArray, not a skuArray index. itemMapping
					// translates it at Next.
					selectedItem = which;
				}
			});
		}
		return builder.create();
	}
}
