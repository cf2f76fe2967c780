/*
 * Robolectric tests that run several menu and game activities in one process as players of remote
 * games through the Google Play games services API the app calls. Each player's screens answer the
 * opponent-selection and waiting-room screens with made-up activity results. Only after every
 * player has answered do the games begin and share throws and moves. The tests cover colour
 * clashes, leaving, recreation, invitations, sign-in and score pushing. Static invitation fields
 * on GameMenuActivity and NewGameActivity are shared by every screen, so they are reset around
 * each test and set by hand where two phones must differ.
 */
package com.velrarel.ludomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.example.games.basegameutils.BaseGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** Remote games and invitations through the Google Play games services stand-in, several screens in one process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RemoteGameTest {

    /**
     * Runs both before and after each test so an invitation id set by one test cannot reach the
     * next. The incoming id goes back to the empty string, not null.
     */
    @Before
    @After
    public void noInvitationPending() {
        GameMenuActivity.mInvitationId = null;
        NewGameActivity.mIncomingInvitationId = "";
    }

    /** A remote game screen started from its own menu with the player's name in one colour. */
    static NewGameActivity remoteGame(int countPosition, int colour, String name) {
        GameMenuActivity menu = Phone.menu();
        // Sized so only the chosen colour gets a name. For blue (1) it is {null, name}, leaving
        // red's field empty.
        String[] names = new String[colour + 1];
        names[colour] = name;
        Phone.choose(menu, GameMenuActivity.gameAgainstRemotePlayers, countPosition, names);
        return Phone.game(Phone.start(menu)).get();
    }

    /** Answers the Play Games screen the activity opened last, as the user would. */
    static void answer(Activity activity, String action, int resultCode, Intent data) {
        // the phone keeps one list of started screens for all activities
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Screens started by other activities may be queued first, so they are skipped until the
        // action matches. If none matches, screen becomes null and this throws.
        while (!action.equals(screen.intent.getAction())) {
            screen = shadowOf(activity).getNextStartedActivityForResult();
        }
        // Delivers the result under the screen's own request code, so the activity handles it as
        // that screen's answer.
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        Phone.idle();
    }

    static void autoPick(NewGameActivity game, int opponents) {
        Intent picked = new Intent();
        // Min and max are equal, so exactly this many opponents are auto-matched.
        picked.putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, opponents);
        picked.putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, opponents);
        answer(game, "com.google.android.gms.games.SELECT_OPPONENTS", Activity.RESULT_OK, picked);
    }

    static void passWaitingRoom(NewGameActivity... games) {
        for (NewGameActivity game : games) {
            answer(game, "com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", Activity.RESULT_OK, new Intent());
        }
    }

    /**
     * Each player opens a game with count position names.length - 1 (1 for two players, 3 for
     * four) and auto-picks the others. The waiting room is passed for all only after every player
     * has picked.
     */
    static NewGameActivity[] autoPickGame(String[] names, int[] colours) {
        NewGameActivity[] games = new NewGameActivity[names.length];
        for (int i = 0; i < names.length; i++) {
            games[i] = remoteGame(names.length - 1, colours[i], names[i]);
            autoPick(games[i], names.length - 1);
        }
        passWaitingRoom(games);
        return games;
    }

    static void quit(NewGameActivity game) {
        // Same Quit touch point as the local game test, followed by OK.
        Phone.touch(Phone.view(game), 24.5f, 10.5f);
        NewGameTest.dialog(game, "QuitGame").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    static GoogleApiClient client(BaseGameActivity activity) throws Exception {
        // getApiClient is declared on BaseGameActivity but not reachable from here, so it is
        // called through reflection.
        Method apiClient = BaseGameActivity.class.getDeclaredMethod("getApiClient");
        apiClient.setAccessible(true);
        return (GoogleApiClient) apiClient.invoke(activity);
    }

    @Test
    public void twoPlayersAutoPickedPlayTogether() throws Exception {
        // Bo's blue screen is created first, Al's red one second; red plays first on both.
        NewGameActivity[] games = autoPickGame(new String[] {"Bo", "Al"}, new int[] {Phone.blue, Phone.red});
        NewGameView bo = Phone.view(games[0]), al = Phone.view(games[1]);
        for (NewGameView view : new NewGameView[] {bo, al}) {
            assertTrue(view.getGameReady());
            assertEquals("Al", view.getPlayerName(Phone.red));
            assertEquals("Bo", view.getPlayerName(Phone.blue));
            assertEquals(Phone.red, view.getActivePlayer());
        }
        assertEquals(Phone.red, al.getPlayerIndex());

        // Only Al's dice are loaded, and only Al's roll should count.
        Phone.loadDice(al, 6);
        // Bo cannot roll for Al
        Phone.touchDice(bo);
        assertEquals(NewGameTest.waitingForDiceRoll, bo.getGameState());
        Phone.touchDice(al);
        // Bo's view shows Al's throw and waits for Al's move, so the roll reached Bo's game.
        assertEquals(6, bo.getGameThrow());
        assertEquals(NewGameTest.waitingForPlayerMove, bo.getGameState());
        // Al moves counter 1 out on his own screen; Bo's copy shows it at path 1 on slot 19.
        Phone.touchJailed(al, Phone.red, 1);
        assertEquals(1, bo.getPlayerCounterPos(Phone.red)[1]);
        assertEquals(1, bo.getSlotCounters(19)[Phone.red]);

        // Bo leaves: the game is over for Al, the last one left
        quit(games[0]);
        assertTrue(games[0].isFinishing());
        NewGameTest.okClosesTheGame(games[1], "PeersDisconnected", "Bo has left the game. The game is over since only 1 player remains.");
    }

    @Test
    public void colourResolutionGivesPlayersWhoChoseTheSameColourTwoColours() {
        // Both chose red: Al, created second, keeps red and Bo is moved to blue on both screens.
        NewGameActivity[] games = autoPickGame(new String[] {"Bo", "Al"}, new int[] {Phone.red, Phone.red});
        for (NewGameActivity game : games) {
            assertEquals("Al", Phone.view(game).getPlayerName(Phone.red));
            assertEquals("Bo", Phone.view(game).getPlayerName(Phone.blue));
        }
        assertEquals(Phone.blue, Phone.view(games[0]).getPlayerIndex());

        // two clashes: each loser gets a colour that nobody chose
        NewGameActivity[] four = autoPickGame(new String[] {"Di", "Cy", "Bo", "Al"},
                new int[] {Phone.red, Phone.red, Phone.blue, Phone.blue});
        for (NewGameActivity game : four) {
            NewGameView view = Phone.view(game);
            assertEquals("Cy", view.getPlayerName(Phone.red));
            assertEquals("Al", view.getPlayerName(Phone.blue));
            assertEquals("Di", view.getPlayerName(Phone.green));
            assertEquals("Bo", view.getPlayerName(Phone.yellow));
        }
        assertEquals(Phone.green, Phone.view(four[0]).getPlayerIndex());
    }

    @Test
    public void aRecreatedRemoteGameKeepsEachPlayersParticipant() {
        // Bo is built through a controller so his screen can be recreated; Al joins as red.
        GameMenuActivity menu = Phone.menu();
        Phone.choose(menu, GameMenuActivity.gameAgainstRemotePlayers, 1, null, "Bo");
        ActivityController<NewGameActivity> bo = Phone.game(Phone.start(menu));
        autoPick(bo.get(), 1);
        NewGameActivity al = remoteGame(1, Phone.red, "Al");
        autoPick(al, 1);
        passWaitingRoom(bo.get(), al);
        // Bo's screen records which participant plays red; recreation must bring back the same id.
        String alsParticipant = Phone.view(bo.get()).getPlayerParticipantId(Phone.red);
        assertFalse(alsParticipant.isEmpty());
        bo.recreate();
        Phone.idle();
        assertEquals(alsParticipant, Phone.view(bo.get()).getPlayerParticipantId(Phone.red));
    }

    @Test
    public void fourPlayersAutoPickedSeeAllNamesAndPlayOnWhenOneLeaves() {
        String[] names = {"Di", "Cy", "Bo", "Al"};
        // Colours run yellow to red, so colour c belongs to names[3 - c], e.g. red (0) to Al.
        NewGameActivity[] games = autoPickGame(names, new int[] {Phone.yellow, Phone.green, Phone.blue, Phone.red});
        for (NewGameActivity game : games) {
            for (int colour = 0; colour < 4; colour++) {
                assertEquals(names[3 - colour], Phone.view(game).getPlayerName(colour));
            }
        }
        // Di, playing yellow, quits; three players remain, so each is asked whether to continue
        // and yellow's name is cleared.
        quit(games[0]);
        for (int i = 1; i < 4; i++) {
            AlertDialog left = NewGameTest.dialog(games[i], "PeersDisconnected");
            assertEquals("Di has left the game. Would you like to continue with the game?", NewGameTest.message(left));
            assertEquals("", Phone.view(games[i]).getPlayerName(Phone.yellow));
        }
    }

    /** Without the mend, the winner's phone loops for ever looking for a next player; .ci/run's timeout ends that. */
    @Test(timeout = 60000)
    public void theWinnersPhoneStillAnswersWhenTheLoserClosesTheEndedGameFirst() throws Exception {
        // Both phones hold their own board, so red's last counter is put at 55 on each.
        NewGameActivity[] games = autoPickGame(new String[] {"Bo", "Al"}, new int[] {Phone.blue, Phone.red});
        for (NewGameActivity game : games) {
            Phone.redLastCounterAt55(Phone.view(game));
        }
        NewGameView al = Phone.view(games[1]);
        // A 2 from 55 finishes Al's fourth counter and wins.
        Phone.loadDice(al, 2);
        Phone.touchDice(al);
        Phone.touchSlot(al, 4, 7);
        // The loser closes first; the winner's OK must still close his game within the test's
        // timeout.
        NewGameTest.okClosesTheGame(games[0], "PlayerWon", "Al finished first! The game is now over.");
        NewGameTest.okClosesTheGame(games[1], "PlayerWon", "Congratulations, you finished first! The game is now over.");
    }

    static NewGameActivity invite(GoogleApiClient invitee) {
        // Invites one named player instead of auto-matching: the invitee's current player id is
        // passed as the selected opponent.
        NewGameActivity inviter = remoteGame(1, Phone.red, "Al");
        Intent picked = new Intent();
        ArrayList<String> players = new ArrayList<String>();
        players.add(Games.Players.getCurrentPlayerId(invitee));
        picked.putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, players);
        answer(inviter, "com.google.android.gms.games.SELECT_OPPONENTS", Activity.RESULT_OK, picked);
        return inviter;
    }

    @Test
    public void anAcceptedInvitationLocksTheMenuAndJoinsTheInvitersRoom() throws Exception {
        GameMenuActivity menu = Phone.menu();
        // The menu's own API client is the invitee.
        NewGameActivity inviter = invite(client(menu));
        AlertDialog invitation = NewGameTest.dialog(menu, "DialogInvitation");
        assertEquals(client(inviter).getDisplayName() + " has invited you to a game. Would you like to play?", NewGameTest.message(invitation));
        invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Spinner mode = (Spinner) menu.findViewById(R.id.game_type_spinner);
        assertEquals(GameMenuActivity.gameAgainstRemotePlayers, mode.getSelectedItemPosition());
        // Accepting fixes the mode to remote play and locks the mode and player-count choices.
        assertFalse(mode.isEnabled());
        assertFalse(menu.findViewById(R.id.player_count_spinner).isEnabled());

        Phone.choose(menu, GameMenuActivity.gameAgainstRemotePlayers, 1, null, "Bo");
        NewGameActivity invitee = Phone.game(Phone.start(menu)).get();
        // Starting the game uses up the menu's invitation id.
        assertNull(GameMenuActivity.mInvitationId);
        // each phone has its own NewGameActivity.mIncomingInvitationId: the inviter's is empty
        passWaitingRoom(invitee);
        NewGameActivity.mIncomingInvitationId = "";
        passWaitingRoom(inviter);
        for (NewGameActivity game : new NewGameActivity[] {inviter, invitee}) {
            assertEquals("Al", Phone.view(game).getPlayerName(Phone.red));
            assertEquals("Bo", Phone.view(game).getPlayerName(Phone.blue));
            // Both screens end in the same two-player game with the names each side typed.
            assertEquals(2, Phone.view(game).getTotalNumberOfPlayers());
        }
    }

    @Test
    public void aMenuStartedFromAnInvitationIsLockedToThatRemoteGame() {
        // The menu is built directly from an intent, so billing is bound here as Phone.menu would
        // do.
        Phone.bindBilling(new com.android.vending.billing.PlayStoreBillingService());
        Intent fromInvitation = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GameMenuActivity.class);
        // An invitation passed in the start intent is taken as the pending one, and the count is
        // set to position 1 and locked.
        fromInvitation.putExtra(Multiplayer.EXTRA_INVITATION, "invitation-from-notification");
        GameMenuActivity menu = org.robolectric.Robolectric.buildActivity(GameMenuActivity.class, fromInvitation).setup().get();
        Phone.idle();
        assertEquals("invitation-from-notification", GameMenuActivity.mInvitationId);
        Spinner count = (Spinner) menu.findViewById(R.id.player_count_spinner);
        assertEquals(1, count.getSelectedItemPosition());
        assertFalse(count.isEnabled());
    }

    @Test
    public void aDeclinedInvitationIsClearedAndAWithdrawnOneResetsTheMenu() throws Exception {
        GameMenuActivity menu = Phone.menu();
        invite(client(menu));
        // Declining clears the pending invitation before a second one is sent.
        NewGameTest.dialog(menu, "DialogInvitation").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertNull(GameMenuActivity.mInvitationId);

        NewGameActivity inviter = invite(client(menu));
        NewGameTest.dialog(menu, "DialogInvitation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // the inviter gives up in the waiting room and leaves before the invitee joins
        answer(inviter, "com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM", Activity.RESULT_CANCELED, null);
        assertTrue(inviter.isFinishing());
        assertEquals("The invitation to the game has been withdrawn.",
                NewGameTest.message(NewGameTest.dialog(menu, "DialogInvitationWithdrawn")));
        assertNull(GameMenuActivity.mInvitationId);
        Spinner mode = (Spinner) menu.findViewById(R.id.game_type_spinner);
        assertEquals(GameMenuActivity.gameNone, mode.getSelectedItemPosition());
        assertTrue(mode.isEnabled());
    }

    @Test
    public void anInvitationDuringAGameAgainstTheDeviceOffersToAbortIt() throws Exception {
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Bo");
        // The invitation goes to the running game's own client, so the game, not a menu, receives
        // it.
        invite(game.getGamesApiClient());
        AlertDialog invitation = NewGameTest.dialog(game, "DialogInvitation");
        assertTrue(NewGameTest.message(invitation).endsWith("Would you like to abort this game and play the new game?"));
        invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(game.isFinishing());
        // Accepting closes the device game and hands its incoming invitation id on to the menu's
        // pending one.
        assertEquals(NewGameActivity.mIncomingInvitationId, GameMenuActivity.mInvitationId);
    }

    static void clickInDialog(NewGameActivity game, int id) {
        // The Games dialog's buttons are found by id inside the dialog, not in the activity.
        NewGameTest.dialog(game, "DialogGames").findViewById(id).performClick();
        Phone.idle();
    }

    static boolean shownInDialog(NewGameActivity game, int id) {
        return NewGameTest.dialog(game, "DialogGames").findViewById(id).getVisibility() == android.view.View.VISIBLE;
    }

    static void touchGames(NewGameActivity game) {
        // The Games button sits at slot 21.5, 7.5.
        Phone.touch(Phone.view(game), 21.5f, 7.5f);
    }

    @Test
    public void signInAndOutFromTheMenuAndTheGameChangeWhatIsShown() {
        GameMenuActivity menu = Phone.menu();
        // The menu starts signed in: sign-in is hidden and the leaderboards item is shown.
        assertFalse(BillingTest.shown(menu, R.id.action_sign_in));
        assertTrue(BillingTest.shown(menu, R.id.action_leaderboards));
        shadowOf(menu).clickMenuItem(R.id.action_leaderboards);
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
        shadowOf(menu).clickMenuItem(R.id.action_achievements);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
        shadowOf(menu).clickMenuItem(R.id.action_sign_out);
        assertTrue(BillingTest.shown(menu, R.id.action_sign_in));
        assertFalse(BillingTest.shown(menu, R.id.action_achievements));

        Phone.choose(menu, GameMenuActivity.gameAgainstDevice, 1, "Al");
        ActivityController<NewGameActivity> controller = Phone.game(Phone.start(menu));
        NewGameActivity game = controller.get();
        assertFalse(game.isUserSignedIn());
        touchGames(game);
        assertTrue(shownInDialog(game, R.id.sign_in_button));
        assertFalse(shownInDialog(game, R.id.leaderboards_button));
        clickInDialog(game, R.id.sign_in_button);
        assertTrue(game.isUserSignedIn());
        touchGames(game);
        assertFalse(shownInDialog(game, R.id.sign_in_button));
        clickInDialog(game, R.id.achievements_button);
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // Other screens may have been started without an action, so they are skipped until one has
        // an action.
        while (screen.intent.getAction() == null) {
            screen = shadowOf(game).getNextStartedActivityForResult();
        }
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        clickInDialog(game, R.id.sign_out_button);
        assertFalse(game.isUserSignedIn());

        // closed with back, the dialog does not come back when the screen is recreated
        touchGames(game);
        NewGameTest.dialog(game, "DialogGames").onBackPressed();
        Phone.idle();
        controller.recreate();
        Phone.idle();
        // A dialog closed with back leaves no fragment to restore.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("DialogGames"));
    }

    /** Red kills once, then finishes its last token and wins against the device. */
    static void killAndWin(NewGameActivity game) {
        // Red counter 3 kills blue counter 0 with a 6. It is then put at 55 with three counters
        // home, and a 2 finishes it. OK on the win dialog closes the game.
        NewGameView view = Phone.view(game);
        Phone.place(view, Phone.red, 3, 10, 6, 1, 3);
        Phone.place(view, Phone.blue, 0, 3, 8, 3, 11);
        view.handleDiceRollState(6, true);
        Phone.touchSlot(view, 6, 1);
        Phone.redLastCounterAt55(view);
        view.handleDiceRollState(2, true);
        Phone.touchSlot(view, 4, 7);
        NewGameTest.dialog(game, "PlayerWon").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    @Test
    public void aWonGamePushesScoresWhenSignedInAndKeepsThemLocallyWhenNot() {
        // Clears earlier log lines so only this game's pushes can match.
        org.robolectric.shadows.ShadowLog.clear();
        NewGameActivity game = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Al");
        String player = game.getGamesApiClient().getPlayerId();
        killAndWin(game);
        // One kill and one win push a kill count of 1 and raise both game-count achievements by 1
        // for the signed-in player.
        assertTrue(BillingTest.logged("Leaderboards", player + " leaderboard_tokens_killed 1"));
        assertTrue(BillingTest.logged("Achievements", player + " increment achievement_win_10_games 1"));
        assertTrue(BillingTest.logged("Achievements", player + " increment achievement_complete_20_games 1"));

        NewGameActivity signedOut = Phone.game(GameMenuActivity.gameAgainstDevice, 1, "Al");
        signedOut.userSignOut();
        killAndWin(signedOut);
        // Signed out, nothing is pushed for the player, but the kill is counted in the
        // "leaderboards" preferences under numberOfTokensKilled.
        assertFalse(BillingTest.logged("Leaderboards", signedOut.getGamesApiClient().getPlayerId() + " leaderboard_tokens_killed 1"));
        assertEquals(1, signedOut.getSharedPreferences("leaderboards", 0).getInt("numberOfTokensKilled", 0));
    }
}
