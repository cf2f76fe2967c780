/*
 * Runs one board game session on top of a custom game view, which holds the game state while this
 * activity feeds it from saved state, launch extras, billing results and network messages. On a
 * fresh start the seats come from the intent extras; after recreation every field is read back
 * from the bundle written by onSaveInstanceState, so the two key sets must stay in step. In-app
 * billing is set up in onCreate: the inventory query, purchase and consume listeners update
 * per-color throw-selection and immunity items in the view and, in game mode 3, relay bonus or
 * consume-response messages to peers. Real-time multiplayer runs from sign-in through opponent
 * selection or invitation, room creation or join, and the waiting room. After that, messages go
 * through sendMessage and arrive in onRealTimeMessageReceived. sendMessage depends on the room id,
 * own participant id and participant list that onConnectedToRoom stores. onStop schedules a
 * repeating broadcast alarm and onStart cancels it.
 */
package com.velrarel.ludomania;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides the UI, the activity receives real-time messages, room status and room lifecycle
 * callbacks, and game invitations. The base class supplies mHelper, getApiClient() and the sign-in
 * callbacks and calls used below.
 */
public class NewGameActivity extends BaseGameActivity
								implements
									RealTimeMessageReceivedListener,
									RoomStatusUpdateListener,
									RoomUpdateListener,
									OnInvitationReceivedListener{

	/**
	 * Built once in onCreate by joining the chunks of someStuff, then passed to the IabHelper
	 * constructor.
	 */
	private String base64EncodedPublicKey;
	// billing public key, stored as 4-character chunks that are read column by column
	public static final String someStuff[] = {
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX",
		"XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX","XXXX"
		};

	/**
	 * Owns the board, player and billing state. Every listener in this class reads and writes game
	 * data only through this view, which is looked up in onCreate.
	 */
	private NewGameView gameView;
	
	/**
	 * Static, so it is shared by all instances. An empty string means no pending invitation. It
	 * can also become null when the launch extras lack an invitation id, which is why
	 * onSignInSucceeded checks for both.
	 */
	public static String mIncomingInvitationId = "";
    /**
     * Request codes that onActivityResult uses to tell Games results apart. Any other code is
     * offered to the billing helper.
     */
    private final static int rcSelectPlayers = 1;
    private final static int rcWaitingRoom = 2;
    /**
     * Set in onConnectedToRoom and cleared by leaveRoom, so a null value means this device is not
     * in a room and leaveRoom skips the leave call.
     */
    private String mRoomId = null;
    /**
     * This device's participant id in the room. sendMessage skips it when broadcasting, and it
     * survives recreation through the saved bundle.
     */
    private String mMyId = null;
    /**
     * Room members captured in onConnectedToRoom. A broadcast from sendMessage walks this list, so
     * it must be set before any message with an empty target is sent.
     */
    private ArrayList<Participant> mParticipants = null;
    /**
     * Type codes put into PlayerWon dialog arguments under player_won_type; onPeersDisconnected
     * passes peerStatus.
     */
    public static final int playerWon = 1;
    public static final int peerStatus = 2;
    /**
     * HTML help text. onCreate renders it with Html.fromHtml into the game_reference TextView when
     * the layout has one.
     */
    private static final String gameReferenceText = "<p>When \"Roll Dice\" is displayed, player with same color as dice should touch the dice to roll it.</p><p>When a number is displayed on dice, the color of the dot next to the dice indicates whose turn it is. That player should touch one of their tokens to move it.</p><p>Only a 6 can move a token which is in the home area.</p><p>Touch the \"Help\" button for more information about the game.</p><p>Touch the \"Bonus\" button to give your game a boost.</p>";
    /**
     * Holds the invitation dialog so onInvitationRemoved can dismiss it. The disconnect dialog in
     * onPeersDisconnected is a local variable of the same name, so that dialog is not tracked
     * here.
     */
    private DialogFragment dialogWin = null;
    // In-app billing items.
    private boolean noAdPurchased;
    /**
     * Set true in onActivityResult when the opponent picker requests auto-match players, and false
     * when a fresh remote game starts.
     */
    public boolean isAutoMatch;
    /**
     * Read from the signin_on_start preferences in onCreate, defaulting to true when nothing was
     * stored. userSignOut writes false and onSignInSucceeded writes true.
     */
    private boolean signinOnStart = true;
    /**
     * Runs after the inventory query that onCreate starts once billing setup succeeds. It rebuilds
     * every per-color purchase flag in the view from the store inventory, then redraws once.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		// Array index i is the color and player index used throughout: 0 red, 1 blue, 2 green,
    		// 3 yellow, matching the seat order in onCreate.
    		final int[] throwSelectSkus = {R.string.sku_throw_red, R.string.sku_throw_blue, R.string.sku_throw_green, R.string.sku_throw_yellow};
    		final int[] immunitySkus = {R.string.sku_immunity_red, R.string.sku_immunity_blue, R.string.sku_immunity_green, R.string.sku_immunity_yellow};
        	
     		// The helper is nulled in onDestroy, so a query finishing after disposal only marks
     		// billing inactive and stops.
     		if (gameView.getIabHelper() == null) {
        		gameView.setIabActive(false);
        		return;
        	}
        	
    		if (result.isFailure()) {
        	    // handle error
        		gameView.setIabActive(false);
        		return;
    		}
    		
    		// Either of two no-ads SKUs counts. The second is checked only when the first is
    		// missing or fails verifyDeveloperPayload.
    		Purchase noAdPurchase = inventory.getPurchase(getString(R.string.sku_no_ads));
            if (noAdPurchase != null && verifyDeveloperPayload(noAdPurchase)) {
                noAdPurchased = true;
            }
            else {
            	noAdPurchase = inventory.getPurchase(getString(R.string.sku_no_ads2));
                if (noAdPurchase != null && verifyDeveloperPayload(noAdPurchase)) {
                    noAdPurchased = true;
                }
            }
    		
            // Sets both flags for each of the four colors, even when false, so the view's state
            // matches the inventory exactly. The Purchase object, possibly null, is kept alongside
            // for later consumption.
            for (int i=0; i<4; i++) {
            	boolean throwStatus;
            	boolean immunityStatus;
            	
            	Purchase throwSelectionPurchase = inventory.getPurchase(getString(throwSelectSkus[i]));
                if (throwSelectionPurchase != null && verifyDeveloperPayload(throwSelectionPurchase)) {
                	throwStatus = true;
                }
                else {
                	throwStatus = false;
                }
                gameView.setPlayerThrowSelection(i, throwStatus, false);
                gameView.setPlayerThrowSelectionPurchase(i, throwSelectionPurchase);
                
                Purchase immunityPurchase = inventory.getPurchase(getString(immunitySkus[i]));
                if (immunityPurchase != null && verifyDeveloperPayload(immunityPurchase)) {
                	immunityStatus = true;
                }
                else {
                	immunityStatus = false;
                }
                gameView.setPlayerImmunity(i, immunityStatus, false, false);
                gameView.setPlayerImmunityPurchase(i, immunityPurchase);
            }
            
            // The subscription applies only in game modes 1 and 3, and only to this device's own
            // player index. Because it is applied only when valid, it never overwrites a per-color
            // immunity the loop above just set to true.
            final int gameMode = gameView.getGameMode();
            if ( (gameMode == 1) || (gameMode == 3) ) {
            	// get immunity subscription item
                Purchase immunityPurchase = inventory.getPurchase(getString(R.string.sku_immunity_subs));
                boolean immunityStatus;
                if (immunityPurchase != null && verifyDeveloperPayload(immunityPurchase)) {
                	immunityStatus = true;
                }
                else {
                	immunityStatus = false;
                }
                if (immunityStatus) {
	                gameView.setPlayerImmunity(gameView.getPlayerIndex(), immunityStatus, false, true);
	                gameView.setPlayerImmunityPurchase(gameView.getPlayerIndex(), immunityPurchase);
                }
            }

            gameView.redrawView();
        }
    };
    
    /**
     * Maps the bought SKU to purchaseType: positive 1 to 4 is a throw-selection color, negative -1
     * to -4 an immunity color, and the magnitude minus one is the player index. Zero, meaning an
     * unknown SKU or a subscription outside modes 1 and 3, changes nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    					= new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
        	IabHelper mPurchaseHelper = gameView.getIabHelper();

        	// positive: throw selection color, negative: immunity color
        	int purchaseType = 0;
        	boolean isSubs = false;
        	
        	// Cleared before any early return, so a failed or rejected purchase never leaves the
        	// view waiting on a purchase.
        	gameView.setPurchaseInProgress(false);
        	
        	if (mPurchaseHelper == null) {
        		gameView.redrawView();
        		return;
        	}
        	
        	if (result.isFailure()) {
        		gameView.redrawView();
        		return;
        	}

        	// A purchase whose payload does not match is ignored completely: no flag, no stored
        	// Purchase, no message.
        	if (verifyDeveloperPayload(purchase) == false) {
        		gameView.redrawView();
        		return;
        	}
        	
        	
        	if (purchase.getSku().equals(getString(R.string.sku_throw_red))) {
        		purchaseType = 1;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_throw_blue))) {
        		purchaseType = 2;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_throw_green))) {
        		purchaseType = 3;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_throw_yellow))) {
        		purchaseType = 4;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_immunity_red))) {
        		purchaseType = -1;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_immunity_blue))) {
        		purchaseType = -2;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_immunity_green))) {
        		purchaseType = -3;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_immunity_yellow))) {
        		purchaseType = -4;
        	}
        	else if (purchase.getSku().equals(getString(R.string.sku_immunity_subs))) {
               	// A subscription becomes an immunity for this device's own seat. For example,
               	// player index 2 gives -(1+2) = -3, which the branch below turns back into index 2
               	// with isSubs set.
               	final int gameMode = gameView.getGameMode();
            	if ( (gameMode == 1) || (gameMode == 3) ) {
            		isSubs = true;
            		purchaseType = -(1 + gameView.getPlayerIndex());
            	}
        	}
        	         	
        	// Example: sku_throw_green gives 3, so index 2 is updated. In mode 3 the bonus message
        	// goes to every other participant, because an empty id means broadcast.
        	if (purchaseType > 0) {
        		gameView.setPlayerThrowSelection((purchaseType-1), true, true);
        		gameView.setPlayerThrowSelectionPurchase((purchaseType-1), purchase);
        		
                final int gameMode = gameView.getGameMode();
                if (gameMode == 3) {
                	byte[] messageBuf = gameView.createBonusMessage((purchaseType-1), true, true);
                	sendMessage(messageBuf, "");
                }
        	}
        	else if (purchaseType < 0) {
        		// Negating and subtracting one recovers the index: -(-4)-1 = 3 for yellow.
        		gameView.setPlayerImmunity((-purchaseType-1), true, true, isSubs);
        		gameView.setPlayerImmunityPurchase((-purchaseType-1), purchase);
        		
                final int gameMode = gameView.getGameMode();
                if (gameMode == 3) {
                	byte[] messageBuf = gameView.createBonusMessage((-purchaseType-1), false, true);
                	sendMessage(messageBuf, "");
                }
        	}
        	
        	gameView.redrawView();
        }
    };

    
    /**
     * The parameter named inventory holds the consumed Purchase. The outcome is recorded as
     * consumeFailed on the view. When the consume was requested by a remote player, the result is
     * also reported to the active player's participant, and the matching view runnable is posted
     * on the UI thread.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener 
    							= new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase inventory, IabResult result){
        	boolean throwRedSelected = false;
        	boolean throwBlueSelected = false;
        	boolean throwGreenSelected = false;
        	boolean throwYellowSelected = false;
        	
        	boolean immunityRedPurchased = false;
        	boolean immunityBluePurchased = false;
        	boolean immunityGreenPurchased = false;
        	boolean immunityYellowPurchased = false;
        	
        	// The helper is already disposed: report failure, answer a pending remote request with
        	// a negative response, and clear the remote flag. The handler runnables below are not
        	// posted on this path.
        	if (gameView.getIabHelper() == null) {
        		gameView.setConsumeInProgress(false);
        		gameView.setConsumeFailed(true);
        		if (gameView.getRemoteConsume()) {
        			byte[] messageBuf = gameView.createConsumeResponseMessage(false);
        			sendMessage(messageBuf, gameView.getPlayerParticipantId(gameView.getActivePlayer()));
        			gameView.setRemoteConsume(false);
        		}
        	} 
        	else {
            	if (result.isSuccess()) {
                	if (inventory.getSku().equals(getString(R.string.sku_throw_red))) {
                		throwRedSelected = true;
                	}
                	else if (inventory.getSku().equals(getString(R.string.sku_throw_blue))) {
                		throwBlueSelected = true;
                	}
                	else if (inventory.getSku().equals(getString(R.string.sku_throw_green))) {
                		throwGreenSelected = true;
                	}
                	else if (inventory.getSku().equals(getString(R.string.sku_throw_yellow))) {
                		throwYellowSelected = true;
                	}
                	
                	else if (inventory.getSku().equals(getString(R.string.sku_immunity_red))) {
                		immunityRedPurchased = true;
                	}
                	else if (inventory.getSku().equals(getString(R.string.sku_immunity_blue))) {
                		immunityBluePurchased = true;
                	}
                	else if (inventory.getSku().equals(getString(R.string.sku_immunity_green))) {
                		immunityGreenPurchased = true;
                	}
                	else if (inventory.getSku().equals(getString(R.string.sku_immunity_yellow))) {
                		immunityYellowPurchased = true;
                	}
                	
            		// Consuming a throw selection sends no consume response. In mode 3 every peer
            		// gets a bonus message for the color index instead; this branch uses 0 for
            		// red, and the next three use 1, 2 and 3.
            		if (throwRedSelected) {
                		gameView.setConsumeFailed(false);
                		// send message to participants to update selection
                		if (gameView.getGameMode() == 3) {
                			byte[] messageBuf = gameView.createBonusMessage(0, true, false);
                			sendMessage(messageBuf, "");
                		}
                	}
                	else if (throwBlueSelected) {
                		gameView.setConsumeFailed(false);
                		// send message to participants to update selection
                		if (gameView.getGameMode() == 3) {
                			byte[] messageBuf = gameView.createBonusMessage(1, true, false);
                			sendMessage(messageBuf, "");
                		}
            		}
                	else if (throwGreenSelected) {
                		gameView.setConsumeFailed(false);
                		// send message to participants to update selection
                		if (gameView.getGameMode() == 3) {
                			byte[] messageBuf = gameView.createBonusMessage(2, true, false);
                			sendMessage(messageBuf, "");
                		}
            		}
                	else if (throwYellowSelected) {
                		gameView.setConsumeFailed(false);
                		// send message to participants to update selection
                		if (gameView.getGameMode() == 3) {
                			byte[] messageBuf = gameView.createBonusMessage(3, true, false);
                			sendMessage(messageBuf, "");
                		}
            		}
                	
                	else if (immunityRedPurchased) {
                		gameView.setConsumeFailed(false);
                		// send consume response to the active player
                		if (gameView.getGameMode() == 3){
                			// red immunity purchased
                			if (gameView.getRemoteConsume()) {
                    			byte[] messageBuf = gameView.createConsumeResponseMessage(true);
                    			sendMessage(messageBuf, gameView.getPlayerParticipantId(gameView.getActivePlayer()));
                			}
                		}
                	}
                	else if (immunityBluePurchased) {
                		gameView.setConsumeFailed(false);
                		// send consume response to the active player
                		if (gameView.getGameMode() == 3){
                			// blue immunity purchased
                			if (gameView.getRemoteConsume()) {
                    			byte[] messageBuf = gameView.createConsumeResponseMessage(true);
                    			sendMessage(messageBuf, gameView.getPlayerParticipantId(gameView.getActivePlayer()));
                			}
                		}
                	}
                	else if (immunityGreenPurchased) {
                		gameView.setConsumeFailed(false);
                		// send consume response to the active player
                		if (gameView.getGameMode() == 3){
                			// green immunity purchased
                			if (gameView.getRemoteConsume()) {
                    			byte[] messageBuf = gameView.createConsumeResponseMessage(true);
                    			sendMessage(messageBuf, gameView.getPlayerParticipantId(gameView.getActivePlayer()));
                			}
                		}
                	}
                	else if (immunityYellowPurchased) {
                		gameView.setConsumeFailed(false);
                		// send consume response to the active player
                		if (gameView.getGameMode() == 3){
                			// yellow immunity purchased
                			if (gameView.getRemoteConsume()) {
                    			byte[] messageBuf = gameView.createConsumeResponseMessage(true);
                    			sendMessage(messageBuf, gameView.getPlayerParticipantId(gameView.getActivePlayer()));
                			}
                		}
                	}

                	else {
                		// unknown item
                		gameView.setConsumeFailed(true);
                		if (gameView.getRemoteConsume()) {
                			byte[] messageBuf = gameView.createConsumeResponseMessage(false);
                			sendMessage(messageBuf, gameView.getPlayerParticipantId(gameView.getActivePlayer()));
                		}
                	}
            	}
            	else {
            		gameView.setConsumeFailed(true);
            		if (gameView.getRemoteConsume()) {
            			byte[] messageBuf = gameView.createConsumeResponseMessage(false);
            			sendMessage(messageBuf, gameView.getPlayerParticipantId(gameView.getActivePlayer()));
            		}
            	}
            		 
            	gameView.redrawView();

        		// The remote flag is read after the responses above, choosing which view runnable
        		// finishes the move on the UI thread.
        		if (gameView.getRemoteConsume()) {
            		runOnUiThread(gameView.handleRemoteConsumption);
        		}
        		else {
        			runOnUiThread(gameView.handleConsumption);
        		}
        	}
        }
    };

	/**
	 * Order matters here. The action bar exists only after super.onCreate, the public key must be
	 * assembled before the IabHelper is built, and the game view must be found before setup
	 * callbacks or state restoration touch it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts as an empty bundle; on a fresh start it is replaced by the launch intent's
		// extras.
		Bundle gameInfo = new Bundle();

		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		setContentView(R.layout.activity_new_game);
        // Takes chunks column by column: i=0 collects indices 0, 4, 8 … 96, then i=1 collects 1, 5
        // … 97, and so on. All 100 chunks are used exactly once, 25 per pass.
        base64EncodedPublicKey = "";
        for (int i=0; i<4; i++) {
        	for (int j=0; j<25; j++) {
        		base64EncodedPublicKey += someStuff[j*4+i];
        	}
        }
        
        // restore the user's sign-in choice
        final SharedPreferences sharedPref = getSharedPreferences(
        		"signin_on_start", Context.MODE_PRIVATE);
        signinOnStart = sharedPref.getBoolean("signin_on_start",true);
             
    	// Decides whether the games helper connects automatically, using the user's last sign-in
    	// or sign-out choice.
    	mHelper.setConnectOnStart(signinOnStart);

		gameView = (NewGameView)findViewById(R.id.new_game_view);
		gameView.setGamePaused(false);
		// Setup is asynchronous. Only on success is billing marked active and the inventory
		// queried, which leads to mGotInventoryListener. A failed setup changes nothing here.
		IabHelper mPurchaseHelper = new IabHelper(this, base64EncodedPublicKey);
		gameView.setIabHelper(mPurchaseHelper);
        mPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result){
                if (result.isSuccess()){
                	gameView.setIabActive(true);
                	gameView.getIabHelper().queryInventoryAsync(mGotInventoryListener); 
                }          
            }
        });

		AppBrain.init(this);

		TextView gameRef = (TextView)findViewById(R.id.game_reference);
		// Only some layouts have the reference text view, so it is styled and filled only when
		// present.
		if (gameRef != null) {
			gameRef.setPadding(10, 10, 10, 0);
			gameRef.setText(Html.fromHtml(gameReferenceText));
		}
		
		// Recreation path. Each key is a string resource shared with onSaveInstanceState, so
		// renaming or adding a saved field means changing both methods.
		if (savedInstanceState != null) {
			gameView.setGameThrow(savedInstanceState.getInt(getString(R.string.game_throw)));
			gameView.setGameState(savedInstanceState.getInt(getString(R.string.game_state)));
			gameView.setGameReady(savedInstanceState.getBoolean(getString(R.string.game_ready)));
			gameView.setPlayersJoining(savedInstanceState.getBoolean(getString(R.string.players_joining)));
			gameView.setActivePlayer(savedInstanceState.getInt(getString(R.string.active_player)));
			gameView.setWinnerRank(savedInstanceState.getInt(getString(R.string.winner_rank)));
			gameView.setGameMode(savedInstanceState.getInt(getString(R.string.game_mode)));
			gameView.setTotalNumberOfPlayers(savedInstanceState.getInt(getString(R.string.total_number_of_players)));
			gameView.setRemainingNumberOfPlayers(savedInstanceState.getInt(getString(R.string.remaining_number_of_players)));
			gameView.setTokenKilled(savedInstanceState.getBoolean(getString(R.string.token_killed)));
			gameView.setTokenFinished(savedInstanceState.getBoolean(getString(R.string.token_finished)));
			gameView.setPlayerIndex(savedInstanceState.getInt(getString(R.string.my_player_index)));
			gameView.setGotKilledCount(savedInstanceState.getInt(getString(R.string.got_killed_count)));
			
			mMyId = savedInstanceState.getString(getString(R.string.my_id));
			mRoomId = savedInstanceState.getString(getString(R.string.room_id));
			
			// Board slots are saved under the slot prefix plus the slot index, from 0 up to
			// totalNumberOfSlots - 1.
			for (int i=0; i<NewGameView.totalNumberOfSlots; i++) {
				String slot = getString(R.string.slot) + i;
				gameView.setSlotCounters(i, savedInstanceState.getIntArray(slot));
			}
			
			gameView.setMultipleSlotX(savedInstanceState.getIntArray(getString(R.string.multiple_slotx)));
			gameView.setMultipleSlotY(savedInstanceState.getIntArray(getString(R.string.multiple_sloty)));
			
			for (int i=0; i<NewGameView.maxPlayers; i++) {
				String colorString = getString(R.string.player) + i;
				String playerName = savedInstanceState.getString(colorString+"Name");
				
				// A seat with no saved name was empty. Its finished count is set to the full
				// counter total, the value onPeersDisconnected treats as already out of the game.
				if (playerName == null) {
					gameView.setPlayerFinishedCount(i, Player.numberOfCounters);
				}
				else {
					gameView.setPlayerName(i, playerName);
					gameView.setPlayerFinishedCount(i, savedInstanceState.getInt(colorString+"FinishedCnt"));
					gameView.setPlayerDeviceStatus(i, savedInstanceState.getBoolean(colorString+"IsDevice"));
					gameView.setPlayerCounterPos(i, savedInstanceState.getIntArray(colorString+"CounterPos"));
					gameView.setPlayerCounterPosX(i, savedInstanceState.getIntArray(colorString+"CounterPosX"));
					gameView.setPlayerCounterPosY(i, savedInstanceState.getIntArray(colorString+"CounterPosY"));
					gameView.setPlayerParticipantId(i, savedInstanceState.getString(colorString+"ParticipantId"));
					gameView.setPlayerVersionCode(i, savedInstanceState.getInt(colorString+"VersionCode"));
				}
			}

			noAdPurchased = savedInstanceState.getBoolean(getString(R.string.no_ad_purchased));
			gameView.redrawView();
		}
		else {
	        // Reset only on a fresh start. After recreation the new instance starts from the int
	        // default of zero.
	        joinedPlayerCount = 0;
			gameInfo = getIntent().getExtras();
			
			gameView.setGameMode(gameInfo.getInt(getString(R.string.game_mode)));
			gameView.setTotalNumberOfPlayers(gameInfo.getInt(getString(R.string.number_of_players)));
			gameView.setRemainingNumberOfPlayers(gameView.getTotalNumberOfPlayers());
			// Non-empty only when the activity was launched to accept an invitation;
			// onSignInSucceeded then joins that room.
			mIncomingInvitationId = gameInfo.getString((getString(R.string.invitation_id)));
			// -1 means no active player yet. The first seat present sets it through nextPlayer,
			// starting after the index before that seat.
			gameView.setActivePlayer(-1);
			String playerName;
			boolean deviceStatus;
			
			playerName = gameInfo.getString(getString(R.string.red_player_name));
			if ( (playerName != null) && !(playerName.isEmpty()) ) {
				gameView.setPlayerName(0, playerName);
				deviceStatus = gameInfo.getBoolean(getString(R.string.red_player_device));
				gameView.setPlayerDeviceStatus(0, deviceStatus);
				// Red is always the first candidate, so when red plays the turn starts from
				// nextPlayer(-1).
				gameView.setActivePlayer(gameView.nextPlayer(-1));
				final int gameMode = gameView.getGameMode();
				// In remote play every present seat overwrites the player index, so the last
				// present color wins: red and blue present gives index 1. Against the device, the
				// seat without the device flag becomes this device's player.
				if (gameMode == GameMenuActivity.gameAgainstRemotePlayers) {
					gameView.setPlayerIndex(0);
				}
				else if ((gameMode == GameMenuActivity.gameAgainstDevice) && (!deviceStatus)) {
					gameView.setPlayerIndex(0);
				}
			}
			else {
				// An empty seat is marked as fully finished, so it is treated as out of play.
				gameView.setPlayerFinishedCount(0, Player.numberOfCounters);
			}
			
			playerName = gameInfo.getString(getString(R.string.blue_player_name));
			if ( (playerName != null) && !(playerName.isEmpty()) ) {
				gameView.setPlayerName(1, playerName);
				deviceStatus = gameInfo.getBoolean(getString(R.string.blue_player_device));
				gameView.setPlayerDeviceStatus(1, deviceStatus);
				// Blue and green set the active player only while it is still -1, so an earlier
				// present seat keeps the first turn.
				if (gameView.getActivePlayer() == -1) {
					gameView.setActivePlayer(gameView.nextPlayer(0));
				}
				final int gameMode = gameView.getGameMode();
				if (gameMode == GameMenuActivity.gameAgainstRemotePlayers) {
					gameView.setPlayerIndex(1);
				}
				else if ((gameMode == GameMenuActivity.gameAgainstDevice) && (!deviceStatus)) {
					gameView.setPlayerIndex(1);
				}
			}
			else {
				gameView.setPlayerFinishedCount(1, Player.numberOfCounters);
			}
			
			playerName = gameInfo.getString(getString(R.string.green_player_name));
			if ( (playerName != null) && !(playerName.isEmpty()) ) {
				gameView.setPlayerName(2, playerName);
				deviceStatus = gameInfo.getBoolean(getString(R.string.green_player_device));
				gameView.setPlayerDeviceStatus(2, deviceStatus);
				if (gameView.getActivePlayer() == -1) {
					gameView.setActivePlayer(gameView.nextPlayer(1));
				}
				final int gameMode = gameView.getGameMode();
				if (gameMode == GameMenuActivity.gameAgainstRemotePlayers) {
					gameView.setPlayerIndex(2);
				}
				else if ((gameMode == GameMenuActivity.gameAgainstDevice) && (!deviceStatus)) {
					gameView.setPlayerIndex(2);
				}
			}
			else {
				gameView.setPlayerFinishedCount(2, Player.numberOfCounters);
			}
			
			playerName = gameInfo.getString(getString(R.string.yellow_player_name));
			if ( (playerName != null) && !(playerName.isEmpty()) ) {
				gameView.setPlayerName(3, playerName);
				deviceStatus = gameInfo.getBoolean(getString(R.string.yellow_player_device));
				gameView.setPlayerDeviceStatus(3, deviceStatus);
				// Unlike blue and green, yellow replaces the active player whenever the mode is
				// remote play, even when an earlier seat has already set it.
				if (gameView.getGameMode() == GameMenuActivity.gameAgainstRemotePlayers) {
					gameView.setActivePlayer(gameView.nextPlayer(2));
					}
				final int gameMode = gameView.getGameMode();
				if (gameMode == GameMenuActivity.gameAgainstRemotePlayers) {
					gameView.setPlayerIndex(3);
				}
				else if ((gameMode == GameMenuActivity.gameAgainstDevice) && (!deviceStatus)) {
					gameView.setPlayerIndex(3);
				}
			}
			else {
				gameView.setPlayerFinishedCount(3, Player.numberOfCounters);
			}
			
			// A remote game starts in the joining phase and not ready. onRealTimeMessageReceived
			// ends that phase once every peer has sent a message.
			if (gameView.getGameMode() == GameMenuActivity.gameAgainstRemotePlayers) {
				gameView.initPlayers();
				gameView.setPlayersJoining(true);
				gameView.setGameReady(false);
				isAutoMatch = false;
			}	
			noAdPurchased = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_game, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar home item navigates up to the parent activity in the same task.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
    /**
     * Games request codes go to the base class first so it sees the result. Every other code goes
     * to the billing helper, and reaches the base class only when the helper does not handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
    	if (requestCode == rcSelectPlayers) {
    		super.onActivityResult(requestCode, responseCode, intent);
            // If the opponent picker is cancelled, the game ends: sounds are released and the
            // activity finishes.
            if (responseCode != Activity.RESULT_OK) {
                // user canceled
            	if (gameView.soundPool != null) gameView.soundPool.release();
            	finish();
                return;
            }

            // get the invitee list
            final ArrayList<String> invitees = intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

            // get automatch criteria
            Bundle autoMatchCriteria = null;

            int minAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
            int maxAutoMatchPlayers = intent.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

            // Auto-match is requested only when the picker asks for at least one auto-match
            // player. The final 0 is the exclusive-role bitmask, meaning no role restriction.
            // Either way an AppBrain conversion event records the match type.
            if (minAutoMatchPlayers > 0) {
            	autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
                        maxAutoMatchPlayers, 0);
            	isAutoMatch = true;
            	
            	AppBrain.getAdvertiserService().sendConversionEvent("AutoMatch",1);
            }
            else {
            	// log an invite event
            	AppBrain.getAdvertiserService().sendConversionEvent("InvitedMatch",1);
            }

            // build the room config:
            RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
            roomConfigBuilder.addPlayersToInvite(invitees);
            roomConfigBuilder.setMessageReceivedListener(this);
            roomConfigBuilder.setRoomStatusUpdateListener(this);
            if (autoMatchCriteria != null) {
                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            }
            
            // Creating the room is asynchronous; onRoomCreated receives the result.
            RoomConfig roomConfig = roomConfigBuilder.build();

            // create room:
            Games.RealTimeMultiplayer.create(getApiClient(), roomConfig);

            // prevent screen from sleeping during handshake
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	}
    	else if (requestCode == rcWaitingRoom) {
    		super.onActivityResult(requestCode, responseCode, intent);
            // Once the waiting room returns OK, this device broadcasts its initial game message. A
            // null message ends the session through leaveRoom.
            if (responseCode == Activity.RESULT_OK) {
            	// send the initial game message to all peers
            	byte[] messageBuf = gameView.createInitialMessage();
            	if (messageBuf == null) {
            		leaveRoom();
            	}
            	else {
            		sendMessage(messageBuf, "");
            	}
            	
            }
            else if (responseCode == Activity.RESULT_CANCELED) {
                // Waiting room was dismissed with the back button: leave the room.
                leaveRoom();
            }
            else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                // player wants to leave the room.
            	leaveRoom();
            }
    	}
    	else {
            IabHelper mPurchaseHelper = gameView.getIabHelper();
            // handleActivityResult returns true when the result belongs to a billing purchase
            // flow, which then ends in mPurchaseFinishedListener.
            if (mPurchaseHelper != null && !mPurchaseHelper.handleActivityResult(requestCode, responseCode, intent)) {
                super.onActivityResult(requestCode, responseCode, intent);
            }
    	}
    }

    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals("PLauYDloOMaaDN0i0A");
    }

    
    /**
     * Cancels the alarm that onStop set. The PendingIntent is built with the same receiver and
     * request code 1, so it matches the scheduled one.
     */
    public void onStart() {
    	super.onStart();
    	
		Intent intent = new Intent(this, LudomaniaBootReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (am != null) {
			am.cancel(pendingIntent);
		}

    	return;
    }
    
    /**
     * Schedules the receiver to fire 72 hours after leaving the screen and every 72 hours after
     * that, until the next onStart cancels it. 72 × 60 × 60 × 1000 = 259,200,000 ms. RTC alarms do
     * not wake the device; they fire when it is next awake.
     */
    public void onStop() {
    	super.onStop();

		Intent intent = new Intent(this, LudomaniaBootReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);

		// repeat every 72 hours
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()+72L*60*60*1000, 72L*60*60*1000, pendingIntent);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// if we have incoming invitation, clear it
		mIncomingInvitationId = "";
		dialogWin = null;

    	return;
    }
    
    public void onPause() {
    	super.onPause();
    	gameView.setGamePaused(true);
		
    	return;
    }
  
    public void onResume() {
    	super.onResume();
    	gameView.setGamePaused(false);
 
    	// If the seat whose turn it is belongs to the device, the view's deviceHandler runnable is
    	// posted after 1000 ms so device play carries on after resuming.
    	if (gameView.getPlayerDeviceStatus(gameView.getActivePlayer())) {
	    	final android.os.Handler handler = gameView.getGameHandler();
	    	handler.postDelayed(gameView.deviceHandler, 1000);
    	}

    	return;
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	
        // Dispose the helper and set it to null, which is the condition the billing listeners
        // check so that late callbacks return early.
        if (gameView.getIabHelper() != null) {
        	gameView.getIabHelper().dispose();
        	gameView.setIabHelper(null);
        }

        return;
    }

    /**
     * Mirrors the restore block in onCreate key by key. Seats with empty names are skipped, so on
     * restore a missing name marks the seat as empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putInt(getString(R.string.game_throw), gameView.getGameThrow());
    	outState.putInt(getString(R.string.game_state), gameView.getGameState());
    	outState.putBoolean(getString(R.string.game_ready), gameView.getGameReady());
    	outState.putBoolean(getString(R.string.players_joining), gameView.getPlayersJoining());
    	outState.putInt(getString(R.string.active_player), gameView.getActivePlayer());
    	outState.putInt(getString(R.string.winner_rank), gameView.getWinnerRank());
    	outState.putInt(getString(R.string.game_mode), gameView.getGameMode());
    	outState.putInt(getString(R.string.total_number_of_players), gameView.getTotalNumberOfPlayers());
    	outState.putInt(getString(R.string.remaining_number_of_players), gameView.getRemainingNumberOfPlayers());
    	outState.putBoolean(getString(R.string.token_killed), gameView.getTokenKilled());
    	outState.putBoolean(getString(R.string.token_finished), gameView.getTokenFinished());
    	outState.putInt(getString(R.string.my_player_index), gameView.getPlayerIndex());
    	outState.putInt(getString(R.string.got_killed_count), gameView.getGotKilledCount());
    	
    	if (mMyId != null) outState.putString(getString(R.string.my_id), mMyId);
    	if (mRoomId != null) outState.putString(getString(R.string.room_id), mRoomId);
    	
    	for (int i=0; i<NewGameView.totalNumberOfSlots; i++) {
    		String slot = getString(R.string.slot) + i;
    		outState.putIntArray(slot, gameView.getSlotCounters(i));
    	}
    	outState.putIntArray(getString(R.string.multiple_slotx), gameView.getMultipleSlotX());
    	outState.putIntArray(getString(R.string.multiple_sloty), gameView.getMultipleSlotY());

    	for (int i=0; i<NewGameView.maxPlayers; i++) {
    		String playerName = gameView.getPlayerName(i);
    		if ( !playerName.isEmpty() ) {
		    	String colorString = getString(R.string.player) + i;
		    	outState.putString(colorString+"Name", playerName);
		    	outState.putInt(colorString+"FinishedCnt", gameView.getPlayerFinishedCount(i));
		    	outState.putBoolean(colorString+"IsDevice", gameView.getPlayerDeviceStatus(i));
		    	outState.putIntArray(colorString+"CounterPos", gameView.getPlayerCounterPos(i));
		    	outState.putIntArray(colorString+"CounterPosX", gameView.getPlayerCounterPosX(i));
		    	outState.putIntArray(colorString+"CounterPosY", gameView.getPlayerCounterPosY(i));
		    	outState.putString(colorString+"ParticipantId",gameView.getPlayerParticipantId(i));
		    	outState.putInt(colorString+"VersionCode", gameView.getPlayerVersionCode(i));
    		}
    	}

    	outState.putBoolean(getString(R.string.no_ad_purchased), noAdPurchased);
    }
    
    
    /**
     * An empty participantId broadcasts to every room member except this device; any other value
     * targets that participant. Messages are sent reliably with no callback, so delivery results
     * are not reported. mParticipants, mMyId and mRoomId must already be set by onConnectedToRoom.
     */
    public void sendMessage(byte[] messageBuf, String participantId) {
    	if (participantId.isEmpty()) {    // send reliable message to all members of the room (except myself!)
    		for (Participant p : mParticipants) {
    			if (p.getParticipantId().equals(mMyId)) {
    				continue;   
    			}
    			
    			Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), 
    					null, messageBuf, mRoomId, p.getParticipantId());
            }
    	}
    	else {	// send reliable message to only the participant specified
        	
    		Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), 
					null, messageBuf, mRoomId, participantId);
    	}
    }

	/**
	 * Registers for invitations and remembers that the user chose to sign in. Then either a
	 * pending invitation is accepted or, in remote play, the opponent picker opens with minimum
	 * and maximum both set to total players minus one. For example, four players means exactly
	 * three opponents.
	 */
	@Override
	public void onSignInSucceeded() {
        Games.Invitations.registerInvitationListener(getApiClient(), this);
        
        // remember the decision of the user to signin
        final SharedPreferences sharedPref = getSharedPreferences(
        		"signin_on_start", Context.MODE_PRIVATE);
        final Editor editor = sharedPref.edit();
        editor.putBoolean("signin_on_start", true);
        editor.commit();

        if ((mIncomingInvitationId != null) && !mIncomingInvitationId.isEmpty()) {
            // accept invitation if valid
            acceptInviteToRoom(mIncomingInvitationId);
            
            // log an invite event
        	AppBrain.getAdvertiserService().sendConversionEvent("InvitedMatch",1);
        }
        else {
            // multiplayer game - show the select-opponents screen
        	if (gameView.getGameMode() == GameMenuActivity.gameAgainstRemotePlayers) {
	            Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(getApiClient(),
	                    gameView.getTotalNumberOfPlayers()-1, gameView.getTotalNumberOfPlayers()-1);
	            startActivityForResult(intent, rcSelectPlayers);
        	}
        }
	}

	/**
	 * Remote play cannot continue without sign-in. leaveRoom finishes the activity, skipping the
	 * leave call because no room id is set yet.
	 */
	@Override
	public void onSignInFailed() {
		if (gameView.getGameMode() == GameMenuActivity.gameAgainstRemotePlayers) {
			leaveRoom();
		}
	}
	
    /**
     * Joining is asynchronous and ends in onJoinedRoom. The screen is kept on until onStop clears
     * the flag.
     */
    void acceptInviteToRoom(String invId) {
        // accept the invitation
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invId)
             .setMessageReceivedListener(this)
             .setRoomStatusUpdateListener(this);

        // prevent screen from sleeping during handshake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        Games.RealTimeMultiplayer.join(getApiClient(), roomConfigBuilder.build());
    }
    
	/**
	 * Creating a room failed: release sounds and end the game. On success, Integer.MAX_VALUE as
	 * the minimum to start keeps the waiting room open until every participant has connected.
	 */
	@Override
	public void onRoomCreated(int status, Room room) {
		if (status != GamesStatusCodes.STATUS_OK) {
			if (gameView.soundPool != null) gameView.soundPool.release();
            finish();
            return;
        }

        // show the waiting room UI
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(getApiClient(), room, Integer.MAX_VALUE);
        startActivityForResult(i, rcWaitingRoom);
	}

	/**
	 * Same handling as onRoomCreated, for the path where this device joined through an invitation.
	 */
	@Override
	public void onJoinedRoom(int status, Room room) {
		if (status != GamesStatusCodes.STATUS_OK) {
			if (gameView.soundPool != null) gameView.soundPool.release();
            finish();
            return;
        }

        // show the waiting room UI
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(getApiClient(), room, Integer.MAX_VALUE);
        startActivityForResult(i, rcWaitingRoom);
	}

	/**
	 * Only failure is handled. Room details come from onConnectedToRoom, and the game starts from
	 * the waiting room result.
	 */
	@Override
	public void onRoomConnected(int status, Room room) {
		if (status != GamesStatusCodes.STATUS_OK) {
			if (gameView.soundPool != null) gameView.soundPool.release();
            finish();
            return;
        }
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantId) {
		// do nothing
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantId) {
		// Any declined invitation ends the session on this device.
		leaveRoom();
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantId) {
		// do nothing
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantId) {
		// do nothing
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		// do nothing
	}

	@Override
	public void onRoomConnecting(Room room) {
		// do nothing
	}

	@Override
	public void onPeersConnected(Room room, List<String> participantId) {
		// do nothing
	}

	@Override
	public void onP2PDisconnected(String participantId) {
		// do nothing
	}

	@Override
	public void onP2PConnected(String participantId) {
		// do nothing
	}
	
    /**
     * Stores the room id, participant list and this device's participant id, which sendMessage and
     * onSaveInstanceState depend on.
     */
    @Override
    public void onConnectedToRoom(Room room) {
       // get room ID and participants and my ID:
       mRoomId = room.getRoomId();
       mParticipants = room.getParticipants();
       mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(getApiClient()));
   }

    // Called when we've left the room.
    @Override
    public void onLeftRoom(int statusCode, String roomId) {
    }
    
	/**
	 * True only when every participant in the room is connected and their count equals the game's
	 * total players.
	 */
	boolean shouldStartGame(Room room) {
	    int connectedPlayers = 0;
	    for (Participant p : room.getParticipants()) {
	        if (p.isConnectedToRoom()) ++connectedPlayers;
	    }
	    return connectedPlayers == gameView.getTotalNumberOfPlayers();
	}

	// Returns whether the room is in a state where the game should be canceled.
	boolean shouldCancelGame(Room room) {
	    // The game cannot go on with one player or fewer left; for example, remaining count 1
	    // gives true.
	    if ( gameView.getRemainingNumberOfPlayers() <= 1) {
	    		return true;
	    }
	    return false;
	}
	
	
    /**
     * Maps each disconnected participant id to its seat and removes that player from the game,
     * collecting names and a count. Before the game is ready this ends the session. During play, a
     * PlayerWon dialog reports the dropouts unless a win dialog is already showing.
     */
    @Override
    public void onPeersDisconnected(Room room, List<String> peers) {
    	String peerNames = "";
    	int numberOfDisconnects = 0;
    	
    	for (String peer : peers) {
    		for (int i=0; i<NewGameView.maxPlayers; i++) {
    			if (peer.equals(gameView.getPlayerParticipantId(i)) ) {
    				// incase peer already disconnected, don't bother about player name or
    				// remaining player count
    				if (gameView.getPlayerFinishedCount(i) != Player.numberOfCounters) {
	    				peerNames += gameView.getPlayerName(i) + " ";
	    				gameView.removePlayerFromGame(i);
	    				++numberOfDisconnects;
    				}
    				break;	// one match is enough for making the peer player out of the game
    			}
    		}
    	}
    	if (numberOfDisconnects != 0) {
    		gameView.redrawView();
    		if (gameView.getGameReady() == false) {
    			// game not started yet - leave room
    			leaveRoom();
    		}
    		// game was in progress, inform user
    		else if(!gameView.winDialogActive){
                DialogFragment dialogWin = new PlayerWon();
 
                Bundle args = new Bundle();
                args.putInt(getResources().getString(R.string.player_won_type), peerStatus);
                args.putString(getResources().getString(R.string.peer_names), peerNames);
                args.putInt(getResources().getString(R.string.number_of_disconnects), numberOfDisconnects);
                // shouldCancelGame reads the remaining count after the removals above. When one
                // player or fewer is left, the dialog is told to leave the game and cannot be
                // dismissed.
                if (shouldCancelGame(room)) {
                	args.putBoolean(getResources().getString(R.string.leave_game), true);
                	dialogWin.setCancelable(false);
                }
                else {
                	args.putBoolean(getResources().getString(R.string.leave_game), false);
                }
                dialogWin.setArguments(args);
                dialogWin.show(getFragmentManager().beginTransaction(), "PeersDisconnected");
            }
    	}
    }
    
	/**
	 * Ends the session from any state. It leaves the room only when a room id is set, then nulls
	 * the id so a second call does not leave again, and always finishes the activity.
	 */
	public void leaveRoom() {
        if (mRoomId != null) {
            Games.RealTimeMultiplayer.leave(getApiClient(), this, mRoomId);
            mRoomId = null;
        }
    	if (gameView.soundPool != null) gameView.soundPool.release();

        finish();
    }
	    
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) {
    	byte[] messageBuf = rtm.getMessageData();
    	String sender = rtm.getSenderParticipantId();
    	
    	// The view parses the message first, so the joining check below sees any state the message
    	// changed.
    	gameView.parseMessage(messageBuf, sender);

    	// During joining, every message received counts, whatever its sender. With four players
    	// the third message ends joining, colors are resolved, and the view sends purchased items
    	// to peers after 5000 ms.
    	if (gameView.getPlayersJoining() == true) {	// other players are joining, or
    		++joinedPlayerCount;					// this player is joining
    		if ( joinedPlayerCount == (gameView.getTotalNumberOfPlayers()-1) ) {
        		gameView.setPlayersJoining(false);
        		gameView.resolveColors();
        		// delay sending purchased items to peers
        		final android.os.Handler handler = gameView.getGameHandler();
            	handler.postDelayed(gameView.sendPurchaseHandler, 5000);
    		}
    	}
    	
   		gameView.redrawView();
   	}

	/**
	 * Counts messages received during the joining phase; reset in onCreate on a fresh start.
	 */
	private int joinedPlayerCount;	// initialized in onCreate() method
	
	/**
	 * An invitation is offered only during a game against the device and only when none is
	 * pending. The inviter's name goes into a non-cancelable DialogInvitation, and the id is kept
	 * for onInvitationRemoved.
	 */
	@Override
	public void onInvitationReceived(Invitation invitation) {
        if ((gameView.getGameMode() == GameMenuActivity.gameAgainstDevice) && (mIncomingInvitationId.isEmpty())) {
	        mIncomingInvitationId = invitation.getInvitationId();	// we don't have any valid invitation yet

	        dialogWin = new DialogInvitation();
    	     
	        Bundle args = new Bundle();
	        args.putString(getResources().getString(R.string.inviter), invitation.getInviter().getDisplayName());
	        args.putInt(getResources().getString(R.string.activity), DialogInvitation.newGameActivity);
	        dialogWin.setArguments(args);
	        dialogWin.setCancelable(false);
	        dialogWin.show(getFragmentManager().beginTransaction(), "DialogInvitation");
        }
	}
	    
	@Override
	public void onInvitationRemoved(String invitationId) {
		// Only the pending invitation is cleared; removal of any other invitation is ignored.
		if ( (mIncomingInvitationId != null)
				&& (mIncomingInvitationId.equals(invitationId)) ) {
	        mIncomingInvitationId = "";
	        
	        if (dialogWin != null) {
	        	dialogWin.dismiss();
	        	dialogWin = null;
	        }
		}
	}
	
	public void userSignIn() {
		// start the asynchronous sign in flow
		beginUserInitiatedSignIn();
	}
	
	/**
	 * Storing false makes onCreate turn off automatic connection on the next launch.
	 */
	public void userSignOut() {
		signOut();
		
		// remember the decision of the user to signout
        final SharedPreferences sharedPref = getSharedPreferences(
        		"signin_on_start", Context.MODE_PRIVATE);
        final Editor editor = sharedPref.edit();
        editor.putBoolean("signin_on_start", false);
        editor.commit();
	}
	
	/**
	 * Delegates to the base class's sign-in state.
	 */
	public boolean isUserSignedIn() {
		return(isSignedIn());
	}
	
	/**
	 * Exposes the base class's API client to other code.
	 */
	public GoogleApiClient getGamesApiClient() {
		return(getApiClient());
	}
}
