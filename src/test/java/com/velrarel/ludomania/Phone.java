package com.velrarel.ludomania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.vending.billing.PlayStoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

/** Test helper: plays the user of a phone with the Play Store on it, through the app's own screens. */
class Phone {
    static final int red = 0, blue = 1, green = 2, yellow = 3;

    static void bindBilling(IBinder service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
    }

    static GameMenuActivity menu() {
        bindBilling(new PlayStoreBillingService());
        GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class).setup().get();
        idle();
        return menu;
    }

    /** Picks the mode and player-count positions and types the names (null leaves a field empty). */
    static void choose(Activity menu, int mode, int countPosition, String... names) {
        ((Spinner) menu.findViewById(R.id.game_type_spinner)).setSelection(mode);
        idle();
        ((Spinner) menu.findViewById(R.id.player_count_spinner)).setSelection(countPosition);
        idle();
        int[] fields = {R.id.red_player, R.id.blue_player, R.id.green_player, R.id.yellow_player};
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                ((EditText) menu.findViewById(fields[i])).setText(names[i]);
            }
        }
        idle();
    }

    /** Presses Start and returns the intent the menu started. */
    static Intent start(Activity menu) {
        menu.findViewById(R.id.start_game).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    static ActivityController<NewGameActivity> game(Intent intent) {
        ActivityController<NewGameActivity> game = Robolectric.buildActivity(NewGameActivity.class, intent).setup();
        idle();
        return game;
    }

    /** A game started from a fresh menu. */
    static NewGameActivity game(int mode, int countPosition, String... names) {
        GameMenuActivity menu = menu();
        choose(menu, mode, countPosition, names);
        return game(start(menu)).get();
    }

    static NewGameView view(Activity game) {
        return (NewGameView) game.findViewById(R.id.new_game_view);
    }

    /** Length of a board slot in pixels, as the view works it out. */
    static float slot(NewGameView view) {
        return view.getHeight() / 15 - 2;
    }

    /** Touches the view at (x, y) given in slots. */
    static void touch(NewGameView view, float x, float y) {
        float s = slot(view);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * s, y * s, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        idle();
    }

    static void touchDice(NewGameView view) {
        touch(view, 18.5f, 4.5f);
    }

    /** Touches the counter of the active player at board column x, row y. */
    static void touchSlot(NewGameView view, int x, int y) {
        touch(view, x + 0.5f, y + 0.5f);
    }

    /** Touches a counter of the active player in its home area; homeX, homeY as the view sets them. */
    static void touchJailed(NewGameView view, int player, int counter) {
        int[] homeX = {2, 11, 11, 2};
        int[] homeY = {2, 2, 11, 11};
        touch(view, homeX[player] + 2 * (counter % 2), homeY[player] + 2 * (counter / 2));
    }

    /** Puts a player's counter at a path position and board slot, keeping the slots' counts. */
    static void place(NewGameView view, int player, int counter, int pos, int x, int y, int slotIndex) {
        view.getPlayerCounterPos(player)[counter] = pos;
        view.getPlayerCounterPosX(player)[counter] = x;
        view.getPlayerCounterPosY(player)[counter] = y;
        if (slotIndex >= 0) {
            view.getSlotCounters(slotIndex)[player]++;
        }
    }

    /** Red has three counters home; its last one, counter 3, is left to place. */
    static void redThreeCountersHome(NewGameView view) {
        for (int counter = 0; counter < 3; counter++) {
            view.getPlayerCounterPos(red)[counter] = 57;
        }
        view.setPlayerFinishedCount(red, 3);
    }

    /** Red has three counters home and its last one at 55 (column 4, row 7, slot 28), where a 2 finishes it. */
    static void redLastCounterAt55(NewGameView view) {
        redThreeCountersHome(view);
        place(view, red, 3, 55, 4, 7, 28);
    }

    /** Loads the view's dice so that every roll shows the given face. */
    static void loadDice(NewGameView view, final int face) throws Exception {
        Field dice = NewGameView.class.getDeclaredField("diceThrow");
        dice.setAccessible(true);
        dice.set(view, new Random() {
            @Override
            public int nextInt(int bound) {
                return face - 1;
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
