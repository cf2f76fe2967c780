/*
 * Shows the game instructions in a dialog whose layout holds nine text views, each filled with one
 * HTML paragraph. helpTextIds and helpText are parallel arrays: the string at index i goes into
 * the view whose id is at index i. numberOfStrings sets how many pairs the loop in onCreateDialog
 * walks. onStart then shrinks the dialog window to sit just inside the screen edges. Nothing is
 * read from arguments or preferences, so every showing of the dialog is the same.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class Help extends DialogFragment {
    /**
     * View ids from the help layout, in order. The order matters because position, not name, pairs
     * each id with its text. Several texts end by pointing to an image below, so they depend on
     * the layout placing that image after the view at the same index.
     */
    private final static int [] helpTextIds = {
            R.id.help_text_view1, R.id.help_text_view2, R.id.help_text_view3, R.id.help_text_view4,
            R.id.help_text_view5, R.id.help_text_view6, R.id.help_text_view7, R.id.help_text_view8, R.id.help_text_view9};
    /**
     * Loop bound for onCreateDialog. Both arrays hold nine entries, so this must equal their
     * lengths. A larger value throws ArrayIndexOutOfBoundsException while the dialog is built, and
     * a smaller one leaves the last views unfilled.
     */
    private final static int numberOfStrings = 9;

    /**
     * Nine HTML fragments rendered with Html.fromHtml, so <b> marks bold headings and <br> breaks
     * lines. Entry 0 covers the goal and the dice, 1 turns and rolls of 6, 2 leaving home, 3
     * killing and safe slots, and 4 strategy and finishing. Entry 5 covers game modes, settings,
     * help and quitting, 6 dice throw selection, 7 immunity, and 8 the subscription, saved
     * purchases, leaderboards and feedback. Quotes inside the text are escaped with backslashes.
     */
    private final static String [] helpText = {
            "" + System.getProperty ("line.separator") + "<b>Instructions</b><br>" + "LudoMania is a board game for 2 to 4 players. Each player has 4 tokens of " +
              "a specific color (Red, Blue, Green or Yellow). The "+ "goal of the game is to race the four tokens from start to finish before the " +
              "other players can do so. The token moves are based on the dice roll. The " + "dice can be rolled by touching the \"Roll dice\" button next to the game " +
              "board. The color of the dice will indicate whose turn it is.",

            "Each player gets to roll the dice and move the token, after which the next player follows the same procedure. This continues in sequence until the game is over. In each turn the player gets a single dice roll, unless a 6 is rolled, in which case the player gets another roll. If the player does not have any valid moves based on the number rolled then the turn passes onto the next player. The image below shows a dice roll along with the color next to it indicating whose turn it is.<br>",

            "<br>Initially all 4 tokens are in the home area. A token cannot be removed from the home area until a 6 is rolled. When the 6 is rolled the player can touch one of the tokens so that it moves to the start slot and becomes active. On a dice roll the player can touch any one of the active tokens (that can move based on the roll) so that it moves forward the correct number of slots based on the number rolled.<br>",

            "If at any time a token lands on a slot which is occupied by a token of another color, the other token is \"killed\" ie. it is sent back to its home area and it has to start over. The only exception is if the slot is colored, in which case it is a \"safe\" slot and both tokens will end up occupying it. The following images show different cases of multiple counters on same slot. If all counters are of same color then it displays the count. If there are counters of different colors then it shows the different colors.<br>",

            "<br>\"Killing\" forms an important part of the strategy for this game since the progress of the tokens has to be planned keeping in mind that they are not vulnerable to being killed by an opponent's tokens, as well as looking for opportunities to kill an opponent's token and gain an advantage.<br>"+
            "<br>A token can finish only by an exact roll which will get it to the finish slot. Once all 4 tokens have finished, the player is done. The players can decide to stop after the first player wins, or they can continue for second and third winners. The game is over when only one player has unfinished tokens. The image below shows finished counters in the player's home area:<br>",

            "<br><b>Game modes</b><br>The game can be played in one of the following 3 modes:<br>" +
            "<br>- Game against device<br>  In this case you choose one of the colors and play against the phone or tablet. You can select 2, 3 or 4 players, in which case the phone/tablet will select 1, 2 or 3 colors for itself.<br>" +
            "<br>- Game with local players<br>" + "  You can enjoy game night with friends by playing LudoMania with them. Select the number of players and you can all pick your colors to play against each other.<br>" +
            "<br>- Game against remote players<br>" + "  This mode allows you to play a game against 1 or more remote players over the network. You have to first sign-in to your Google account (done automatically when you start the app)." +
            " Choose one of the colors for yourself. You can select 2, 3 or 4 players, in which case it will be a game against 1, 2 or 3 remote players. " +
            "When you enter the game screen you will be presented with a menu where you can either select Auto-Pick mode (to play against randomly selected players who are also waiting for a game) or you can invite friends from your circles. The Nearby friends option is not currently supported in LudoMania. Also, you cannot mix Auto-Pick players with invitations to friends. The game will begin once everyone has accepted the invitation and connected to the game room. Note that it is possible that some other player also selects the same color that you selected. In that case one of you will be automatically assigned a different color. Also note that the game invitation will show up in the notifications. If your friend does not have the game installed then responding to the notification will allow the friend to install the game and play. If the friend already has the game then it will take them to the game menu. The \"remote game\" option and \"number of players\" option will be pre-selected and not modifiable. The invitee just has to select a color and enter their name. <b>Note that for remote mode there is currently a problem - if you leave the app in the middle of a game (say, to answer a phone call or a text message) then the game will terminate. So if you start such a game then do complete it before leaving the app.</b><br>" +

            "<br><b>Settings</b><br>There is also a Settings menu available before starting the game where preferences can be set to your liking. The following options are available currently:<br>" +
            "- Sound effects can be turned off (on by default).<br>" +
            "<br>- The game behavior can be changed so that a player receives an extra turn when a token finishes (off by default). Note that this option is ignored when playing a remote game.<br>" +
            "<br>- The game behavior can be changed so that a player receives an extra turn when one of the player's tokens kills an opponent's token (off by default). Note that this option is ignored when playing a remote game.<br>" +

            "<br><b>Help during game</b><br>These game instructions can be accessed at any time during the game by touching the \"Help\" button next to the game board.<br>" +

            "<br><b>Ending a game</b><br>The game can be ended at any time by touching the \"Quit game\" button next to the game board.<br>",

            "<b>Bonus features</b><br>Some additional options are also available as in-app purchases to enhance your game experience. These can be accessed by touching the \"Bonus\" button next to the game board. Currently the following are available:<br>" +
            "<br>- Dice throw selection: Purchasing this option allows you to select the number rolled by the dice rather than rely on the random throw. This can be advantageous in certain situations, for example, if your tokens have been stuck at home for a long time you could request a \"6\" to get a token out. Or you could use it to get a specific number required to kill your opponent's token. Once it has been purchased, touching the dice on your next turn will pop up a selection box where you can pick the desired number. Further throw selections will require further purchases. The purchase status shows up in the home area as follows:<br>",
            "<br>- Immunity: Purchasing this option gives your tokens one-time immunity so that if an opponent's token lands on any of your tokens, the token will not be killed. Once the immunity has been used up it can be purchased again. The purchase status shows up in the home area as follows:<br>",
            "<br>- Immunity subscription: This is similar to the immunity feature but is different because it is not a one-time purchase. This is a monthly subscription which gives you unlimited immunity. So your tokens never get killed! This feature only works in remote games and games against the device.<br>" +

            "<br>Note that the purchase information is saved across games and devices. So if for some reason you are unable to use your purchase in one game it will still be available when you play your next game, whether on the same device or any other device you own. These in-app purchases require a Google Play account.<br>" +

            "<br><b>Leaderboards and Achievements</b><br>Another exciting set of features for the competitor in you. There are various Leaderboards and Achievements based on your success during the games. These rank you against other players as well as track your progress against specific goals. The more you play, the better chance you have at reaching the top! You need to be signed into your Google account to track these as well as view these.<br>" +

            "<br><b>Feedback and Support</b><br>You can contact the developer with feedback or for further support by selecting the \"Contact us\" option in the action bar. You can also provide your rating and review for Ludo Mania at any time by selecting the \"Rate this app\" option in the action bar.<br>"
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because AlertDialog supplies the container through setView;
        // all nine ids must be in this layout.
        final View helpDialogView = inflater.inflate(R.layout.activity_show_help, null);
        builder.setView(helpDialogView);

        // Walks indexes 0 up to numberOfStrings - 1. For example, i = 2 puts the home-area
        // paragraph into help_text_view3.
        for (int i = 0; i < numberOfStrings; i++) {
            // findViewById returns null for an id that is not in this layout, and the next line
            // would then throw a NullPointerException.
            TextView helpTextView = (TextView) helpDialogView.findViewById(helpTextIds[i]);
            // 5 px on the left and right and none at the top or bottom; the paragraphs carry their
            // own spacing as leading and trailing <br> tags.
            helpTextView.setPadding(5, 0, 5, 0);
            // fromHtml turns the markup into styled text, so each view shows bold runs and line
            // breaks instead of raw tags.
            helpTextView.setText(Html.fromHtml(helpText[i]));
        }
        // No buttons are added, so the dialog is closed with the back key.
        return (builder.create());
    }

    @Override
    public void onStart() {
        // Calling super first lets the fragment show its dialog, so getDialog and its window are
        // ready to be resized.
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and then no resizing is
        // done.
        if (getDialog() != null) {
            // Takes 150 px off each dimension, so a 1080x1920 screen gives a 930x1770 window;
            // AppRater uses 100 px.
            int width = getActivity().getResources().getDisplayMetrics().widthPixels - 150;
            int height = getActivity().getResources().getDisplayMetrics().heightPixels - 150;
            // setLayout takes pixels, so the fixed 150 px margin is physically narrower on denser
            // screens.
            getDialog().getWindow().setLayout(width, height);

        }
    }
}
