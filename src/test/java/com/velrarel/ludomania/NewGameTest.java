/*
 * Robolectric tests that play the landscape game screen by touch, through Phone's helpers, against
 * the device and between local players. Most tests put counters straight onto the board with
 * Phone.place and force a throw with handleDiceRollState. They then check path positions, per-slot
 * counts, the active player and the game state. Posted work such as device turns, dice display
 * delays and dialogs runs only when the main looper is idled, so each step is followed by an idle
 * before anything is asserted. RemoteGameTest reuses the static dialog helpers.
 */
package com.velrarel.ludomania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Games against the device and with local players, played by touch on the board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NewGameTest {
    /**
     * Game state numbers the tests compare with getGameState and restore with setGameState. noMove
     * follows a throw that no counter can use; the turn passes only after diceDisplayDuration has
     * run on the looper.
     */
    static final int waitingForDiceRoll = 1, waitingForPlayerMove = 2, noMove = 3;

    /**
     * Idles first so a dialog fragment shown by posted work is attached. If no fragment has the
     * tag, the null cast goes through and getDialog throws NullPointerException.
     */
    static AlertDialog dialog(android.app.Activity game, String tag) {
        Phone.idle();
        return (AlertDialog) ((DialogFragment) game.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static String message(AlertDialog dialog) {
        // Reads the dialog's standard message view, so it finds text only in dialogs that use
        // AlertDialog's message area rather than a custom layout.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Checks the message of the dialog with the given tag, presses its OK, and checks that the game closes. */
    static void okClosesTheGame(android.app.Activity game, String tag, String text) {
        AlertDialog dialog = dialog(game, tag);
        assertEquals(text, message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect on the activity is handled on the looper, so isFinishing is only
        // checked after idling.
        Phone.idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void againstTheDevice_rollAndMoveByTouchThenTheDevicePlaysItsTurn() {
        // Count position 1 with only red named gives Al as red against the device as blue.
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Al");
        NewGameView view = Phone.view(game);
        assertTrue(view.getPlayerDeviceStatus(Phone.blue));
        boolean movedOut = false, devicePlayed = false;
        // Ends as soon as red has left jail once and the device has played a turn. The 300-turn
        // bound keeps bad luck with the dice from looping for ever; the final assert catches that
        // case.
        for (int turn = 0; turn < 300 && !(movedOut && devicePlayed); turn++) {
            assertEquals(Phone.red, view.getActivePlayer());
            Phone.touchDice(view);
            int thrown = view.getGameThrow();
            assertTrue(thrown >= 1 && thrown <= 6);
            // A throw nobody can use: wait out the dice display so the turn passes to blue.
            if (view.getGameState() == noMove) {
                Phone.idleFor(NewGameView.diceDisplayDuration);
            } else if (view.getPlayerCounterPos(Phone.red)[0] == NewGameView.counterJailPos) {
                assertEquals(6, thrown);
                Phone.touchJailed(view, Phone.red, 0);
                // Red leaves jail onto path position 1, drawn at column 1 row 6, which is board
                // slot 19.
                assertEquals(1, view.getPlayerCounterPos(Phone.red)[0]);
                assertArrayEquals(new int[] {1, 6}, new int[] {view.getPlayerCounterPosX(Phone.red)[0], view.getPlayerCounterPosY(Phone.red)[0]});
                assertEquals(1, view.getSlotCounters(19)[Phone.red]);
                // a 6 gives another roll
                assertEquals(Phone.red, view.getActivePlayer());
                assertEquals(waitingForDiceRoll, view.getGameState());
                movedOut = true;
            } else {
                // Counter 0 is on the board: touching its slot moves it by the throw, e.g. from 1
                // with a 4 to 5.
                int before = view.getPlayerCounterPos(Phone.red)[0];
                Phone.touchSlot(view, view.getPlayerCounterPosX(Phone.red)[0], view.getPlayerCounterPosY(Phone.red)[0]);
                assertEquals(before + thrown, view.getPlayerCounterPos(Phone.red)[0]);
            }
            // Only a throw that was not a 6 hands the turn to blue; the device's rolls and moves
            // are posted, so looper time must pass.
            if (view.getActivePlayer() == Phone.blue) {
                // the device rolls and moves until its turn passes back
                Phone.idleFor(60000);
                assertEquals(Phone.red, view.getActivePlayer());
                devicePlayed = true;
            }
        }
        assertTrue(movedOut && devicePlayed);
    }

    @Test
    public void fromSetUpPositions_killSafeSlotExactFinishAndTheWinDialog() {
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Al");
        NewGameView view = Phone.view(game);
        // kill: red from column 6 row 1 (slot 3) throws 6 onto blue at column 8 row 3 (slot 11)
        Phone.place(view, Phone.red, 0, 10, 6, 1, 3);
        Phone.place(view, Phone.blue, 0, 3, 8, 3, 11);
        // Sets the throw as if the dice had shown 6, leaving the game waiting for red's move.
        view.handleDiceRollState(6, true);
        Phone.touchSlot(view, 6, 1);
        // 10 + 6 = 16, landing on blue's counter.
        assertEquals(16, view.getPlayerCounterPos(Phone.red)[0]);
        assertEquals(NewGameView.counterJailPos, view.getPlayerCounterPos(Phone.blue)[0]);
        // Slot counts are indexed by player: red now holds slot 11 alone and blue's count was
        // taken off as it went to jail.
        assertArrayEquals(new int[] {1, 0, 0, 0}, view.getSlotCounters(11));
        // Red still plays because the throw was a 6.
        assertEquals(Phone.red, view.getActivePlayer());

        // safe slot: red throws 4 from slot 3 onto blue's start (column 8 row 1, slot 5); both stay
        Phone.place(view, Phone.red, 1, 10, 6, 1, 3);
        Phone.place(view, Phone.blue, 1, 1, 8, 1, 5);
        view.handleDiceRollState(4, true);
        Phone.touchSlot(view, 6, 1);
        // 10 + 4 = 14; slot 5 is blue's start, so no kill happens there.
        assertEquals(14, view.getPlayerCounterPos(Phone.red)[1]);
        assertEquals(1, view.getPlayerCounterPos(Phone.blue)[1]);
        // Both colours share the safe slot: one red and one blue.
        assertArrayEquals(new int[] {1, 1, 0, 0}, view.getSlotCounters(5));
        // A 4 passed the turn to blue; handing it back lets the next step be red's.
        view.setActivePlayer(Phone.red);
        view.setGameState(waitingForDiceRoll);

        // exact finish: from 55 (column 4 row 7, slot 28) a 3 does not move, a 2 finishes
        Phone.redLastCounterAt55(view);
        // 55 + 3 passes 57, the finish, so no counter can move.
        view.handleDiceRollState(3, true);
        assertEquals(noMove, view.getGameState());
        Phone.idleFor(NewGameView.diceDisplayDuration);
        assertEquals(Phone.blue, view.getActivePlayer());
        // Drops the device's posted turn for blue so it cannot act while the test gives red the
        // turn back.
        view.getGameHandler().removeCallbacks(view.deviceHandler);
        view.setActivePlayer(Phone.red);
        view.setGameState(waitingForDiceRoll);
        view.handleDiceRollState(2, true);
        Phone.touchSlot(view, 4, 7);
        // 55 + 2 = 57 finishes the fourth counter, so red has won.
        assertEquals(57, view.getPlayerCounterPos(Phone.red)[3]);
        assertEquals(4, view.getPlayerFinishedCount(Phone.red));

        // With one human and the device, red's win ends the game outright.
        okClosesTheGame(game, "PlayerWon", "Congratulations, Al finished first! The game is now over.");
    }

    @Test
    public void withLocalPlayers_eachRollsByTouchInTurn() {
        // Count position 1 with two names gives Al as red and Bo as blue, both played locally.
        NewGameView view = Phone.view(Phone.game(GameMenuActivity.gameAgainstLocalPlayers, 1, "Al", "Bo"));
        assertFalse(view.getPlayerDeviceStatus(Phone.blue));
        // Plays red's turns until the turn passes; 100 bounds a run of sixes.
        for (int turn = 0; turn < 100 && view.getActivePlayer() == Phone.red; turn++) {
            Phone.touchDice(view);
            if (view.getGameState() == noMove) {
                Phone.idleFor(NewGameView.diceDisplayDuration);
            } else if (view.getPlayerCounterPos(Phone.red)[0] == NewGameView.counterJailPos) {
                Phone.touchJailed(view, Phone.red, 0);
            } else {
                Phone.touchSlot(view, view.getPlayerCounterPosX(Phone.red)[0], view.getPlayerCounterPosY(Phone.red)[0]);
            }
        }
        assertEquals(Phone.blue, view.getActivePlayer());
        // nobody plays for Bo
        Phone.idleFor(60000);
        assertEquals(waitingForDiceRoll, view.getGameState());
        Phone.touchDice(view);
        assertNotEquals(waitingForDiceRoll, view.getGameState());
    }

    /** Red throws 5 from column 6 row 0 onto blue at column 8 row 3 and kills. */
    private static NewGameView killWithFive() {
        // Red counter 0 at path 11 (column 6 row 0, slot 0) and blue counter 0 at column 8 row 3
        // (slot 11); 11 + 5 = 16 lands on blue. A 5 gives no roll of its own, so any extra turn
        // comes only from the kill.
        NewGameView view = Phone.view(Phone.game(GameMenuActivity.gameAgainstLocalPlayers, 1, "Al", "Bo"));
        Phone.place(view, Phone.red, 0, 11, 6, 0, 0);
        Phone.place(view, Phone.blue, 0, 3, 8, 3, 11);
        view.handleDiceRollState(5, true);
        Phone.touchSlot(view, 6, 0);
        assertEquals(NewGameView.counterJailPos, view.getPlayerCounterPos(Phone.blue)[0]);
        return view;
    }

    @Test
    public void settingsForExtraTurnsAreReadByTheGame() {
        // With default settings a kill earns no extra turn.
        assertEquals(Phone.blue, killWithFive().getActivePlayer());

        // commit writes the values at once, so the game created next reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_kill_extra_turn", true).putBoolean("pref_finish_extra_turn", true).commit();
        NewGameView view = killWithFive();
        assertEquals(Phone.red, view.getActivePlayer());
        // With pref_finish_extra_turn, a 2 from 55 finishes and red keeps the turn.
        Phone.place(view, Phone.red, 1, 55, 4, 7, 28);
        view.handleDiceRollState(2, true);
        Phone.touchSlot(view, 4, 7);
        assertEquals(1, view.getPlayerFinishedCount(Phone.red));
        assertEquals(Phone.red, view.getActivePlayer());

        // a finish or a kill on a 6 earns no turn beyond the 6's own: after the next move the turn passes
        Phone.place(view, Phone.red, 2, 51, 0, 7, 24);
        view.handleDiceRollState(6, true);
        Phone.touchSlot(view, 0, 7);
        assertEquals(2, view.getPlayerFinishedCount(Phone.red));
        assertEquals(Phone.red, view.getActivePlayer());
        // Red counter 0 sits at 16 (column 8 row 3) after the kill; a 3 takes it to 19 and the
        // turn passes. The 6 and the finish did not add up to two extra turns.
        view.handleDiceRollState(3, true);
        Phone.touchSlot(view, 8, 3);
        assertEquals(Phone.blue, view.getActivePlayer());

        view.setActivePlayer(Phone.red);
        view.setGameState(waitingForDiceRoll);
        // Counter 3 from 10 with a 6 kills blue counter 1 on slot 11, a kill on a 6.
        Phone.place(view, Phone.red, 3, 10, 6, 1, 3);
        Phone.place(view, Phone.blue, 1, 3, 8, 3, 11);
        view.handleDiceRollState(6, true);
        Phone.touchSlot(view, 6, 1);
        assertEquals(NewGameView.counterJailPos, view.getPlayerCounterPos(Phone.blue)[1]);
        assertEquals(Phone.red, view.getActivePlayer());
        view.handleDiceRollState(3, true);
        Phone.touchSlot(view, 8, 3);
        assertEquals(Phone.blue, view.getActivePlayer());
    }

    @Test
    public void aDeviceThatFinishesWithASixLeavesTheNextPlayersRollToThem() throws Exception {
        // Count position 2 with no name for red makes red a device, named Device2 in the win
        // message; Al is blue.
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstDevice, 2, null, "Al");
        NewGameView view = Phone.view(game);
        assertTrue(view.getPlayerDeviceStatus(Phone.red));
        Phone.redThreeCountersHome(view);
        Phone.place(view, Phone.red, 3, 51, 0, 7, 24);
        // Every device roll now shows 6, so the device's first roll takes counter 3 from 51 to 57.
        Phone.loadDice(view, 6);
        Phone.idleFor(10000);
        // More players remain, so the dialog offers to continue instead of ending the game.
        assertEquals("Congratulations, Device2 finished first! The remaining players can either continue or end the game.",
                message(dialog(game, "PlayerWon")));
        // After the device's finishing 6 the turn goes to blue, and blue's roll is left to them
        // rather than rolled for them.
        Phone.idleFor(60000);
        assertEquals(Phone.blue, view.getActivePlayer());
        assertEquals(waitingForDiceRoll, view.getGameState());
    }

    @Test
    public void helpAndQuitButtons() {
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstLocalPlayers, 1, "Al", "Bo");
        NewGameView view = Phone.view(game);
        // Touch points are in board slots: Help at 24.5, 4.5 and Quit at 24.5, 10.5.
        Phone.touch(view, 24.5f, 4.5f);
        assertTrue(dialog(game, "Help").isShowing());
        dialog(game, "Help").dismiss();

        Phone.touch(view, 24.5f, 10.5f);
        AlertDialog quit = dialog(game, "QuitGame");
        // Cancel on Quit keeps the game open; OK then finishes it.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(game.isFinishing());
        Phone.touch(view, 24.5f, 10.5f);
        dialog(game, "QuitGame").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void rotationKeepsTheGame() {
        GameMenuActivity menu = Phone.menu();
        Phone.choose(menu, GameMenuActivity.gameAgainstLocalPlayers, 1, "Al", "Bo");
        ActivityController<NewGameActivity> controller = Phone.game(Phone.start(menu));
        NewGameView view = Phone.view(controller.get());
        // A 6 takes red counter 2 out of jail to path 1. The following 3 leaves red waiting to
        // move.
        view.handleDiceRollState(6, true);
        Phone.touchJailed(view, Phone.red, 2);
        view.handleDiceRollState(3, true);

        // recreate destroys and rebuilds the activity, so the view is a new object whose names,
        // counters, slot counts, throw and state must all come back from the saved state.
        controller.recreate();
        Phone.idle();
        NewGameView restored = Phone.view(controller.get());
        assertNotEquals(view, restored);
        assertEquals("Bo", restored.getPlayerName(Phone.blue));
        assertEquals(1, restored.getPlayerCounterPos(Phone.red)[2]);
        assertEquals(1, restored.getSlotCounters(19)[Phone.red]);
        assertEquals(Phone.red, restored.getActivePlayer());
        assertEquals(3, restored.getGameThrow());
        assertEquals(waitingForPlayerMove, restored.getGameState());
        // The restored counter 2 at column 1 row 6 moves 1 + 3 = 4, and the 3 hands the turn to
        // blue.
        Phone.touchSlot(restored, 1, 6);
        assertEquals(4, restored.getPlayerCounterPos(Phone.red)[2]);
        assertEquals(Phone.blue, restored.getActivePlayer());
    }
}
