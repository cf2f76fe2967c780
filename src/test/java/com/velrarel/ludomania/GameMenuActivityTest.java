/*
 * Robolectric tests of the game menu. They cover which modes and names enable Start, the sign-in
 * rule for remote games, the extras the Start intent carries and how the game reads them, and the
 * options menu items. They also cover when the rating prompt appears, and the reminder alarm
 * together with the receiver that sets it again after boot and posts the notification. Each test
 * builds a fresh menu through Phone and checks views, toasts, started intents, fragments by tag,
 * shared preferences, alarms and notifications.
 */
package com.velrarel.ludomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameMenuActivityTest {

    /**
     * Reads whether Start is enabled, which is how each mode's rules show.
     */
    private static boolean startEnabled(GameMenuActivity menu) {
        return ((Button) menu.findViewById(R.id.start_game)).isEnabled();
    }

    /**
     * Against the device, exactly one name is needed: none or two keep Start disabled, and two
     * also bring a toast. In the local mode a single name in the third field is enough. gameNone
     * disables Start and the name fields.
     */
    @Test
    public void startIsEnabledOnlyByTheRulesOfEachMode() {
        GameMenuActivity menu = Phone.menu();
        assertFalse(startEnabled(menu));
        Phone.choose(menu, GameMenuActivity.gameAgainstDevice, 1);
        assertFalse(startEnabled(menu));
        Phone.choose(menu, GameMenuActivity.gameAgainstDevice, 1, "Al");
        assertTrue(startEnabled(menu));
        Phone.choose(menu, GameMenuActivity.gameAgainstDevice, 1, "Al", "Bo");
        assertFalse(startEnabled(menu));
        assertEquals("Enter only 1 player name", ShadowToast.getTextOfLatestToast());

        Phone.choose(menu, GameMenuActivity.gameAgainstLocalPlayers, 2);
        assertFalse(startEnabled(menu));
        Phone.choose(menu, GameMenuActivity.gameAgainstLocalPlayers, 2, null, null, "Cy");
        assertTrue(startEnabled(menu));
        Phone.choose(menu, GameMenuActivity.gameNone, 2);
        assertFalse(startEnabled(menu));
        assertFalse(menu.findViewById(R.id.red_player).isEnabled());
    }

    /**
     * Signing out stores false for sign-in on start and blocks remote games with a toast. After
     * signing in, remote mode enables Start without any name.
     */
    @Test
    public void remoteGameNeedsSignIn() {
        GameMenuActivity menu = Phone.menu();
        shadowOf(menu).clickMenuItem(R.id.action_sign_out);
        Phone.choose(menu, GameMenuActivity.gameAgainstRemotePlayers, 1, "Al");
        assertFalse(startEnabled(menu));
        assertEquals("Must be signed-in to play remote game!", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.getSharedPreferences("signin_on_start", Context.MODE_PRIVATE).getBoolean("signin_on_start", true));

        shadowOf(menu).clickMenuItem(R.id.action_sign_in);
        // Lets the work posted by sign-in run before the mode is chosen.
        Phone.idle();
        Phone.choose(menu, GameMenuActivity.gameAgainstRemotePlayers, 1);
        assertTrue(startEnabled(menu));
    }

    /**
     * Blue is the only name against the device, so the game gets four players. The empty colours
     * are filled with devices, Device3 red, Device2 green and Device1 yellow. The game opens with
     * red active and blue as the local player.
     */
    @Test
    public void startHandsTheSettingsToTheGameWithDevicePlayersInTheEmptyColours() {
        GameMenuActivity menu = Phone.menu();
        Phone.choose(menu, GameMenuActivity.gameAgainstDevice, 3, null, "Al");
        Intent intent = Phone.start(menu);
        assertEquals(NewGameActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals(1, extras.getInt(menu.getString(R.string.game_mode)));
        assertEquals(4, extras.getInt(menu.getString(R.string.number_of_players)));
        assertEquals("", extras.getString(menu.getString(R.string.invitation_id)));
        assertEquals("Al", extras.getString(menu.getString(R.string.blue_player_name)));
        assertFalse(extras.getBoolean(menu.getString(R.string.blue_player_device)));
        assertEquals("Device3", extras.getString(menu.getString(R.string.red_player_name)));
        assertEquals("Device2", extras.getString(menu.getString(R.string.green_player_name)));
        assertEquals("Device1", extras.getString(menu.getString(R.string.yellow_player_name)));
        assertTrue(extras.getBoolean(menu.getString(R.string.yellow_player_device)));

        NewGameView view = Phone.view(Phone.game(intent).get());
        assertEquals("Al", view.getPlayerName(Phone.blue));
        assertEquals(Phone.blue, view.getPlayerIndex());
        assertTrue(view.getPlayerDeviceStatus(Phone.red));
        assertEquals(Phone.red, view.getActivePlayer());
    }

    /**
     * Each menu item is clicked and its effect checked. Help and recommendation are checked as
     * dialogs by tag, credits as a popup, and mail, rating and store links by the started intent's
     * scheme or host. Settings is checked by building the screen and reading its checkbox
     * defaults.
     */
    @Test
    public void menuItemsOpenHelpCreditsMailRatingRecommendationsAndSettings() {
        GameMenuActivity menu = Phone.menu();
        shadowOf(menu).clickMenuItem(R.id.action_help);
        Phone.idle();
        DialogFragment help = (DialogFragment) menu.getFragmentManager().findFragmentByTag("Help");
        assertTrue(help.getDialog().isShowing());
        help.dismiss();

        shadowOf(menu).clickMenuItem(R.id.action_credits);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        shadowOf(menu).clickMenuItem(R.id.action_email);
        Intent mail = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        shadowOf(menu).clickMenuItem(R.id.action_rate_app);
        assertEquals("market", shadowOf(menu).getNextStartedActivity().getData().getScheme());

        shadowOf(menu).clickMenuItem(R.id.action_recommendations);
        Phone.idle();
        DialogFragment recommendation = (DialogFragment) menu.getFragmentManager().findFragmentByTag("DialogRecommendation");
        assertTrue(recommendation.getDialog().isShowing());
        // one tap is a touch down, a move and a release: the store page opens once
        View icon = recommendation.getDialog().findViewById(R.id.icon);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        assertEquals("play.google.com", shadowOf(menu).getNextStartedActivity().getData().getHost());
        // A second started activity would mean the move or the release had opened the page again.
        assertNull(shadowOf(menu).getNextStartedActivity());

        shadowOf(menu).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShowSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The screen is built from the started intent so its defaults can be read: audio on, both
        // extra-turn options off.
        ShowSettingsActivity screen = Robolectric.buildActivity(ShowSettingsActivity.class, settings).setup().get();
        assertTrue(((CheckBoxPreference) screen.findPreference("pref_play_audio")).isChecked());
        assertFalse(((CheckBoxPreference) screen.findPreference("pref_finish_extra_turn")).isChecked());
        assertFalse(((CheckBoxPreference) screen.findPreference("pref_kill_extra_turn")).isChecked());
    }

    /**
     * The first two launches fall short on count. The third falls short on days, its first-launch
     * date set only two days back. The fourth, dated four days back, shows the prompt.
     */
    @Test
    public void ratingPromptComesAfterThreeLaunchesAndThreeDays() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", 0);
        Phone.menu();
        GameMenuActivity menu = Phone.menu();
        assertNull(menu.getFragmentManager().findFragmentByTag("AppRater"));
        rater.edit().putLong("date_first_launch", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
        menu = Phone.menu();
        assertNull(menu.getFragmentManager().findFragmentByTag("AppRater"));

        rater.edit().putLong("date_first_launch", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L).commit();
        menu = Phone.menu();
        DialogFragment prompt = (DialogFragment) menu.getFragmentManager().findFragmentByTag("AppRater");
        // Remind later leaves dont_show_again false, so the next launch prompts again.
        prompt.getDialog().findViewById(R.id.btn_remind).performClick();
        assertFalse(rater.getBoolean("dont_show_again", false));

        menu = Phone.menu();
        prompt = (DialogFragment) menu.getFragmentManager().findFragmentByTag("AppRater");
        // Rate opens the market link and sets dont_show_again, which hides the prompt on later
        // launches.
        prompt.getDialog().findViewById(R.id.btn_rate).performClick();
        assertEquals("market", shadowOf(menu).getNextStartedActivity().getData().getScheme());
        assertTrue(rater.getBoolean("dont_show_again", false));
        menu = Phone.menu();
        assertNull(menu.getFragmentManager().findFragmentByTag("AppRater"));

        // Clearing the flag brings the prompt back, so the No button can be shown to set the flag
        // as well.
        rater.edit().putBoolean("dont_show_again", false).commit();
        menu = Phone.menu();
        prompt = (DialogFragment) menu.getFragmentManager().findFragmentByTag("AppRater");
        prompt.getDialog().findViewById(R.id.btn_no).performClick();
        assertTrue(rater.getBoolean("dont_show_again", false));
    }

    /**
     * Stopping the menu schedules the 72-hour repeating alarm aimed at LudomaniaBootReceiver.
     * Restarting cancels it, leaving no scheduled alarm.
     */
    @Test
    public void leavingTheMenuSetsTheReminderAndComingBackCancelsIt() {
        Phone.bindBilling(new com.android.vending.billing.PlayStoreBillingService());
        ActivityController<GameMenuActivity> controller = Robolectric.buildActivity(GameMenuActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        controller.pause().stop();
        // The alarm's PendingIntent is read back to the component it would broadcast to.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(72L * 60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(LudomaniaBootReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        controller.restart();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * A boot broadcast schedules the same 72-hour alarm. Any other intent posts a reminder whose
     * tap opens the game menu.
     */
    @Test
    public void receiverSetsTheAlarmAfterBootAndRemindsWhenItFires() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        new LudomaniaBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(72L * 60 * 60 * 1000, alarms.getNextScheduledAlarm().getIntervalMs());

        // An intent with no action is what the alarm delivers, so onReceive takes the notification
        // path.
        new LudomaniaBootReceiver().onReceive(app, new Intent(app, LudomaniaBootReceiver.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(reminder.contentIntent);
        assertEquals(GameMenuActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
