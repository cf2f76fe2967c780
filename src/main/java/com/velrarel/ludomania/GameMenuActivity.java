/*
 * Runs the game's main menu: two spinners choose a game mode and a player count, four colored text
 * fields take player names, and the Start button sends a Bundle describing the game to
 * NewGameActivity. Text watchers keep nameCount equal to the number of non-empty name fields.
 * modifyStartGameButton combines gameMode, numberOfPlayers, nameCount and the sign-in state either
 * to enable Start or to show one hint toast. In-app billing setup runs asynchronously from
 * onCreate, and its inventory and purchase callbacks set noAdPurchased, which suppresses ads and
 * hides the remove-ads menu item. Sign-in and invitation callbacks keep a pending invitation id in
 * a static field and lock the spinners for a remote game, and onStart cancels while onStop
 * schedules a repeating broadcast alarm.
 */
package com.velrarel.ludomania;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

/**
 * The activity is the listener for the game-type spinner and for incoming multiplayer invitations;
 * the player-count spinner gets its own anonymous listener in onCreate.
 */
public class GameMenuActivity extends BaseGameActivity 
          implements AdapterView.OnItemSelectedListener, OnInvitationReceivedListener
{
	// variables associated with in-app purchases of ads 
	private IabHelper mHelper;
	/**
	 * Assembled from NewGameActivity.someStuff in onCreate and passed to IabHelper, which uses it
	 * to verify purchase signatures.
	 */
	private String base64EncodedPublicKey;
	/**
	 * Set to true by either billing callback once a no-ads item is owned with a matching developer
	 * payload; it is also saved and restored with the instance state.
	 */
	private boolean noAdPurchased;
    /**
     * True only after billing setup succeeds, and set back to false if the inventory query fails;
     * onCreateOptionsMenu shows the remove-ads item only while it is true.
     */
    private boolean iabActive;
    
    /**
     * These values double as positions in the game-type spinner: onItemSelected maps positions 0
     * to 3 onto them, and setupRemoteGameMenu passes gameAgainstRemotePlayers straight to
     * setSelection as an index.
     */
    public static final int gameNone = 0;
    public static final int gameAgainstDevice = 1;
    public static final int gameAgainstLocalPlayers = 2;
    public static final int gameAgainstRemotePlayers = 3;
    /**
     * Stored in the launch Bundle under the game_mode key in startGame.
     */
    private int gameMode;
    /**
     * Zero means no count has been chosen yet; otherwise it is 2, 3 or 4, taken from player-count
     * spinner positions 1, 2 and 3.
     */
    private int numberOfPlayers;
    
    /**
     * Count of the four name fields that currently hold text; the text watchers change it only
     * when a field goes from empty to non-empty or back.
     */
    private int nameCount;
    /**
     * Last seen text length of each name field, compared with the new length to detect those empty
     * and non-empty transitions.
     */
    private int redLength;
    private int blueLength;
    private int greenLength;
    private int yellowLength;
    
    /**
     * The credits popup and its shown flag; the layout touch listener dismisses the popup on any
     * touch-down.
     */
    private PopupWindow creditsWindow;
    private boolean creditsPopupDisplayed;
    /**
     * Set when an empty name field gains focus, and cleared by modifyStartGameButton when it shows
     * the local-players "Enter names" hint, so that hint appears only after a focus change.
     */
    private boolean focusChanged;
    /**
     * The hint toast on screen now; each new hint cancels it first so that toasts replace each
     * other instead of queueing, and onPause cancels it.
     */
    private Toast savedHint;
    
    private Spinner spinnerGameType;
    private Spinner spinnerPlayerCount;
    private EditText redPlayer;
    private EditText bluePlayer;
    private EditText greenPlayer;
    private EditText yellowPlayer;
    
    private static final String creditText = "I would like to thank the following for allowing me to use their sound effects clips for free:" + 
    		System.getProperty("line.separator") + "1) SoundBible.com (http://soundbible.com)" + 
    		System.getProperty("line.separator") + "2) freeSFX (http://www.freesfx.co.uk)";
    /**
     * Set by startGame so that the next onResume shows one ad. While it is true, onStop schedules
     * no alarm.
     */
    private boolean displayAd;
    /**
     * Mirrors the signin_on_start preference: sign-out writes false and a successful sign-in
     * writes true.
     */
    private boolean signinOnStart = true;
    
    /**
     * Static, so other classes can reach the analytics objects that onCreate creates.
     */
    public static Tracker tracker;
    public static GoogleAnalytics analytics;
    
    /**
     * Static id of the invitation being handled. It is set by onInvitationReceived or
     * onSignInSucceeded and cleared by startGame, by onInvitationRemoved, and by onStop when no ad
     * is pending.
     */
    public static String mInvitationId = null;
    /**
     * Holds the invitation dialog while it is on screen, so onInvitationRemoved can dismiss it.
     */
    private DialogFragment dialogWin;
    
    /**
     * HTML text that onCreate renders into the menu_reference view with Html.fromHtml, when that
     * view exists.
     */
    private static final String menuReferenceText = "<p>Select \"Play against device\" to play against your phone/tablet. You can play against 1, 2 or 3 device players. Select only 1 of the colors for yourself and enter your name.</p><p>Select \"Play with local friends\" if you are playing with real people locally. Each player should select a color and enter his/her name.</p><p>Select \"Play against remote players\" to play a game over the network. You can play against 1, 2 or 3 players. Select 1 color for yourself and enter your name. You must be signed-in to your Google account to play a remote game. If not already signed-in, you can select the \"Sign-in to Google\" option from the action bar.</p><p>The Settings menu in the action bar allows you to set game options.</p><p>The \"?\" icon in the action bar gives you detailed instructions about the game.</p>";
		
	/**
	 * Builds the billing key, restores the auto sign-in flag, sets up analytics, billing and the
	 * ad services, then wires the spinners and the name fields to the listeners that keep the menu
	 * state in step.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_menu);
		// The key is concatenated from 100 entries. The outer index i picks one of four columns
		// and the inner j steps through it by 4, so entries are read in the order 0, 4, …, 96,
		// then 1, 5, …, 97, and so on up to 99.
		base64EncodedPublicKey = "";
		for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 25; j++) {
        		base64EncodedPublicKey += NewGameActivity.someStuff[i + j*4];
            }
        }
		// restore preferences about auto sign-in
        SharedPreferences savedValue = getSharedPreferences("signin_on_start", Context.MODE_PRIVATE);
		// Defaults to true when nothing has been stored, so a first launch signs in automatically.
		signinOnStart = savedValue.getBoolean("signin_on_start", true);
		// This is the base class's helper, not the billing helper in this class's own mHelper
		// field; it is told here whether to connect when the activity starts.
		super.mHelper.setConnectOnStart(signinOnStart);
		// initialize Google Analytics
		analytics = GoogleAnalytics.getInstance(this);
		// Analytics hits are batched and sent every 1800 seconds.
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker("YOUR_ANALYTICS_TRACKING_ID");
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup completes asynchronously. On failure mHelper is set to null, which makes the later
		// null checks in the callbacks and in onDestroy skip billing, and iabActive stays false so
		// the remove-ads item stays hidden.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
		        if (!result.isSuccess()) {
		        	// Oh noes, there was a problem. 
		        	// Set helper to null so additional code fails harmlessly
		            mHelper = null;
		        }
		        else {
			    	// Skips the work if the field has been cleared by the time the callback runs.
			    	if(mHelper != null) {
			    		iabActive = true;
			        	// Rebuilds the options menu now that iabActive is true, so the remove-ads
			        	// item can appear before the inventory result comes back.
			        	invalidateOptionsMenu();
			        	// get list of in-app billing purchases that the user owns
			        	mHelper.queryInventoryAsync(mGotInventoryListener);
			    	}
		        }
		    }
		});
		// set default preferences for the application if they have not been used before
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// capture all touch actions in the main menu layout
		RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.game_menu_layout);
		// Any touch-down on the menu layout closes the credits popup if it is open. Returning true
		// consumes every touch event that reaches the layout.
		menuLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					if(creditsPopupDisplayed) {
						creditsWindow.dismiss();
						creditsPopupDisplayed = false;
					}
					break;
				}
				}
				return true;
			};
		});
		// initialize AppBrain ad service
		AppBrain.init(this);
		// initialize AdBuddiz ad service
		AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
		AdBuddiz.cacheAds(this);
		// initialize the non-user selected options for the game menu
		gameMode = gameNone;
		numberOfPlayers = 0;
		nameCount = 0;
		redLength = 0;
		blueLength = 0;
		greenLength = 0;
		yellowLength = 0;
		creditsPopupDisplayed = false;
		focusChanged = false;
		savedHint = null;
		displayAd = false;
		noAdPurchased = false; 
        iabActive = false;
        dialogWin = null;
		// obtain and initialize the Spinner for game type
		spinnerGameType = (Spinner) findViewById(R.id.game_type_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> gameTypeAdapter = ArrayAdapter.createFromResource(this, R.array.game_type_array, 
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when dialog opens
		gameTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner and set the listener for selection changes
		spinnerGameType.setAdapter(gameTypeAdapter);
		// Game-type selections go to this activity's onItemSelected.
		spinnerGameType.setOnItemSelectedListener(this);
		// obtain and initialize the Spinner for player count
		spinnerPlayerCount = (Spinner) findViewById(R.id.player_count_spinner);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> playerCountAdapter = ArrayAdapter.createFromResource(this, R.array.player_count_array, 
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when dialog opens
		playerCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner and set the listener for selection changes
		spinnerPlayerCount.setAdapter(playerCountAdapter);
		// Maps position 0 to no count and disables all four fields; positions 1 to 3 become 2 to 4
		// players. The fields are enabled only when a game mode is also chosen, and onItemSelected
		// enables them only when a count is chosen, so both spinners need non-zero choices before
		// names can be typed.
		spinnerPlayerCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				TextView instructionText = (TextView) findViewById(R.id.menu_instruction);
				switch(pos) {
				case 0:
					numberOfPlayers = 0;
					redPlayer.setEnabled(false);
					bluePlayer.setEnabled(false);
					greenPlayer.setEnabled(false);
					yellowPlayer.setEnabled(false);
					instructionText.setText("Enter names of players below:");
					modifyStartGameButton();
					// Returning here skips the mode-specific instruction text below, because no
					// count is set.
					return;
				case 1:
					numberOfPlayers = 2;
					break;
				case 2:
					numberOfPlayers = 3;
					break;
				case 3:
					numberOfPlayers = 4;
					break;
				default:
					break;
				}
				if(gameMode != gameNone) {
					redPlayer.setEnabled(true);
					bluePlayer.setEnabled(true);
					greenPlayer.setEnabled(true);
					yellowPlayer.setEnabled(true);
				}
				// Re-checks the Start button against the new count, which may show a hint toast.
				modifyStartGameButton();			
				if(numberOfPlayers != 0) {
					if(gameMode == gameAgainstDevice || gameMode == gameAgainstRemotePlayers)
						instructionText.setText("Choose a color below and enter your name:");
					else if(gameMode == gameAgainstLocalPlayers)
						instructionText.setText("Choose the " + numberOfPlayers + " colors and enter your names:");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});
		redPlayer = (EditText) findViewById(R.id.red_player);
		bluePlayer = (EditText) findViewById(R.id.blue_player);
		greenPlayer = (EditText) findViewById(R.id.green_player);
		yellowPlayer = (EditText) findViewById(R.id.yellow_player);
		TextView instructionText = (TextView) findViewById(R.id.menu_instruction);
		// Same text as the reset branch of both spinner listeners.
		instructionText.setText("Enter names of players below:");
		// make instruction text view focusable so that the enter name edit text views
		// do not get focus when the game menu displays
		instructionText.setFocusableInTouchMode(true);
		// Moving focus to the instruction view keeps the soft keyboard and the focus-change hint
		// logic from firing on a name field at startup.
		instructionText.requestFocus();
		// let user rate the app
		AppRater.appLaunched(this);
		// set the text of TextView for game instructions
		TextView menuReference = (TextView)findViewById(R.id.menu_reference);
		// The reference view may be missing from the layout in use, so it is filled only when
		// found.
		if(menuReference != null) {
			menuReference.setPadding(10, 10, 10, 0);
			menuReference.setText(Html.fromHtml(menuReferenceText));
		}
		// track the player name lengths to count how many names have been entered
		redPlayer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Example: typing "A" into an empty field gives prevLen 0 and textLen 1, so nameCount
            // goes up by one; typing "Al" changes nothing; clearing the field gives textLen 0 and
            // prevLen 2, so nameCount goes down by one. Only these transitions call
            // modifyStartGameButton, and redLength is updated after the comparison.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	int textLen = s.length();
            	int prevLen = redLength;
            	boolean nameCountChanged = false;
            	if(textLen == 0 && prevLen != 0) {
            		nameCount--;
            		nameCountChanged = true;
            	}
            	else if(textLen != 0 && prevLen == 0) {
            		nameCount++;
            		nameCountChanged = true;
            	}
            	if(nameCountChanged)
            		modifyStartGameButton();
            	redLength = textLen;
            }
        });
		// Same empty and non-empty transition counting as the red field, using blueLength.
		bluePlayer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	int textLen = s.length();
            	int prevLen = blueLength;
            	boolean nameCountChanged = false;
            	if(textLen == 0 && prevLen != 0) {
            		nameCount--;
            		nameCountChanged = true;
            	}
            	else if(textLen != 0 && prevLen == 0) {
            		nameCount++;
            		nameCountChanged = true;
            	}
            	if(nameCountChanged)
            		modifyStartGameButton();
            	blueLength = textLen;
            }
        });
		// Same transition counting, using greenLength.
		greenPlayer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	int textLen = s.length();
            	int prevLen = greenLength;
            	boolean nameCountChanged = false;
            	if(textLen == 0 && prevLen != 0) {
            		nameCount--;
            		nameCountChanged = true;
            	}
            	else if(textLen != 0 && prevLen == 0) {
            		nameCount++;
            		nameCountChanged = true;
            	}
            	if(nameCountChanged)
            		modifyStartGameButton();
            	greenLength = textLen;
            }
        });
		// Same transition counting, using yellowLength.
		yellowPlayer.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	int textLen = s.length();
            	int prevLen = yellowLength;
            	boolean nameCountChanged = false;
            	if(textLen == 0 && prevLen != 0) {
            		nameCount--;
            		nameCountChanged = true;
            	}
            	else if(textLen != 0 && prevLen == 0) {
            		nameCount++;
            		nameCountChanged = true;
            	}
            	if(nameCountChanged)
            		modifyStartGameButton();
            	yellowLength = textLen;
            }
        });
		// manage hints for player name text views based on focus changes
		redPlayer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Acts only on empty fields. Gaining focus clears the hint and sets focusChanged, and
			// losing focus restores the player_name hint. A field that holds text keeps its state.
			@Override
            public void onFocusChange(View v, boolean hasFocus) {
				EditText playerName = (EditText) v;
                if (playerName.length() == 0) {
             	   if (!hasFocus) {
             		   playerName.setHint(R.string.player_name);
             	   }
             	   else {
             		   focusChanged = true;
             		   playerName.setHint("");
             	   }
                }
            }
		});
		// Same empty-field hint handling as the red field.
		bluePlayer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
            public void onFocusChange(View v, boolean hasFocus) {
				EditText playerName = (EditText) v;
                if (playerName.length() == 0) {
               	   if (!hasFocus) {
               		   playerName.setHint(R.string.player_name);
               	   }
               	   else {
               		   focusChanged = true;
               		   playerName.setHint("");
               	   }
                }
            }
		});
		// Same empty-field hint handling as the red field.
		greenPlayer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
            public void onFocusChange(View v, boolean hasFocus) {
				EditText playerName = (EditText) v;
                if (playerName.length() == 0) {
               	   if (!hasFocus) {
               		   playerName.setHint(R.string.player_name);
               	   }
               	   else {
               		   focusChanged = true;
               		   playerName.setHint("");
               	   }
                }
            }
		});
		// Same empty-field hint handling as the red field.
		yellowPlayer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
            public void onFocusChange(View v, boolean hasFocus) {
				EditText playerName = (EditText) v;
                if (playerName.length() == 0) {
               	   if (!hasFocus) {
               		   playerName.setHint(R.string.player_name);
               	   }
               	   else {
               		   focusChanged = true;
               		   playerName.setHint("");
               	   }
                }
            }
		});
	}

	/**
	 * Called again after each invalidateOptionsMenu, so the visibility of the remove-ads and
	 * sign-in items follows the latest billing and sign-in state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game_menu, menu);
		// The remove-ads item appears only when billing setup succeeded and no no-ads purchase has
		// been recorded.
		if(iabActive && !noAdPurchased) {
			MenuItem removeAd = menu.findItem(R.id.action_no_ads);
			removeAd.setVisible(true);
        }
        else {
        	MenuItem removeAd = menu.findItem(R.id.action_no_ads);
			removeAd.setVisible(false);
        }
		// Leaderboards and achievements need the games API client, so they are shown only while
		// signed in.
		if (isSignedIn()) {
            // show "sign out" and games-related UI
			menu.findItem(R.id.action_sign_in).setVisible(false);
			menu.findItem(R.id.action_sign_out).setVisible(true);
			menu.findItem(R.id.action_leaderboards).setVisible(true);
			menu.findItem(R.id.action_achievements).setVisible(true);
		} else {
            // show "sign in" and hide games-related UI
			menu.findItem(R.id.action_sign_in).setVisible(true);
            menu.findItem(R.id.action_sign_out).setVisible(false);
            menu.findItem(R.id.action_leaderboards).setVisible(false);
            menu.findItem(R.id.action_achievements).setVisible(false);
        }
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       	// Stays true for every handled item; unknown items, and the credits item while its popup
       	// is open, take the base class's result.
       	boolean result = true;
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		NavUtils.navigateUpFromSameTask(this);
    		break;
    	case R.id.action_sign_in:
            beginUserInitiatedSignIn();
            break;
        // Writing false here makes the next onCreate tell the base helper not to connect on start.
        case R.id.action_sign_out:
            // sign out.
            signOut();
            // store flag in preference so that the user is not signed-in automatically the next time he runs the app
       	 	SharedPreferences sharedPref = getSharedPreferences("signin_on_start", Context.MODE_PRIVATE);
       	 	SharedPreferences.Editor editor = sharedPref.edit();
    	 	editor.putBoolean("signin_on_start", false);
    	 	editor.commit();
            invalidateOptionsMenu(); // hide the sign-out button
            break;
        case R.id.action_leaderboards:
        	AppBrain.getAdvertiserService().sendConversionEvent("Leaderboards", 1);
        	// Request code 0 is used for leaderboards and achievements; onActivityResult offers
        	// each result to the billing helper before the base class.
        	startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 0);
        	break;
        case R.id.action_achievements:
        	AppBrain.getAdvertiserService().sendConversionEvent("Achievements", 1);
        	startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 0);
        	break;
        case R.id.action_settings:
            Intent intent = new Intent(this, ShowSettingsActivity.class);
    		startActivity(intent);
    		AppBrain.getAdvertiserService().sendConversionEvent("settings", 1);
    		break;
    	case R.id.action_help:
    		// Create an instance of the dialog fragment and show it
            DialogFragment dialogWin = new Help();
            dialogWin.show(getFragmentManager(), "Help");
            AppBrain.getAdvertiserService().sendConversionEvent("menuHelp", 1);
            break;
    	case R.id.action_credits:
    		// The popup is built new on each opening: a cyan TextView inside a white LinearLayout
    		// with 2-pixel padding, shown centered over the window's root view. The layout's touch
    		// listener is what closes it.
    		if(!creditsPopupDisplayed) {
    			TextView creditsView = new TextView(this);
    			creditsView.setBackgroundColor(Color.CYAN);
    			creditsView.setTextColor(Color.BLACK);
    			creditsView.setTypeface(Typeface.SERIF, Typeface.BOLD);
    			creditsView.setText(creditText);
    			LinearLayout creditsLayout = new LinearLayout(this);
    			creditsLayout.setBackgroundColor(Color.WHITE);
    			creditsLayout.setPadding(2, 2, 2, 2);
    			creditsLayout.addView(creditsView);
    			// WRAP_CONTENT on both sides sizes the popup to the credits text.
    			creditsWindow = new PopupWindow(creditsLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			creditsWindow.setClippingEnabled(false);
    			creditsWindow.setContentView(creditsLayout);
    			creditsWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);
	    		creditsPopupDisplayed = true;
	    		AppBrain.getAdvertiserService().sendConversionEvent("credits", 1);
    		}
    		else
    			result = super.onOptionsItemSelected(item);
    		break;
        case R.id.action_email:
        	Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        	emailIntent.setType("text/plain");
        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject of email");
        	emailIntent.putExtra(Intent.EXTRA_TEXT, "Body of email");
        	emailIntent.setData(Uri.parse("mailto:developer@example.com"));
        	emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(emailIntent);
        	AppBrain.getAdvertiserService().sendConversionEvent("email", 1);
        	break;
        case R.id.action_no_ads:
        	// Only the sku_no_ads2 product is offered, with request code 100. The payload passed
        	// here must equal the literal in verifyDeveloperPayload, or the purchase callback
        	// ignores the result.
        	mHelper.launchPurchaseFlow(this, getString(R.string.sku_no_ads2), 100,  
                    mPurchaseFinishedListener, "PLauYDloOMaaDN0i0A");
        	AppBrain.getAdvertiserService().sendConversionEvent("noAds", 1);
        	break;
        case R.id.action_rate_app:
        	AppRater.rateApp(this, null);
        	AppBrain.getAdvertiserService().sendConversionEvent("rateApp", 1);
        	break;
        case R.id.action_recommendations:
        	DialogFragment dlgWin = new DialogRecommendation();
        	// Unlike the help dialog, this one is shown through a FragmentTransaction.
        	dlgWin.show(getFragmentManager().beginTransaction(), "DialogRecommendation");
        	break;
        default:
        	result =  super.onOptionsItemSelected(item);
    	}
    	return result;
    }

	/**
	 * Handles the game-type spinner. Position 0 clears the mode, disables the fields and returns
	 * early. Positions 1 to 3 set the mode, re-check the Start button and set the instruction
	 * text; the local-players text needs a count, so it changes only when numberOfPlayers is
	 * non-zero. The fields are enabled when a count has been chosen.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		TextView instructionText = (TextView) findViewById(R.id.menu_instruction);
		switch(pos) {
		case 0:
			gameMode = gameNone;
			redPlayer.setEnabled(false);
			bluePlayer.setEnabled(false);
			greenPlayer.setEnabled(false);
			yellowPlayer.setEnabled(false);
			modifyStartGameButton();
			instructionText.setText("Enter names of players below:");
			return;
		case 1:
			gameMode = gameAgainstDevice;
			modifyStartGameButton();
			instructionText.setText("Choose a color below and enter your name:");
			break;
		case 2:
			gameMode = gameAgainstLocalPlayers;
			modifyStartGameButton();
			if(numberOfPlayers != 0)
				instructionText.setText("Choose the " + numberOfPlayers + " colors and enter your names:");
			break;
		case 3:
			gameMode = gameAgainstRemotePlayers;
			modifyStartGameButton();
			instructionText.setText("Choose a color below and enter your name:");
			break;
		default:
			break;
		}
		if(numberOfPlayers != 0) {
			redPlayer.setEnabled(true);
			bluePlayer.setEnabled(true);
			greenPlayer.setEnabled(true);
			yellowPlayer.setEnabled(true);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	// Called when the user clicks the "Start Game" button
	public void startGame(View view) {
		// Example for a device game with 4 players and one name entered: numberOfDevicePlayers is
		// 4 − 1 = 3. Empty fields are filled in red, blue, green, yellow order, using the current
		// count and then decreasing it, so they get Device3, Device2 and Device1. In other modes
		// an empty field puts no entry in the Bundle.
		Intent intent = new Intent(this, NewGameActivity.class);
		Bundle gameInfo = new Bundle();
		int numberOfDevicePlayers = 0;
		if(gameMode == gameAgainstDevice) {
			// The Start button is enabled for device games only when nameCount is 1, so this is
			// numberOfPlayers − 1 here.
			numberOfDevicePlayers = numberOfPlayers - nameCount;
			AppBrain.getAdvertiserService().sendConversionEvent("againstDevice", 1);
		}
		else if(gameMode == gameAgainstLocalPlayers)
			AppBrain.getAdvertiserService().sendConversionEvent("againstLocal", 1);
		else if(gameMode == gameAgainstRemotePlayers)
			AppBrain.getAdvertiserService().sendConversionEvent("againstRemote", 1);
		// Any count other than 2 or 3 is reported as a four-player game.
		if(numberOfPlayers == 2)
			AppBrain.getAdvertiserService().sendConversionEvent("twoPlayerGame", 1);
		else if(numberOfPlayers == 3)
			AppBrain.getAdvertiserService().sendConversionEvent("threePlayerGame", 1);
		else
			AppBrain.getAdvertiserService().sendConversionEvent("fourPlayerGame", 1);
		gameInfo.putInt(getString(R.string.game_mode), gameMode);
		// When an invitation is being answered, the player count is sent as 0 and the pending
		// invitation and its dialog are cleared; otherwise an empty invitation id and the chosen
		// count are sent.
		if(mInvitationId != null) {
			gameInfo.putString(getString(R.string.invitation_id), mInvitationId);
			gameInfo.putInt(getString(R.string.number_of_players), 0);
			mInvitationId = null;
			dialogWin = null;
		}
		else {
			gameInfo.putString(getString(R.string.invitation_id), "");
			gameInfo.putInt(getString(R.string.number_of_players), numberOfPlayers);
		}
		// add player names
		EditText playerNameText = (EditText) findViewById(R.id.red_player);
		String playerName = playerNameText.getText().toString();
		// A typed name always marks that color as a human player, whatever the mode.
		if(!playerName.isEmpty()) {
			gameInfo.putString(getString(R.string.red_player_name), playerName);
			gameInfo.putBoolean(getString(R.string.red_player_device), false);
		} else if(gameMode == gameAgainstDevice && numberOfDevicePlayers > 0) {
			gameInfo.putString(getString(R.string.red_player_name), "Device" + numberOfDevicePlayers);
			gameInfo.putBoolean(getString(R.string.red_player_device), true);
			numberOfDevicePlayers--;
		}
		playerNameText = (EditText) findViewById(R.id.blue_player);
		playerName = playerNameText.getText().toString();
		if(!playerName.isEmpty()) {
			gameInfo.putString(getString(R.string.blue_player_name), playerName);
			gameInfo.putBoolean(getString(R.string.blue_player_device), false);
		} else if(gameMode == gameAgainstDevice && numberOfDevicePlayers > 0) {
			gameInfo.putString(getString(R.string.blue_player_name), "Device" + numberOfDevicePlayers);
			gameInfo.putBoolean(getString(R.string.blue_player_device), true);
			numberOfDevicePlayers--;
		}
		playerNameText = (EditText) findViewById(R.id.green_player);
		playerName = playerNameText.getText().toString();
		if(!playerName.isEmpty()) {
			gameInfo.putString(getString(R.string.green_player_name), playerName);
			gameInfo.putBoolean(getString(R.string.green_player_device), false);
		} else if(gameMode == gameAgainstDevice && numberOfDevicePlayers > 0) {
			gameInfo.putString(getString(R.string.green_player_name), "Device" + numberOfDevicePlayers);
			gameInfo.putBoolean(getString(R.string.green_player_device), true);
			numberOfDevicePlayers--;
		}
		playerNameText = (EditText) findViewById(R.id.yellow_player);
		playerName = playerNameText.getText().toString();
		if(!playerName.isEmpty()) {
			gameInfo.putString(getString(R.string.yellow_player_name), playerName);
			gameInfo.putBoolean(getString(R.string.yellow_player_device), false);
		} else if(gameMode == gameAgainstDevice && numberOfDevicePlayers > 0) {
			gameInfo.putString(getString(R.string.yellow_player_name), "Device" + numberOfDevicePlayers);
			gameInfo.putBoolean(getString(R.string.yellow_player_device), true);
			numberOfDevicePlayers--;
		}
		// show an ad when the user returns to this menu
		displayAd = true;
		// pass the game settings as an extra to the game activity
		intent.putExtras(gameInfo);
		// Because displayAd is now true, onStop schedules no alarm on the way into the game, and
		// onResume shows one ad on the way back.
		startActivity(intent);
	}
	
	/**
	 * Decides whether Start is enabled. Remote play without sign-in is always disabled. Device
	 * play and signed-in remote play need a count and exactly one name. Local play needs the name
	 * count to equal the player count. No mode at all is disabled. Each branch that shows a hint
	 * first cancels the saved toast.
	 */
	public void modifyStartGameButton() {
		Button startGameButton = (Button)findViewById(R.id.start_game);
		Toast hint = null;
		// This branch is checked first, so an unsigned remote game never reaches the one-name rule
		// below.
		if(gameMode == gameAgainstRemotePlayers && !isSignedIn()) {
			startGameButton.setEnabled(false);
			hint = Toast.makeText(getApplicationContext(), "Must be signed-in to play remote game!", Toast.LENGTH_SHORT);
			if(savedHint != null) {
				savedHint.cancel();
				savedHint = null;
			}
			hint.show();
			savedHint = hint;
		}
		else if(gameMode == gameAgainstDevice || gameMode == gameAgainstRemotePlayers) {
			// Example: 3 players and nameCount 1 enables Start; nameCount 2 disables it and shows
			// the long "Enter only 1 player name" toast at the top of the screen.
			if(numberOfPlayers != 0 && nameCount == 1) {
				startGameButton.setEnabled(true);
			}
			else {
				if(numberOfPlayers == 0)
					hint = Toast.makeText(getApplicationContext(), "Pick the Number of Players from list", Toast.LENGTH_SHORT);
				else {
					hint = Toast.makeText(getApplicationContext(), "Enter only 1 player name", Toast.LENGTH_LONG);
					hint.setGravity(Gravity.TOP, 0, 0);
				}
				if(savedHint != null) {
					savedHint.cancel();
					savedHint = null;
				}
				hint.show();
				savedHint = hint;
				startGameButton.setEnabled(false);
			}
		}
		else if(gameMode == gameAgainstLocalPlayers) {
			// Example: 3 players with 2 names keeps Start disabled. The names hint appears only if
			// focusChanged was set, and the flag is cleared so the hint is not repeated until
			// another empty field gains focus.
			if(numberOfPlayers != 0 && nameCount == numberOfPlayers) {
				startGameButton.setEnabled(true);
			}
			else {
				if(numberOfPlayers == 0)
					hint = Toast.makeText(getApplicationContext(), "Pick the number of players from list", Toast.LENGTH_SHORT);
				else if(focusChanged) {
					focusChanged = false;
					hint = Toast.makeText(getApplicationContext(), "Enter names for " + numberOfPlayers + " players", Toast.LENGTH_LONG);
					hint.setGravity(Gravity.TOP, 0, 0);
				}
				if(savedHint != null) {
					savedHint.cancel();
					savedHint = null;
				}
				// hint is null when a count is set but no focus change is pending. The old toast
				// is still cancelled, but no new one is shown.
				if(hint != null) {
					hint.show();
					savedHint = hint;
				}
				startGameButton.setEnabled(false);
			}
		}
		else {
			// Reached when gameMode is gameNone.
			hint = Toast.makeText(getApplicationContext(), "Select the game mode from list ", Toast.LENGTH_SHORT);
			if(savedHint != null) {
				savedHint.cancel();
				savedHint = null;
			}
			hint.show();
			savedHint = hint;
			startGameButton.setEnabled(false);
		}
	}
    
	@Override
	public void onPause() {
		super.onPause();
		// Cancels the hint so that it does not linger over the next screen.
		if(savedHint != null) {
			savedHint.cancel();
			savedHint = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// show ad
	    if(!noAdPurchased) {
	    	// displayAd is cleared before the ad is shown, so one started game leads to at most
	    	// one ad; nothing is shown once a no-ads purchase is known.
	    	if(displayAd) {
	    		displayAd = false;
				AdBuddiz.showAd(this);
	    	}
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// cancel any previously scheduled repeating alarm
		Intent intent = new Intent(this, LudomaniaBootReceiver.class);
	    // Request code 1 and an intent for the same receiver match the PendingIntent that onStop
	    // creates, so this cancel removes that repeating alarm while the menu is visible.
	    PendingIntent sender = PendingIntent.getBroadcast(this, 1, intent, 0);
	    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    if(am != null)
	    	am.cancel(sender);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// displayAd is true only between startGame and the next onResume, so the alarm is
		// scheduled only when the menu stops for a reason other than starting a game.
		if(!displayAd) {
			// set a repeating alarm with an interval of 3 days
			Intent intent = new Intent(this, LudomaniaBootReceiver.class);
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, 0);
		    // 72*60*60*1000 is 259,200,000 ms, three days, which still fits in an int. The RTC
		    // type does not wake the device, and inexact repeating lets the system shift delivery.
		    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		 // Set the alarm to start at approximately 3 days from now.
		    am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 72*60*60*1000, 72*60*60*1000, pendingIntent);
		    // The pending invitation and its dialog reference are dropped when the menu is left
		    // this way.
		    mInvitationId = null;
		    dialogWin = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// release the in-app billing helper
		if (mHelper != null) {
			// Disposing releases the billing service connection; nulling the field makes the
			// billing callbacks that arrive late return at once.
			mHelper.dispose();
		    mHelper = null;
		}
	}
	
	@Override
	public void onBackPressed() { 
		super.onBackPressed();
		AppBrain.getAdvertiserService().sendConversionEvent("backPressed", 1);
		// isFinishing is true when the back press has closed this activity, so the interstitial
		// appears only on leaving the menu and only without a no-ads purchase.
		if(!noAdPurchased && isFinishing())
			AppBrain.getAds().showInterstitial(this);
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// Only these two flags survive recreation; billing and sign-in state are rebuilt by their
    	// own callbacks.
    	savedInstanceState.putBoolean(getString(R.string.display_ad), displayAd);
    	savedInstanceState.putBoolean(getString(R.string.no_ad_purchased), noAdPurchased);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// getBoolean returns false when a key is missing.
    	displayAd = savedInstanceState.getBoolean(getString(R.string.display_ad));
    	noAdPurchased = savedInstanceState.getBoolean(getString(R.string.no_ad_purchased));
    }
	
	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        // Must match the literal passed to launchPurchaseFlow in onOptionsItemSelected.
        return payload.equals("PLauYDloOMaaDN0i0A");
    }
    
    // Called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Checks sku_no_ads first and then sku_no_ads2; owning either with a matching payload sets
        // noAdPurchased and rebuilds the menu to hide the remove-ads item. If neither is owned,
        // noAdPurchased keeps its current value.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                // With billing gone, iabActive is cleared so the remove-ads item is hidden.
                iabActive = false;
            	invalidateOptionsMenu(); 
            	return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                // A failed query also hides the remove-ads item, because ownership cannot be
                // known.
                iabActive = false;
            	invalidateOptionsMenu(); 
                return;
            }
            // Do we have the "no ads" premium upgrade?
            Purchase noAdPurchase = inventory.getPurchase(getString(R.string.sku_no_ads));
            // A purchase whose payload does not match is treated as not owned, so the other
            // product is checked next.
            if (noAdPurchase != null && verifyDeveloperPayload(noAdPurchase)) {
            	noAdPurchased = true;
            	invalidateOptionsMenu();  
            }
            else {
            	// Check the other "no ads" premium upgrade
            	noAdPurchase = inventory.getPurchase(getString(R.string.sku_no_ads2));
            	if (noAdPurchase != null && verifyDeveloperPayload(noAdPurchase)) {
                	noAdPurchased = true;
                	invalidateOptionsMenu();  
            	}
            }
        }
    };
    
