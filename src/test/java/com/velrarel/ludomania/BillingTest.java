/*
 * Robolectric tests, run in landscape, that drive the menu and the board. They check the bonus
 * purchase list, buy requests, the no-ads item and when ads are requested. Billing answers come
 * from whichever service is bound. PaidPlayStore records buy requests and owned tokens, so the
 * tests can check that consumable bonuses are used up and that a purchase with a bad signature
 * grants nothing. Outcomes are read from the view's getters, dialogs found by tag, toasts and log
 * messages by tag.
 */
package com.velrarel.ludomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Bonus items, the "no ads" purchase and the ads, with the Play Store stand-in or a paid store from the tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BillingTest {

    /** A game started from the menu, with the given billing service bound when the game starts. */
    static ActivityController<NewGameActivity> game(android.os.IBinder billing, int mode, String... names) {
        GameMenuActivity menu = Phone.menu();
        Phone.choose(menu, mode, 1, names);
        // start returns the intent the menu would launch; game then builds the activity from it
        // once the service is bound.
        Intent intent = Phone.start(menu);
        Phone.bindBilling(billing);
        return Phone.game(intent);
    }

    /**
     * Reads a list dialog's rows as text, in display order, through its adapter.
     */
    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<String>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    static void touchBonus(NewGameView view) {
        // The Bonus button's position in the units Phone.touch takes, for the landscape layout
        // configured above.
        Phone.touch(view, 18.5f, 10.5f);
    }

    /**
     * Two local players get two items each (four rows, Bo's immunity last). One player against the
     * device gets two items plus the subscription. A player who already owns both bonuses is told
     * that nothing is available.
     */
    @Test
    public void bonusListsTheItemsEachPlayerCanBuy() {
        NewGameActivity local = Phone.game(GameMenuActivity.gameAgainstLocalPlayers, 1, "Al", "Bo");
        NewGameView view = Phone.view(local);
        touchBonus(view);
        AlertDialog list = NewGameTest.dialog(local, "InAppPurchase");
        assertEquals(4, items(list).size());
        assertEquals("Al: one chance to select dice throw", items(list).get(0));
        assertEquals("Bo: one chance to escape killing", items(list).get(3));
        // The negative button closes the list. Idle lets posted work run before purchaseInProgress
        // is checked.
        list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(view.getPurchaseInProgress());

        NewGameActivity device = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Al");
        touchBonus(Phone.view(device));
        List<String> offered = items(NewGameTest.dialog(device, "InAppPurchase"));
        assertEquals(3, offered.size());
        assertEquals("Al: one chance to escape killing", offered.get(1));
        assertEquals("Subscription to unlimited immunity from getting killed", offered.get(2));

        NewGameActivity owned = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Al");
        // Granting red both bonuses leaves nothing to offer the only human player.
        Phone.view(owned).setPlayerThrowSelection(Phone.red, true, false);
        Phone.view(owned).setPlayerImmunity(Phone.red, true, false, false);
        touchBonus(Phone.view(owned));
        assertEquals("No items are available for purchase at this time.",
                NewGameTest.message(NewGameTest.dialog(owned, "InAppPurchase")));
    }

    /**
     * The positive button buys the first row, red's throw selection. The store refuses, so the
     * flow ends with billing still active and nothing granted.
     */
    @Test
    public void nextAsksTheStoreWhichRefusesAndNothingIsGranted() {
        ShadowLog.clear();
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstLocalPlayers, 1, "Al", "Bo");
        NewGameView view = Phone.view(game);
        touchBonus(view);
        AlertDialog list = NewGameTest.dialog(game, "InAppPurchase");
        assertTrue(view.getPurchaseInProgress());
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertFalse(list.isShowing());
        assertFalse(view.getPurchaseInProgress());
        assertTrue(view.getIabActive());
        assertFalse(view.getPlayerThrowSelection(Phone.red));
        // The refusal is the first message under the store's tag, which is why the log is cleared
        // at the start.
        assertEquals("buy request for throw_selection_red refused", ShadowLog.getLogsForTag("PlayStoreBilling").get(0).msg);
    }

    /** Whether the menu's options menu shows the item, as onCreateOptionsMenu sets it up. */
    static boolean shown(GameMenuActivity menu, int item) {
        // RoboMenu gives onCreateOptionsMenu a menu to inflate into without a real action bar.
        Menu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        return options.findItem(item).isVisible();
    }

    /**
     * With the default service, the no-ads item shows and clicking it sends a buy request for
     * no_ads2, which the store refuses. When the bind action cannot be bound, setup fails and the
     * item stays hidden.
     */
    @Test
    public void removeAdsShowsOnceBillingIsSetUpAndTheStoreRefusesIt() {
        ShadowLog.clear();
        GameMenuActivity menu = Phone.menu();
        assertTrue(shown(menu, R.id.action_no_ads));
        shadowOf(menu).clickMenuItem(R.id.action_no_ads);
        assertEquals("buy request for no_ads2 refused", ShadowLog.getLogsForTag("PlayStoreBilling").get(0).msg);

        // no billing service on the phone: setup fails and the item stays hidden
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        GameMenuActivity withoutStore = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
        // Idle runs the failure that IabHelper posts when bindService returns false, and only then
        // is the item hidden.
        Phone.idle();
        assertFalse(shown(withoutStore, R.id.action_no_ads));
    }

    /**
     * Without the no-ads purchase, coming back to the menu after a game requests an ad, and
     * leaving with back requests an interstitial. With the no-ads flag in the saved state, neither
     * is requested.
     */
    @Test
    public void adsAreAskedOnlyWhileNoAdsIsNotOwned() {
        ShadowLog.clear();
        ActivityController<GameMenuActivity> controller = Robolectric.buildActivity(GameMenuActivity.class).setup();
        Phone.choose(controller.get(), GameMenuActivity.gameAgainstDevice, 1, "Al");
        Phone.start(controller.get());
        // Pause, stop, restart and resume act out coming back to the menu from the game.
        controller.pause().stop().restart().resume();
        // Only the latest message under the tag is checked.
        assertEquals("ad asked", ShadowLog.getLogsForTag("AdBuddiz").get(ShadowLog.getLogsForTag("AdBuddiz").size() - 1).msg);
        controller.get().onBackPressed();
        assertTrue(logged("AppBrain", "interstitial asked"));

        ShadowLog.clear();
        Bundle owned = new Bundle();
        // The flag is stored under the key taken from the string resource, in the saved state the
        // menu is created with.
        owned.putBoolean(controller.get().getString(R.string.no_ad_purchased), true);
        ActivityController<GameMenuActivity> paid = Robolectric.buildActivity(GameMenuActivity.class).setup(owned);
        Phone.choose(paid.get(), GameMenuActivity.gameAgainstDevice, 1, "Al");
        Phone.start(paid.get());
        paid.pause().stop().restart().resume();
        paid.get().onBackPressed();
        assertFalse(logged("AdBuddiz", "ad asked"));
        assertFalse(logged("AppBrain", "interstitial asked"));
    }

    /**
     * True when any message under the tag equals the text exactly.
     */
    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Red's throw selection is backed by a purchase the store owns. Touching the dice opens the
     * picker, picking 6 throws 6 and the move waits, and the consume leaves the store with no
     * owned tokens.
     */
    @Test
    public void throwSelectionIsConsumedOnTheNextRollAndThePickedNumberIsThrown() throws Exception {
        PaidPlayStore store = new PaidPlayStore();
        NewGameActivity game = game(store, GameMenuActivity.gameAgainstLocalPlayers, "Al", "Bo").get();
        NewGameView view = Phone.view(game);
        view.setPlayerThrowSelection(Phone.red, true, false);
        view.setPlayerThrowSelectionPurchase(Phone.red, store.own("throw_selection_red"));
        Phone.touchDice(view);
        DialogFragment selection = (DialogFragment) game.getFragmentManager().findFragmentByTag("ThrowSelection");
        NumberPicker picker = (NumberPicker) selection.getDialog().findViewById(R.id.dice_throw_picker);
        // The listener is called directly to move the picker from 1 to 6.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 6);
        selection.getDialog().findViewById(R.id.ok_button).performClick();
        Phone.idle();
        assertEquals(6, view.getGameThrow());
        assertEquals(NewGameTest.waitingForPlayerMove, view.getGameState());
        assertFalse(view.getPlayerThrowSelection(Phone.red));
        assertTrue(store.ownedTokens.isEmpty());

        // a purchase the store no longer owns: the consume fails and the throw is random
        view.setActivePlayer(Phone.blue);
        // Without resetting the state to waiting for a roll, the dice touch would not be taken as
        // blue's roll. The token "spent" is not owned by the store, so the consume fails.
        view.setGameState(NewGameTest.waitingForDiceRoll);
        view.setPlayerThrowSelection(Phone.blue, true, false);
        view.setPlayerThrowSelectionPurchase(Phone.blue, new Purchase(PaidPlayStore.purchaseData("throw_selection_blue", "spent")));
        Phone.touchDice(view);
        assertEquals("Server error, unable to use selected dice roll for Bo", ShadowToast.getTextOfLatestToast());
        assertTrue(view.getGameState() != NewGameTest.waitingForDiceRoll);
        assertNull(game.getFragmentManager().findFragmentByTag("ThrowSelection"));
    }

    /**
     * Red moves 5 from position 11 to 16, a move that would kill blue's counter. Instead the
     * immunity purchase is consumed, blue stays at position 3 and loses immunity, and the store
     * has no tokens left.
     */
    @Test
    public void immunityIsConsumedWhenTheTokenWouldBeKilled() throws Exception {
        PaidPlayStore store = new PaidPlayStore();
        NewGameView view = Phone.view(game(store, GameMenuActivity.gameAgainstLocalPlayers, "Al", "Bo").get());
        view.setPlayerImmunity(Phone.blue, true, false, false);
        view.setPlayerImmunityPurchase(Phone.blue, store.own("immunity_blue"));
        Phone.place(view, Phone.red, 0, 11, 6, 0, 0);
        Phone.place(view, Phone.blue, 0, 3, 8, 3, 11);
        view.handleDiceRollState(5, true);
        Phone.touchSlot(view, 6, 0);
        // Lets the move and the posted consume finish on the scheduler's clock.
        Phone.idleFor(200);
        assertEquals(3, view.getPlayerCounterPos(Phone.blue)[0]);
        assertEquals(16, view.getPlayerCounterPos(Phone.red)[0]);
        assertFalse(view.getPlayerImmunity(Phone.blue));
        assertTrue(store.ownedTokens.isEmpty());
    }

    /**
     * A subscription immunity is kept. The device's blue counter moves 2, from 1 to 3, yet red
     * stays at 16 and still has immunity.
     */
    @Test
    public void subscriptionImmunityIsKeptWhenTheDeviceWouldKill() throws Exception {
        NewGameView view = Phone.view(game(new PaidPlayStore(), GameMenuActivity.gameAgainstDevice, "Al").get());
        view.setPlayerImmunity(Phone.red, true, true, true);
        Phone.place(view, Phone.red, 0, 16, 8, 3, 11);
        Phone.place(view, Phone.blue, 0, 1, 8, 1, 5);
        view.setActivePlayer(Phone.blue);
        view.handleDiceRollState(2, true);
        // Waits past the dice display so the device makes its move.
        Phone.idleFor(NewGameView.diceDisplayDuration + 200);
        assertEquals(3, view.getPlayerCounterPos(Phone.blue)[0]);
        assertEquals(16, view.getPlayerCounterPos(Phone.red)[0]);
        assertTrue(view.getPlayerImmunity(Phone.red));
    }

    /**
     * The buy request reaches the store, but the returned signature does not verify against the
     * app's key. purchaseInProgress clears and no throw selection is granted.
     */
    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyGrantsNothing() {
        PaidPlayStore store = new PaidPlayStore();
        NewGameActivity game = game(store, GameMenuActivity.gameAgainstLocalPlayers, "Al", "Bo").get();
        NewGameView view = Phone.view(game);
        touchBonus(view);
        NewGameTest.dialog(game, "InAppPurchase").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("throw_selection_red", store.buyRequests.get(0));
        assertTrue(view.getPurchaseInProgress());

        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", PaidPlayStore.purchaseData("throw_selection_red", "bought"));
        result.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IHRoZSBzdG9yZQ==");
        // Request code 100 must match the one the purchase flow was launched with, or
        // handleActivityResult ignores the result.
        game.onActivityResult(100, Activity.RESULT_OK, result);
        assertFalse(view.getPurchaseInProgress());
        assertFalse(view.getPlayerThrowSelection(Phone.red));
    }

    /**
     * Ten rolls with no valid move bring a hint toast on the fifth and a Bonus notification after
     * the tenth. In a local game, three kills of blue bring a toast on the first and a
     * notification after the third.
     */
    @Test
    public void hintsAfterRepeatedNoMovesAndAfterBeingKilled() throws Exception {
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Al");
        NewGameView view = Phone.view(game);
        // Loading the dice with 1 leaves the single player with no valid move each turn.
        Phone.loadDice(view, 1);
        for (int turn = 1; turn <= 10; turn++) {
            Phone.touchDice(view);
            if (turn == 5) {
                assertEquals("Al, try Bonus dice roll select to get a valid move.", ShadowToast.getTextOfLatestToast());
            }
            // Waits out the dice display so the turn passes before the next touch.
            Phone.idleFor(3 * NewGameView.diceDisplayDuration);
        }
        AlertDialog notification = NewGameTest.dialog(game, "BonusNotification");
        assertTrue(NewGameTest.message(notification).startsWith("Al, you can touch the Bonus button to buy a throw"));
        notification.dismiss();

        NewGameActivity local = Phone.game(GameMenuActivity.gameAgainstLocalPlayers, 1, "Al", "Bo");
        NewGameView board = Phone.view(local);
        for (int kill = 0; kill < 3; kill++) {
            // Each round uses a new counter index, since the counter killed in the previous round
            // is in jail.
            Phone.place(board, Phone.red, kill, 11, 6, 0, 0);
            Phone.place(board, Phone.blue, kill, 3, 8, 3, 11);
            board.setActivePlayer(Phone.red);
            board.handleDiceRollState(5, true);
            Phone.touchSlot(board, 6, 0);
            assertEquals(NewGameView.counterJailPos, board.getPlayerCounterPos(Phone.blue)[kill]);
            if (kill == 0) {
                assertEquals("Bo, try Bonus immunity to avoid getting killed.", ShadowToast.getTextOfLatestToast());
            }
        }
        assertTrue(NewGameTest.message(NewGameTest.dialog(local, "BonusNotification")).startsWith("Bo, you can touch the Bonus button to get immunity"));
    }
}