// Callback for purchase of "no ad" item
IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // if we were disposed of in the meantime, quit.
        if (mHelper == null) return;
        // Failed purchases and payload mismatches are dropped without any message to the user.
        if (result.isFailure()) {
        	return;
        }
        if (!verifyDeveloperPayload(purchase)) {
        	return;
        }
        // Either no-ads product counts as a purchase; the rebuilt menu then hides the remove-ads
        // item.
        if (purchase.getSku().equals(getString(R.string.sku_no_ads))) { 
            noAdPurchased = true;
            invalidateOptionsMenu();
        }
        else if (purchase.getSku().equals(getString(R.string.sku_no_ads2))) { 
          noAdPurchased = true;
          invalidateOptionsMenu(); 
        }
    }
};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The billing helper gets the first chance at each result, including the purchase flow's
    	// request code 100; results it does not claim go to the base class.
    	if (mHelper == null) return;
    	// Pass on the activity result to the helper for handling
    	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
        // not handled, so handle it ourselves (here's where you'd
        // perform any handling of activity results not related to in-app
        // billing...
        super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    public void onSignInSucceeded() {
    	// Incoming invitations reach onInvitationReceived only after this registration, which
    	// needs a connected client.
    	Games.Invitations.registerInvitationListener(getApiClient(), this);
    	// An invitation already held is kept; otherwise the one the base class reports, if any, is
    	// taken.
    	if(mInvitationId == null) {
    		mInvitationId = getInvitationId();
    	}
    	// With an invitation pending, the spinners are locked to a two-player remote game.
    	if(mInvitationId != null)
    		setupRemoteGameMenu();
        // Both the menu items and the remote-game rule in modifyStartGameButton depend on sign-in
        // state, so both are refreshed.
        invalidateOptionsMenu();
        modifyStartGameButton();
    	// store flag in preference to automatically sign-in user the next time he runs the app
    	SharedPreferences sharedPref = getSharedPreferences("signin_on_start", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putBoolean("signin_on_start", true);
    	editor.commit();
    }

    @Override
    public void onSignInFailed() {
        // Rebuilds the menu so the sign-in item is shown again.
        invalidateOptionsMenu();
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
    	// Only one invitation is handled at a time; others that arrive while one is pending are
    	// ignored.
    	if(mInvitationId == null) {
	    	mInvitationId = invitation.getInvitationId();   	
	        // show invitation dialog
    		dialogWin = new DialogInvitation();	
    		Bundle args = new Bundle();
    		args.putString(getResources().getString(R.string.inviter), invitation.getInviter().getDisplayName());
    		args.putInt(getResources().getString(R.string.activity), DialogInvitation.gameMenuActivity);
    		dialogWin.setArguments(args);
    		// The dialog cannot be dismissed with back or an outside touch, and
    		// DialogInvitation.gameMenuActivity tells it which activity opened it.
    		dialogWin.setCancelable(false);
            dialogWin.show(getFragmentManager().beginTransaction(), "DialogInvitation");
    	}	
    }
    
    @Override
    public void onInvitationRemoved(String invitationId) {
    	// Acts only when the withdrawn invitation is the one this menu is holding.
    	if(mInvitationId != null && mInvitationId.equals(invitationId)) {
    		mInvitationId = null;
    		// dialogWin can already be null if startGame or onStop cleared it.
    		if(dialogWin != null) {
    			// dismiss invitation dialog
    			dialogWin.dismiss();
    			dialogWin = null;
    		}
    		// display message to user that invitation has been withdrawn
    		dialogWin = new DialogInvitationWithdrawn();
    		dialogWin.show(getFragmentManager().beginTransaction(), "DialogInvitationWithdrawn");
    		// The withdrawn notice is not tracked after it is shown, so a later removal cannot
    		// dismiss it by mistake.
    		dialogWin = null;
    		// Returns both spinners to position 0 and unlocks them, which clears the mode and the
    		// count through their listeners.
    		resetGameMenu();
    	}
    }
    
    // prevent user from modifying game mode and number of players if user
    // has accepted an invitation to play a remote game
   	public void setupRemoteGameMenu() {
		// The constant is used as a spinner position, 3, and position 1 on the count spinner means
		// 2 players. Changing the selection fires the selection listeners, which set gameMode and
		// numberOfPlayers, before the spinners are disabled.
		spinnerGameType.setSelection(gameAgainstRemotePlayers, true);
		spinnerGameType.setEnabled(false);
		spinnerPlayerCount.setSelection(1, true);
		spinnerPlayerCount.setEnabled(false);		
	}
   	
   	public void resetGameMenu() {
   		// Position 0 on both spinners leads their listeners to clear gameMode and numberOfPlayers
   		// and disable the name fields.
   		spinnerGameType.setSelection(0, true);
		spinnerGameType.setEnabled(true);
		spinnerPlayerCount.setSelection(0, true);
		spinnerPlayerCount.setEnabled(true);
   	}
}
