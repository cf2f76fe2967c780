/*
 * Runs a four-color race board game inside an Android view. The board is a 15 by 15 cell grid
 * sized from the view height, and the view draws the track, counters, dice and buttons and turns
 * touches into rolls and moves. A turn has two states: handleDiceRollState picks the throw, then
 * handlePlayerMoveState walks the chosen counter along each slot's directions, captures opponents
 * and hands the turn on through nextPlayer. Device-controlled players are driven by deviceHandler,
 * which the turn code posts to a Handler one second after each step. In remote games each local
 * throw and move is serialized into small typed records and sent to the other participants, whose
 * parseMessage replays them through the same two methods. Purchased bonuses (a chosen throw, or
 * immunity from capture) pause the turn while the purchase is consumed, and handleConsumption
 * resumes it.
 */
package com.velrarel.ludomania;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.google.android.gms.games.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Random;

/**
 * Game state, layout and drawing all live in this one view, and every delayed step is posted to
 * the Handler created in init. Those steps therefore run on the thread that built the view and
 * share its fields without locking.
 */
public class NewGameView extends View {
    /**
     * Subtracted from each cell's length in onSizeChanged, so that fifteen cells plus their grid
     * lines fit inside the available height.
     */
    private static final int lineThickness = 2;
    /**
     * Number of consecutive throws without a legal move after which a local human player is
     * reminded about the chosen-throw bonus.
     */
    private static final int noMoveMax = 5;
    private static final int noMoveDelay = 3;
    /**
     * Capture reminders count up to this value: the first two captures show a toast and the third
     * shows a dialog, after which the count starts again.
     */
    private static final int immunityNotificationLimit = 3;
    /**
     * Reminders about the chosen-throw bonus alternate: the first one is a toast and the second
     * one is a dialog, after which the count resets.
     */
    private static final int throwSelectionNotificationLimit = 2;
    /**
     * The kill achievement is unlocked when the outbox's capture count reaches exactly this value.
     */
    private static final int numberOfTokensKilledAchievement = 5;

    /**
     * Route positions are counted along each color's own path. The value -1 means the counter is
     * in jail, 1 is the color's start cell, and 57 means the counter has finished, so a counter
     * needs 56 pips from its start to finish.
     */
    public static final int counterJailPos = -1;
    private static final int counterStartPos = 1;
    private static final int counterFinishPos = 57;
    private static final int counterOffset = 2;
    private static final int pathSlotStart = 7;
    private static final int pathSlotEnd = 9;
    /**
     * Together with adjustedPosMod, this maps each color's route position onto one shared ring of
     * 52 cells as (player * 13 + pos) % 52. For example, blue (index 1) at position 10 maps to 23.
     */
    private static final int colorPosOffset = 13;
    private static final int adjustedPosMod = 52;

    /**
     * deviceHandler ignores opponents past route position 50 as threats. dangerRange is how far
     * behind a counter an opponent can be and still reach it with one throw.
     */
    private static final int notDangerPos = 50;
    private static final int dangerRange = 6;

    /**
     * Direction bits used by slots. Each bit is applied on its own, so a value combining an X bit
     * and a Y bit would move one cell on both axes.
     */
    private static final int goLeft = 1;
    private static final int goRight = 2;
    private static final int goUp = 4;
    private static final int goDown = 8;
    /**
     * Value of a slot's safeColor on cells where captures can happen. Any other value colors the
     * cell and protects counters standing on it.
     */
    public static final int colorNone = 0;
    /**
     * A slot's colorNext keeps, in its high byte, the color (player index + 1) that leaves the
     * shared route there. Its low bits hold the direction that color takes instead.
     */
    private static final int colorShift = 8;
    private static final int colorMask = 0xFF00;
    /**
     * The board has 15 cells per side. totalNumberOfSlots equals the number of gameSlot entries,
     * which are the values 0 to 71 found in gameGrid.
     */
    private static final int numberOfSlots = 15;
    public static final int totalNumberOfSlots = 72;
    /**
     * Length of multipleSlotX and multipleSlotY. The loops over them use 2 * maxPlayers, which is
     * the same eight.
     */
    private static final int maxMultipleCounterSlots = 8;
    /**
     * Delay before a device player acts, or before the turn passes after a throw with no move, so
     * that the rolled face stays on screen for a moment.
     */
    public static final int diceDisplayDuration = 1000; // in milliseconds

    /**
     * Each color constant equals player index plus one. The switches throughout compare
     * activePlayer + 1 against them, and safeColor uses the same numbering.
     */
    public static final int colorRed = 1;
    public static final int colorBlue = 2;
    public static final int colorGreen = 3;
    public static final int colorYellow = 4;

    public static final int maxPlayers = 4;
    /**
     * Bit flags that are OR-ed together per color to tell the purchase dialog which bonuses each
     * player may buy.
     */
    public static final int purchasableThrow = 1;
    public static final int purchasableImmunity = 2;
    public static final int purchasableImmunitySubscription = 4;

    /**
     * The two turn states. The literal 3, set when a throw has no legal move, marks the short
     * pause before noMoveHandler passes the turn.
     */
    private static final int waitingForDiceRoll = 1;
    private static final int waitingForPlayerMove = 2;

    /**
     * Side of one cell in pixels, set in onSizeChanged. Every board, counter and button coordinate
     * is a multiple of it added to the canvas origin.
     */
    private int slotLength;
    private int canvasStartX;
    private int canvasStartY;
    private int canvasEndX;
    private int canvasEndY;
    /**
     * Corners of the five button rectangles. The on* hit tests check them with inclusive edges,
     * and onDraw places the icons with the same bounds.
     */
    private int diceStartX;
    private int diceEndX;
    private int diceStartY;
    private int diceEndY;
    private int bonusStartX;
    private int bonusEndX;
    private int bonusStartY;
    private int bonusEndY;
    private int helpStartX;
    private int helpEndX;
    private int helpStartY;
    private int helpEndY;
    private int quitStartX;
    private int quitEndX;
    private int quitStartY;
    private int quitEndY;
    private int gamesControllerStartX;
    private int gamesControllerEndX;
    private int gamesControllerStartY;
    private int gamesControllerEndY;
    /**
     * Anchor points of each color's jail area. Jail circles are centered at the anchor plus 0 or 2
     * cells on each axis, following homeMapX and homeMapY.
     */
    private int redHomeX;
    private int redHomeY;
    private int blueHomeX;
    private int blueHomeY;
    private int greenHomeX;
    private int greenHomeY;
    private int yellowHomeX;
    private int yellowHomeY;
    private int paddingTop;
    private int paddingBottom;
    private int contentHeight;
    /**
     * Shared stroke and text paint. Code that changes its color or width sets it back to white at
     * width 1, which the rest of onDraw relies on.
     */
    private Paint border;
    private Paint fill;
    private Path triangle;
    private RectF rect;
    private Resources res;
    private Drawable dice1;
    private Drawable dice2;
    private Drawable dice3;
    private Drawable dice4;
    private Drawable dice5;
    private Drawable dice6;
    private Drawable diceRed;
    private Drawable diceBlue;
    private Drawable diceGreen;
    private Drawable diceYellow;
    private Drawable waitRed;
    private Drawable waitBlue;
    private Drawable waitGreen;
    private Drawable waitYellow;
    private Drawable bonus;
    private Drawable bonus_disabled;
    private Drawable help;
    private Drawable quitGame;
    private Drawable throwSelectStatus;
    private Drawable immunityStatus;
    private Drawable gamesController;
    /**
     * Touch point of a move that was held back while an opponent's immunity was being consumed.
     * handleConsumption replays the move from this point.
     */
    private float immunityPosX;
    private float immunityPosY;
    /**
     * Computed once in init. It chooses the button layout in onSizeChanged and turns on the
     * enlarged touch areas for local human taps.
     */
    private boolean normalOrSmallResolution;
    /**
     * Result sent in the last answer to a remote consume request. It is resent when a request with
     * the same id arrives again, so the purchase is not consumed twice.
     */
    private boolean consumeRequestCacheResult;
    /**
     * Whether the held-back move came from a remote participant. It is passed back on replay so
     * that the move is not broadcast a second time.
     */
    private boolean cachedRemoteMove;

    /**
     * Color claims collected during remote setup. For each color index, these hold how many
     * participants claimed it, their tempPlayers entries, and which claim has the alphabetically
     * lowest name.
     */
    private int[] colorClashCounts = new int[maxPlayers];
    private int[][] colorClashIndex = { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
    private int[] colorClashLowestIndex = { -1, -1, -1, -1 };
    private String[] colorClashLowestName = { "", "", "", "" };

    /**
     * Paint colors indexed by player index, so entry 0 is red through entry 3, which is yellow.
     */
    private final int[] colors = { Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW };

    /**
     * Layout of the four jail circles in a 2 by 2 block: counter 0 is at top-left, 1 at top-right,
     * 2 at bottom-left and 3 at bottom-right. Each step is two cells.
     */
    private final int[] homeMapX = { 0, 1, 0, 1 };
    private final int[] homeMapY = { 0, 0, 1, 1 };
    /**
     * Grid coordinates of the cells that currently hold two or more counters, with -1 marking free
     * entries. manageCounterList keeps the list, and onDraw draws these cells as one shared
     * marker.
     */
    private int[] multipleSlotX = { -1, -1, -1, -1, -1, -1, -1, -1 };
    private int[] multipleSlotY = { -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Indexed as gameGrid[x][y], so each row of this literal is one screen column. Entries hold a
     * gameSlot index, or -1 for cells off the track. The arms of the cross are columns and rows 6
     * to 8, and the 3 by 3 center is -1, where the home triangles are painted. For example,
     * gameGrid[1][6] is 19.
     */
    private final int[][] gameGrid = { { -1, -1, -1, -1, -1, -1, 18, 24, 30, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 19, 25, 31, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 20, 26, 32, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 21, 27, 33, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 22, 28, 34, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 23, 29, 35, -1, -1, -1, -1, -1, -1 },
        { 0, 3, 6, 9, 12, 15, -1, -1, -1, 54, 57, 60, 63, 66, 69 },
        { 1, 4, 7, 10, 13, 16, -1, -1, -1, 55, 58, 61, 64, 67, 70 },
        { 2, 5, 8, 11, 14, 17, -1, -1, -1, 56, 59, 62, 65, 68, 71 },
        { -1, -1, -1, -1, -1, -1, 36, 42, 48, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 37, 43, 49, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 38, 44, 50, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 39, 45, 51, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 40, 46, 52, -1, -1, -1, -1, -1, -1 },
        { -1, -1, -1, -1, -1, -1, 41, 47, 53, -1, -1, -1, -1, -1, -1 } };

    /**
     * One Slot per track cell, in gameGrid order. Each is read through safeColor, normalNext,
     * colorNext and counters, the per-player count of counters standing on it.
     */
    private Slot[] gameSlot = { new Slot(0, 2, 0), new Slot(0, 2, 520), new Slot(0, 8, 0), new Slot(0, 4, 0),
        new Slot(2, 0, 520), new Slot(2, 8, 0), new Slot(0, 4, 0), new Slot(2, 0, 520), new Slot(0, 8, 0),
        new Slot(0, 4, 0), new Slot(2, 0, 520), new Slot(0, 8, 0), new Slot(0, 4, 0), new Slot(2, 0, 520),
        new Slot(0, 8, 0), new Slot(0, 4, 0), new Slot(2, 0, 520), new Slot(0, 10, 0), new Slot(0, 2, 0),
        new Slot(1, 2, 0), new Slot(0, 2, 0), new Slot(0, 2, 0), new Slot(0, 2, 0), new Slot(0, 6, 0),
        new Slot(0, 4, 258), new Slot(1, 0, 258), new Slot(1, 0, 258), new Slot(1, 0, 258), new Slot(1, 0, 258),
        new Slot(1, 0, 258), new Slot(0, 4, 0), new Slot(0, 1, 0), new Slot(0, 1, 0), new Slot(0, 1, 0),
        new Slot(0, 1, 0), new Slot(0, 1, 0), new Slot(0, 2, 0), new Slot(0, 2, 0), new Slot(0, 2, 0),
        new Slot(0, 2, 0), new Slot(0, 2, 0), new Slot(0, 8, 0), new Slot(3, 0, 769), new Slot(3, 0, 769),
        new Slot(3, 0, 769), new Slot(3, 0, 769), new Slot(3, 0, 769), new Slot(0, 8, 769), new Slot(0, 9, 0),
        new Slot(0, 1, 0), new Slot(0, 1, 0), new Slot(0, 1, 0), new Slot(3, 1, 0), new Slot(0, 1, 0),
        new Slot(0, 5, 0), new Slot(4, 0, 1028), new Slot(0, 8, 0), new Slot(0, 4, 0), new Slot(4, 0, 1028),
        new Slot(0, 8, 0), new Slot(0, 4, 0), new Slot(4, 0, 1028), new Slot(0, 8, 0), new Slot(0, 4, 0),
        new Slot(4, 0, 1028), new Slot(0, 8, 0), new Slot(4, 4, 0), new Slot(4, 0, 1028), new Slot(0, 8, 0),
        new Slot(0, 4, 0), new Slot(0, 1, 1028), new Slot(0, 1, 0) };

    /**
     * activePlayer is the index (0 to 3) whose turn it is. myPlayerIndex is the local
     * participant's color in remote games. tempPlayerIndex is the next free tempPlayers entry,
     * where entry 0 is the local player once initPlayers has run.
     */
    private int activePlayer;
    private int myPlayerIndex;
    private int tempPlayerIndex;
    private Player[] gamePlayer;
    private tempPlayer[] tempPlayers;

    /**
     * remainingNumberOfPlayers drops by one for each player who finishes or is removed. When it
     * reaches 1, the winner dialog is final and deviceHandler stops acting.
     */
    private int totalNumberOfPlayers;
    private int remainingNumberOfPlayers;
    /**
     * Starts at 1 and goes up after each player finishes all counters, so finishers receive ranks
     * 1, 2, 3 in order.
     */
    private int winnerRank;
    private int gameMode;
    private int gameThrow;
    private int gameState;
    /**
     * Number of captures the local human has suffered. If it is still zero at a first-place win,
     * the no-capture achievement is unlocked.
     */
    private int gotKilledCount;
    public boolean winDialogActive;
    /**
     * Pending extra-turn markers. handlePlayerMoveState sets them for throws below 6, and
     * nextPlayer reads and clears them.
     */
    private boolean tokenKilled;
    private boolean tokenFinished;
    private boolean gamePaused;
    /**
     * Purchase flow flags. consumeInProgress makes onTouchEvent ignore everything except quit and
     * help, and consumeFailed carries the outcome to the code that resumes the turn.
     */
    private boolean iabActive;
    private boolean purchaseInProgress;
    private boolean purchaseFailed;
    private boolean consumeInProgress;
    private boolean consumeFailed;
    /**
     * Set when this device consumes its own immunity because another participant asked for it. The
     * value is passed as consumeDone when that participant's move record arrives.
     */
    private boolean remoteConsume;
    private boolean noMoves;
    private boolean extraTurnFinish;
    /**
     * Extra-turn rules read from preferences in init. initPlayers switches both off when the
     * remote color tables are set up.
     */
    private boolean extraTurnKill;
    private boolean playAudio;
    /**
     * While false, onTouchEvent ignores the bonus, dice and counter areas. resolveColors sets it
     * back to true.
     */
    private boolean gameReady;
    private boolean playersJoining;

    private Handler mHandler;
    private IabHelper mHelper;
    private Random diceThrow;
    private SharedPreferences sharedPref;
    private Context mContext;
    /**
     * Ids of immunity consume requests. Requesters number each new request, and responders
     * remember the last id they answered (see parseMessage).
     */
    private int consumeRequestCurrentId;
    private int consumeRequestCacheId;
    private int versionCode;
    private Toast iabToast;

    /**
     * Set by the SoundPool load callback. Each play call checks its flag, so a sound is skipped
     * until it has finished loading.
     */
    private boolean diceRollLoaded;
    private boolean putTokenLoaded;
    private boolean applauseWinLoaded;
    private boolean tokenKilledLoaded;
    private boolean tokenFinishedLoaded;
    private int diceRollSoundID;
    private int putTokenSoundID;
    private int applauseWinSoundID;
    private int tokenKilledSoundID;
    private int tokenFinishedSoundID;

    /**
     * Created in init only when audio is enabled, so any code that plays a sound first checks
     * playAudio.
     */
    public static SoundPool soundPool;

    /**
     * Pending leaderboard values for the local human player, sent and saved by
     * pushAccomplishments.
     */
    private AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

    /**
     * Each constructor stores the context before calling init. Several methods cast this context
     * to NewGameActivity, so the view must be hosted by that activity.
     */
    public NewGameView(Context context) {
        super(context);
        mContext = context;
        init(null, 0);
    }

    public NewGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    public NewGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        PackageManager manager = mContext.getPackageManager();
        // The package's version code is later sent to other participants in the initial message.
        versionCode = 9; // default version
        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        // Screen size class, read once. Resizing the view does not change the layout style or the
        // touch enlargement.
        normalOrSmallResolution = isNormalOrSmallResolution();

        border = new Paint();
        fill = new Paint();
        triangle = new Path();
        rect = new RectF();

        int i;
        // All four Player objects always exist. onDraw skips any player whose name is empty, and
        // nextPlayer skips players whose finished count is full.
        gamePlayer = new Player[maxPlayers];
        for (i = 0; i < maxPlayers; i++) {
            gamePlayer[i] = new Player();
        }
        tempPlayerIndex = 0;
        tempPlayers = new tempPlayer[maxPlayers];
        for (i = 0; i < maxPlayers; i++) {
            tempPlayers[i] = new tempPlayer();
        }

        // One Random is used for every local throw; nextInt(6) + 1 yields a value from 1 to 6.
        diceThrow = new Random();

        res = mContext.getResources();
        dice1 = res.getDrawable(R.drawable.dice1);
        dice2 = res.getDrawable(R.drawable.dice2);
        dice3 = res.getDrawable(R.drawable.dice3);
        dice4 = res.getDrawable(R.drawable.dice4);
        dice5 = res.getDrawable(R.drawable.dice5);
        dice6 = res.getDrawable(R.drawable.dice6);
        diceRed = res.getDrawable(R.drawable.dice_roll_red);
        diceBlue = res.getDrawable(R.drawable.dice_roll_blue);
        diceGreen = res.getDrawable(R.drawable.dice_roll_green);
        diceYellow = res.getDrawable(R.drawable.dice_roll_yellow);
        waitRed = res.getDrawable(R.drawable.wait_red);
        waitBlue = res.getDrawable(R.drawable.wait_blue);
        waitGreen = res.getDrawable(R.drawable.wait_green);
        waitYellow = res.getDrawable(R.drawable.wait_yellow);
        bonus = res.getDrawable(R.drawable.bonus);
        bonus_disabled = res.getDrawable(R.drawable.bonus_disabled);
        help = res.getDrawable(R.drawable.help);
        quitGame = res.getDrawable(R.drawable.quit_game);
        throwSelectStatus = res.getDrawable(R.drawable.throw_select);
        immunityStatus = res.getDrawable(R.drawable.immunity);
        gamesController = res.getDrawable(R.drawable.games_controller);

        mHandler = new Handler();
        // The game opens waiting for the first roll, with rank 1 reserved for the first player to
        // finish.
        gameState = waitingForDiceRoll;
        winnerRank = 1;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Preferences are read only here, so changing them during a game has no effect until a new
        // view is created.
        extraTurnFinish = sharedPref.getBoolean("pref_finish_extra_turn", false);
        extraTurnKill = sharedPref.getBoolean("pref_kill_extra_turn", false);
        playAudio = sharedPref.getBoolean("pref_play_audio", false);
        tokenFinished = false;
        tokenKilled = false;
        winDialogActive = false;
        iabActive = false;
        purchaseInProgress = false;
        purchaseFailed = false;
        consumeInProgress = false;
        consumeFailed = false;
        remoteConsume = false;
        consumeRequestCurrentId = 1;
        consumeRequestCacheId = 0;
        consumeRequestCacheResult = false;
        cachedRemoteMove = false;
        iabToast = null;
        gotKilledCount = 0;
        gameReady = true;
        playersJoining = false;

        if (playAudio) {
            diceRollLoaded = false;
            putTokenLoaded = false;
            applauseWinLoaded = false;
            tokenKilledLoaded = false;
            tokenFinishedLoaded = false;

            ((NewGameActivity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The pool plays one stream at a time on the music stream, whose volume the hardware
            // keys now control.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            // Loading is asynchronous. The listener marks each sound loaded by matching the id
            // returned from the load calls below.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
                    if (soundId == diceRollSoundID) {
                        diceRollLoaded = true;
                    } else if (soundId == putTokenSoundID) {
                        putTokenLoaded = true;
                    } else if (soundId == applauseWinSoundID) {
                        applauseWinLoaded = true;
                    } else if (soundId == tokenKilledSoundID) {
                        tokenKilledLoaded = true;
                    } else if (soundId == tokenFinishedSoundID) {
                        tokenFinishedLoaded = true;
                    }
                }
            });
            diceRollSoundID = soundPool.load(mContext, R.raw.dice_roll, 1);
            putTokenSoundID = soundPool.load(mContext, R.raw.put_token, 1);
            applauseWinSoundID = soundPool.load(mContext, R.raw.applause_win, 1);
            tokenKilledSoundID = soundPool.load(mContext, R.raw.token_killed, 1);
            tokenFinishedSoundID = soundPool.load(mContext, R.raw.token_finished, 1);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Account for padding
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        // Height available for the board
        contentHeight = getHeight() - paddingTop - paddingBottom;

        // Example: with a height of 640 and no padding, 640 / 15 is 42, minus 2 gives 40 px cells,
        // and the board is a 600 px square.
        slotLength = (contentHeight / numberOfSlots) - lineThickness; // Length of each slot
        // The board origin is the view's left and top position within its parent, and all pixel
        // math adds cell offsets to it.
        canvasStartX = getLeft();
        canvasStartY = getTop();

        canvasEndX = canvasStartX + slotLength * numberOfSlots;
        canvasEndY = canvasStartY + slotLength * numberOfSlots;

        // Normal and small screens place 3-cell icons in a block to the right of the board. The
        // dice is at the top left, help 6 cells to its right, bonus 6 cells below, quit at the
        // diagonal, and the games controller at the dice's lower-right corner.
        if (normalOrSmallResolution) {
            diceStartX = canvasStartX + slotLength * numberOfSlots + (2 * slotLength);
            diceEndX = diceStartX + (3 * slotLength);
            diceStartY = canvasStartY + (3 * slotLength);
            diceEndY = diceStartY + (3 * slotLength);

            bonusStartX = diceStartX;
            bonusEndX = bonusStartX + (3 * slotLength);
            bonusStartY = diceStartY + (6 * slotLength);
            bonusEndY = bonusStartY + (3 * slotLength);

            helpStartX = diceStartX + (6 * slotLength);
            helpEndX = helpStartX + (3 * slotLength);
            helpStartY = diceStartY;
            helpEndY = helpStartY + (3 * slotLength);

            quitStartX = helpStartX;
            quitEndX = quitStartX + (3 * slotLength);
            quitStartY = bonusStartY;
            quitEndY = quitStartY + (3 * slotLength);

            gamesControllerStartX = diceEndX;
            gamesControllerEndX = gamesControllerStartX + (3 * slotLength);
            gamesControllerStartY = diceEndY;
            gamesControllerEndY = gamesControllerStartY + (3 * slotLength);
        } else {
            // Larger screens place a single column of 2-cell icons, one cell right of the board,
            // with a new icon starting every 3 cells.
            diceStartX = canvasStartX + slotLength * numberOfSlots + slotLength;
            diceEndX = diceStartX + (2 * slotLength);
            diceStartY = canvasStartY + (1 * slotLength);
            diceEndY = diceStartY + (2 * slotLength);

            bonusStartX = diceStartX;
            bonusEndX = bonusStartX + (2 * slotLength);
            bonusStartY = canvasStartY + (4 * slotLength);
            bonusEndY = bonusStartY + (2 * slotLength);

            gamesControllerStartX = diceStartX;
            gamesControllerEndX = gamesControllerStartX + (2 * slotLength);
            gamesControllerStartY = canvasStartY + (7 * slotLength);
            gamesControllerEndY = gamesControllerStartY + (2 * slotLength);

            helpStartX = diceStartX;
            helpEndX = helpStartX + (2 * slotLength);
            helpStartY = canvasStartY + (10 * slotLength);
            helpEndY = helpStartY + (2 * slotLength);

            quitStartX = diceStartX;
            quitEndX = quitStartX + (2 * slotLength);
            quitStartY = canvasStartY + (13 * slotLength);
            quitEndY = quitStartY + (2 * slotLength);
        }

        // The anchors sit 2 or 11 cells in from the board's corner, giving red the top left, blue
        // the top right, green the bottom right and yellow the bottom left.
        redHomeX = canvasStartX + (2 * slotLength);
        redHomeY = canvasStartY + (2 * slotLength);

        blueHomeX = canvasStartX + (11 * slotLength);
        blueHomeY = canvasStartY + (2 * slotLength);

        greenHomeX = canvasStartX + (11 * slotLength);
        greenHomeY = canvasStartY + (11 * slotLength);

        yellowHomeX = canvasStartX + (2 * slotLength);
        yellowHomeY = canvasStartY + (11 * slotLength);
    }

    /**
     * Converts a cell index to the pixel of that cell's left or top edge. For example, with 40 px
     * cells and origin 0, cell 7 gives 280.
     */
    private int pos2Pixel(int pos, boolean isX) {
        int i = isX ? canvasStartX : canvasStartY;
        return slotLength * pos + i;
    }

    /**
     * Returns the top-left corner of a jailed counter's circle box. That point lies inside the hit
     * box onJailedCounter tests, so parseMessage can replay a remote jail exit as a touch.
     * Example: red counter 3 with 40 px cells at origin 0 gives 1*80 + 80 - 20 = 140 on both axes.
     */
    private int pos2PixelJailed(int player, int counter, boolean isX) {
        int home;

        switch (player + 1) {
        case colorRed:
            home = isX ? redHomeX : redHomeY;
            break;
        case colorBlue:
            home = isX ? blueHomeX : blueHomeY;
            break;
        case colorGreen:
            home = isX ? greenHomeX : greenHomeY;
            break;
        case colorYellow:
            home = isX ? yellowHomeX : yellowHomeY;
            break;
        default:
            home = 0;
            break;
        }

        return isX ? (homeMapX[counter] * (2 * slotLength)) + home - slotLength / 2 : (homeMapY[counter] * (2 * slotLength)) + home
                - slotLength / 2;
    }

    /**
     * The caller sets the fill color first. Counters on safe cells get a filled disk with a
     * two-tone ring. Other counters get a 1 px outline, white or dark gray for green and yellow,
     * and a disk one pixel smaller. The border paint ends up white at width 1.
     */
    private void drawActiveCounter(Canvas canvas, int posX, int posY, int radius, boolean safeSlot) {
        if (safeSlot) {
            canvas.drawCircle(posX, posY, radius, fill);
            rect.set(posX - radius, posY - radius, posX + radius, posY + radius);
            border.setStrokeWidth(2);
            border.setColor(0xFF736F6E);
            canvas.drawArc(rect, 135, 180, false, border);
            border.setColor(0xFF3B3131);
            canvas.drawArc(rect, 315, 180, false, border);
            border.setStrokeWidth(1);
            border.setColor(Color.WHITE);
        } else {
            if (fill.getColor() == Color.GREEN || fill.getColor() == Color.YELLOW) {
                border.setColor(Color.DKGRAY);
            } else {
                border.setColor(Color.WHITE);
            }
            canvas.drawCircle(posX, posY, radius, border);
            canvas.drawCircle(posX, posY, radius - 1, fill);
            border.setColor(Color.WHITE);
        }
    }

    /**
     * Painting order sets what covers what: grid lines, colored safe cells, shared-cell markers,
     * then each player's triangle, counters and name, the jail outlines, bonus icons, the dice and
     * the buttons.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int i, j, k, color = 0, multipleColorCount, startX, startY;
        boolean drawCounter;
        boolean[] multiple = new boolean[maxPlayers];
        float sweepAngle, startAngle;
        int homeX = 0, homeY = 0;
        Player player;
        Slot slot;
        Drawable dice;

        drawCounter = true;
        border.setColor(Color.WHITE);

        /* Draw the game grid */
        for (i = 0; i < 6; i++) {
            // Vertical lines of the left arm, x from 0 to 5, spanning rows 6 to 9 only.
            canvas.drawLine(canvasStartX + slotLength * i, canvasStartY + (6 * slotLength), canvasStartX
                    + slotLength * i, canvasStartY + (9 * slotLength), border);
        }

        for (i = 6; i <= 9; i++) {
            if (i == 6 || i == 9) {
                canvas.drawLine(canvasStartX + slotLength * i, canvasStartY, canvasStartX + slotLength * i, canvasEndY, border);
            } else {
                canvas.drawLine(canvasStartX + slotLength * i, canvasStartY, canvasStartX + slotLength * i, canvasStartY
                        + (6 * slotLength), border);
                canvas.drawLine(canvasStartX + slotLength * i, canvasStartY + (9 * slotLength), canvasStartX
                        + slotLength * i, canvasEndY, border);
            }
        }

        // Vertical lines of the right arm; including 15 closes the board's right edge.
        for (i = 10; i <= numberOfSlots; i++) {
            canvas.drawLine(canvasStartX + slotLength * i, canvasStartY + (6 * slotLength), canvasStartX
                    + slotLength * i, canvasStartY + (9 * slotLength), border);
        }

        // Horizontal lines of the top arm, mirroring the vertical pass with the axes swapped.
        for (i = 0; i < 6; i++) {
            canvas.drawLine(canvasStartX + (6 * slotLength), canvasStartY + slotLength * i, canvasStartX
                    + (9 * slotLength), canvasStartY + slotLength * i, border);
        }

        // Rows 6 and 9 span the full width, while 7 and 8 leave out the center square.
        for (i = 6; i <= 9; i++) {
            if (i == 6 || i == 9) {
                canvas.drawLine(canvasStartX, canvasStartY + slotLength * i, canvasEndX, canvasStartY + slotLength * i, border);
            } else {
                canvas.drawLine(canvasStartX, canvasStartY + slotLength * i, canvasStartX + (6 * slotLength),
                        canvasStartY + slotLength * i, border);
                canvas.drawLine(canvasStartX + (9 * slotLength), canvasStartY + slotLength * i, canvasEndX,
                        canvasStartY + slotLength * i, border);
            }
        }

        // Horizontal lines of the bottom arm; including 15 closes the bottom edge.
        for (i = 10; i <= numberOfSlots; i++) {
            canvas.drawLine(canvasStartX + (6 * slotLength), canvasStartY + slotLength * i, canvasStartX
                    + (9 * slotLength), canvasStartY + slotLength * i, border);
        }

        // The two diagonals split the center square into the four triangles that are filled with
        // home colors later.
        canvas.drawLine(canvasStartX + (6 * slotLength), canvasStartY + (6 * slotLength), canvasStartX
                + (9 * slotLength), canvasStartY + (9 * slotLength), border);

        canvas.drawLine(canvasStartX + (9 * slotLength), canvasStartY + (6 * slotLength), canvasStartX
                + (6 * slotLength), canvasStartY + (9 * slotLength), border);

        // Safe cells are filled with their color, inset one pixel inside the grid lines; i is the
        // x index and j the y index, as everywhere gameGrid is used.
        for (i = 0; i < numberOfSlots; i++) {
            for (j = 0; j < numberOfSlots; j++) {
                if (gameGrid[i][j] > -1) {
                    k = gameGrid[i][j];
                    if (gameSlot[k].safeColor > 0) {
                        startX = canvasStartX + slotLength * i;
                        startY = canvasStartY + slotLength * j;
                        fill.setColor(colors[gameSlot[k].safeColor - 1]);
                        canvas.drawRect(startX + 1, startY + 1, slotLength + startX - 1, slotLength + startY - 1, fill);
                    }
                }
            }
        }

        /* Draw slots with multiple playing counters */
        fill.setStyle(Paint.Style.FILL);
        // Half a cell is the text size for the counts on shared cells and for the player names.
        border.setTextSize(slotLength / 2);
        border.setStyle(Paint.Style.STROKE);

        // For each cell with two or more counters: a pie split by color when several players share
        // it, or one disk with a number when all the counters there belong to one player.
        for (i = 0; i < maxPlayers * 2; i++) {
            if (multipleSlotX[i] != -1) {
                k = gameGrid[multipleSlotX[i]][multipleSlotY[i]];
                slot = gameSlot[k];
                multipleColorCount = 0;

                // multiple[j] records any color found on any shared cell, and the player loop
                // later uses it to avoid drawing those counters one by one. After this loop, k
                // holds the count of the last color found and color holds its index.
                for (j = 0; j < maxPlayers; j++) {
                    if (slot.counters[j] > 0) {
                        multiple[j] = true;
                        multipleColorCount++;
                        k = slot.counters[j];
                        color = j;
                    }
                }

                // A safe shared cell gets the two-tone ring; any other shared cell gets a plain
                // white circle.
                if (slot.safeColor != colorNone) {
                    rect.set(pos2Pixel(multipleSlotX[i], true) + (slotLength / 6), pos2Pixel(multipleSlotY[i], false)
                            + (slotLength / 6), pos2Pixel(multipleSlotX[i], true) + (slotLength * 5 / 6), pos2Pixel(multipleSlotY[i],
                                    false) + (slotLength * 5 / 6));
                    border.setStrokeWidth(2);
                    border.setColor(0xFF736F6E);
                    canvas.drawArc(rect, 135, 180, false, border);
                    border.setColor(0xFF3B3131);
                    canvas.drawArc(rect, 315, 180, false, border);
                    border.setColor(Color.WHITE);
                    border.setStrokeWidth(1);
                } else {
                    border.setColor(Color.WHITE);
                    canvas.drawCircle(pos2Pixel(multipleSlotX[i], true) + (slotLength / 2), pos2Pixel(multipleSlotY[i], false)
                            + (slotLength / 2), slotLength / 3, border);
                }

                // Slices go in player order starting at 0 degrees, which is three o'clock. For
                // example, three colors each get a 120 degree slice and two colors get 180.
                if (multipleColorCount > 1) {
                    startAngle = 0;
                    sweepAngle = 360 / multipleColorCount;
                    rect.set(pos2Pixel(multipleSlotX[i], true) + (slotLength / 6) + 2, pos2Pixel(multipleSlotY[i], false)
                            + (slotLength / 6) + 2, pos2Pixel(multipleSlotX[i], true) + (slotLength * 5 / 6) - 2, pos2Pixel(
                            multipleSlotY[i], false)
                            + (slotLength * 5 / 6) - 2);

                    for (j = 0; j < maxPlayers; j++) {
                        if (slot.counters[j] != 0) {
                            fill.setColor(colors[j]);
                            canvas.drawArc(rect, startAngle, sweepAngle, true, fill);
                            startAngle = startAngle + sweepAngle;
                        }
                    }
                } else if (multipleColorCount == 1) {
                    // With only one color present, the disk shows that player's counter count in
                    // black; two red counters show "2".
                    fill.setColor(colors[color]);
                    canvas.drawCircle(pos2Pixel(multipleSlotX[i], true) + (slotLength / 2), pos2Pixel(multipleSlotY[i], false)
                            + (slotLength / 2), slotLength / 3 - 2, fill);
                    border.setColor(Color.BLACK);
                    border.setStrokeWidth(2);
                    canvas.drawText("" + k, pos2Pixel(multipleSlotX[i], true) + (slotLength / 3), pos2Pixel(multipleSlotY[i], false)
                            + (slotLength / 2), border);
                    border.setColor(Color.WHITE);
                    border.setStrokeWidth(1);
                }
            }
        }

        /* Draw the home triangle, counters and name of each player */
        for (i = 0; i < maxPlayers; i++) {
            // The triangle is drawn for every color, but counters and the name are drawn only for
            // players with a non-empty name.
            player = gamePlayer[i];
            switch (i + 1) {
            case colorRed:
                homeX = redHomeX;
                homeY = redHomeY;

                fill.setColor(Color.RED);
                triangle.rewind();
                // Red's triangle fills the left quarter of the center square, pointing at its
                // middle. Blue, green and yellow take the top, right and bottom quarters.
                triangle.moveTo(canvasStartX + (6 * slotLength) + 1, canvasStartY + (6 * slotLength));
                triangle.lineTo(canvasStartX + (7 * slotLength) + (slotLength / 2) - 1, canvasStartY
                        + (7 * slotLength) + (slotLength / 2));
                triangle.lineTo(canvasStartX + (6 * slotLength), canvasStartY + (9 * slotLength) - 1);
                triangle.lineTo(canvasStartX + (6 * slotLength) + 1, canvasStartY + (6 * slotLength));
                canvas.drawPath(triangle, fill);

                if (!player.getName().isEmpty()) {
                    for (j = 0; j < maxPlayers; j++) {
                        // Jailed counters fill their jail circle. Finished counters sit as small
                        // disks in a row three cells below the anchor, offset by counter index.
                        // Counters on the track are drawn singly unless they stand on a shared
                        // cell.
                        if (player.counterPos[j] == counterJailPos) {
                            canvas.drawCircle((homeMapX[j] * (2 * slotLength)) + homeX, (homeMapY[j] * (2 * slotLength)) + homeY,
                                    slotLength / 2 - 1, fill);
                        } else if (player.counterPos[j] == counterFinishPos) {
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY, slotLength / 4,
                                    border);
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY,
                                    slotLength / 4 - 1, fill);
                        } else {
                            // The shared-cell list is searched only when this color appears on
                            // some shared cell. A match suppresses the single counter because the
                            // shared marker already shows it.
                            if (!multiple[i]) {
                                drawCounter = true;
                            } else {
                                for (k = 0; k < (2 * maxPlayers); k++) {
                                    if (multipleSlotX[k] != -1) {
                                        if (multipleSlotX[k] == player.counterPosX[j] && multipleSlotY[k] == player.counterPosY[j]) {
                                            drawCounter = false;
                                            break;
                                        } else {
                                            drawCounter = true;
                                        }
                                    }
                                }
                            }

                            if (drawCounter) {
                                // The cell lookup decides whether the counter gets the safe-cell
                                // ring.
                                k = gameGrid[player.counterPosX[j]][player.counterPosY[j]];
                                drawActiveCounter(canvas, pos2Pixel(player.counterPosX[j], true) + (slotLength / 2),
                                        pos2Pixel(player.counterPosY[j], false) + (slotLength / 2), slotLength / 3,
                                        gameSlot[k].safeColor != colorNone);
                            }
                        }
                    }

                    // Red's name is drawn upside down, rotated 180 degrees about a point two cells
                    // right of and above its anchor.
                    canvas.save();
                    canvas.rotate(180, homeX + (slotLength * 2), homeY - (slotLength * 2));

                    if (!normalOrSmallResolution) {
                        border.setStrokeWidth(2);
                    }

                    canvas.drawText(player.getName(), homeX + (slotLength * 2), homeY - (slotLength * 2), border);
                    border.setStrokeWidth(1);
                    canvas.restore();
                }
                break;
            case colorBlue:
                homeX = blueHomeX;
                homeY = blueHomeY;

                fill.setColor(Color.BLUE);
                triangle.rewind();
                triangle.moveTo(canvasStartX + (6 * slotLength), canvasStartY + (6 * slotLength) + 1);
                triangle.lineTo(canvasStartX + (9 * slotLength), canvasStartY + (6 * slotLength) + 1);
                triangle.lineTo(canvasStartX + (7 * slotLength) + (slotLength / 2), canvasStartY
                        + (7 * slotLength) + (slotLength / 2) - 1);
                triangle.lineTo(canvasStartX + (6 * slotLength), canvasStartY + (6 * slotLength) + 1);
                canvas.drawPath(triangle, fill);

                if (!player.getName().isEmpty()) {
                    for (j = 0; j < maxPlayers; j++) {
                        if (player.counterPos[j] == counterJailPos) {
                            canvas.drawCircle((homeMapX[j] * (2 * slotLength)) + homeX, (homeMapY[j] * (2 * slotLength)) + homeY,
                                    slotLength / 2 - 1, fill);
                        } else if (player.counterPos[j] == counterFinishPos) {
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY, slotLength / 4,
                                    border);
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY,
                                    slotLength / 4 - 1, fill);
                        } else {
                            if (!multiple[i]) {
                                drawCounter = true;
                            } else {
                                for (k = 0; k < (2 * maxPlayers); k++) {
                                    if (multipleSlotX[k] != -1) {
                                        if (multipleSlotX[k] == player.counterPosX[j] && multipleSlotY[k] == player.counterPosY[j]) {
                                            drawCounter = false;
                                            break;
                                        } else {
                                            drawCounter = true;
                                        }
                                    }
                                }
                            }

                            if (drawCounter) {
                                k = gameGrid[player.counterPosX[j]][player.counterPosY[j]];
                                drawActiveCounter(canvas, pos2Pixel(player.counterPosX[j], true) + (slotLength / 2),
                                        pos2Pixel(player.counterPosY[j], false) + (slotLength / 2), slotLength / 3,
                                        gameSlot[k].safeColor != colorNone);
                            }
                        }
                    }

                    canvas.save();
                    // Blue's name is rotated 270 degrees about a point four cells right of and two
                    // cells below its anchor.
                    canvas.rotate(270, homeX + (slotLength * 4), homeY + (slotLength * 2));

                    if (!normalOrSmallResolution) {
                        border.setStrokeWidth(2);
                    }

                    canvas.drawText(player.getName(), homeX + (slotLength * 4), homeY + (slotLength * 2), border);
                    border.setStrokeWidth(1);
                    canvas.restore();
                }
                break;
            case colorGreen:
                homeX = greenHomeX;
                homeY = greenHomeY;

                fill.setColor(Color.GREEN);
                triangle.rewind();
                triangle.moveTo(canvasStartX + (9 * slotLength), canvasStartY + (6 * slotLength) + 1);
                triangle.lineTo(canvasStartX + (9 * slotLength), canvasStartY + (9 * slotLength) - 1);
                triangle.lineTo(canvasStartX + (7 * slotLength) + (slotLength / 2) + 1, canvasStartY
                        + (7 * slotLength) + (slotLength / 2));
                triangle.lineTo(canvasStartX + (9 * slotLength), canvasStartY + (6 * slotLength) + 1);
                canvas.drawPath(triangle, fill);

                if (!player.getName().isEmpty()) {
                    for (j = 0; j < maxPlayers; j++) {
                        if (player.counterPos[j] == counterJailPos) {
                            canvas.drawCircle((homeMapX[j] * (2 * slotLength)) + homeX, (homeMapY[j] * (2 * slotLength)) + homeY,
                                    slotLength / 2 - 1, fill);
                        } else if (player.counterPos[j] == counterFinishPos) {
                            // Finished green and yellow counters get a dark gray outline instead
                            // of white, and the paint returns to white right after.
                            border.setColor(Color.DKGRAY);
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY, slotLength / 4,
                                    border);
                            border.setColor(Color.WHITE);
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY,
                                    slotLength / 4 - 1, fill);
                        } else {
                            if (!multiple[i]) {
                                drawCounter = true;
                            } else {
                                for (k = 0; k < (2 * maxPlayers); k++) {
                                    if (multipleSlotX[k] != -1) {
                                        if (multipleSlotX[k] == player.counterPosX[j] && multipleSlotY[k] == player.counterPosY[j]) {
                                            drawCounter = false;
                                            break;
                                        } else {
                                            drawCounter = true;
                                        }
                                    }
                                }
                            }

                            if (drawCounter) {
                                k = gameGrid[player.counterPosX[j]][player.counterPosY[j]];
                                drawActiveCounter(canvas, pos2Pixel(player.counterPosX[j], true) + (slotLength / 2),
                                        pos2Pixel(player.counterPosY[j], false) + (slotLength / 2), slotLength / 3,
                                        gameSlot[k].safeColor != colorNone);
                            }
                        }
                    }

                    // Green's name is not rotated; it sits two cells right of and four cells below
                    // the anchor.
                    if (!normalOrSmallResolution) {
                        border.setStrokeWidth(2);
                    }

                    canvas.drawText(player.getName(), homeX + (slotLength * 2), homeY + (slotLength * 4), border);
                    border.setStrokeWidth(1);
                }
                break;
            case colorYellow:
                homeX = yellowHomeX;
                homeY = yellowHomeY;

                fill.setColor(Color.YELLOW);
                triangle.rewind();
                triangle.moveTo(canvasStartX + (9 * slotLength), canvasStartY + (9 * slotLength) - 1);
                triangle.lineTo(canvasStartX + (6 * slotLength), canvasStartY + (9 * slotLength) - 1);
                triangle.lineTo(canvasStartX + (7 * slotLength) + (slotLength / 2), canvasStartY
                        + (7 * slotLength) + (slotLength / 2) + 1);
                triangle.lineTo(canvasStartX + (9 * slotLength), canvasStartY + (9 * slotLength) - 1);
                canvas.drawPath(triangle, fill);

                if (!player.getName().isEmpty()) {
                    for (j = 0; j < maxPlayers; j++) {
                        if (player.counterPos[j] == counterJailPos) {
                            canvas.drawCircle((homeMapX[j] * (2 * slotLength)) + homeX, (homeMapY[j] * (2 * slotLength)) + homeY,
                                    slotLength / 2 - 1, fill);
                        } else if (player.counterPos[j] == counterFinishPos) {
                            border.setColor(Color.DKGRAY);
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY, slotLength / 4,
                                    border);
                            border.setColor(Color.WHITE);
                            canvas.drawCircle((slotLength * j) + homeX - (slotLength / 2), (slotLength * 3) + homeY,
                                    slotLength / 4 - 1, fill);
                        } else {
                            if (!multiple[i]) {
                                drawCounter = true;
                            } else {
                                for (k = 0; k < (2 * maxPlayers); k++) {
                                    if (multipleSlotX[k] != -1) {
                                        if (multipleSlotX[k] == player.counterPosX[j] && multipleSlotY[k] == player.counterPosY[j]) {
                                            drawCounter = false;
                                            break;
                                        } else {
                                            drawCounter = true;
                                        }
                                    }
                                }
                            }

                            if (drawCounter) {
                                k = gameGrid[player.counterPosX[j]][player.counterPosY[j]];
                                drawActiveCounter(canvas, pos2Pixel(player.counterPosX[j], true) + (slotLength / 2),
                                        pos2Pixel(player.counterPosY[j], false) + (slotLength / 2), slotLength / 3,
                                        gameSlot[k].safeColor != colorNone);
                            }
                        }
                    }

                    canvas.save();
                    // Yellow's name is rotated 90 degrees about a point two cells left of its
                    // anchor.
                    canvas.rotate(90, homeX - (slotLength * 2), homeY);

                    if (!normalOrSmallResolution) {
                        border.setStrokeWidth(2);
                    }

                    canvas.drawText(player.getName(), homeX - (slotLength * 2), homeY, border);
                    border.setStrokeWidth(1);
                    canvas.restore();
                }
                break;
            // The loop only runs indices 0 to 3, so this branch does not run. It sets the anchor
            // to the origin.
            default:
                homeY = 0;
                homeX = homeY;
                break;
            }

            // Outlines of all four jail circles are drawn for every color, so empty jail places
            // stay visible.
            for (j = 0; j < maxPlayers; j++) {
                canvas.drawCircle((homeMapX[j] * (2 * slotLength)) + homeX, (homeMapY[j] * (2 * slotLength)) + homeY, slotLength / 2,
                        border);
            }

            // Bonus icons for the player are drawn beside their jail, using the anchor set by the
            // switch.
            showPurchases(canvas, player, homeX, homeY);
        }

        // While waiting for a roll, the wait image shows when a device player or another
        // participant must roll. The colored dice shows when the local user may tap it.
        if (gameState == waitingForDiceRoll) {
            // Another device or another participant is rolling the dice
            if ((gameMode == GameMenuActivity.gameAgainstDevice && getPlayerDeviceStatus(activePlayer))
                    || (gameMode == GameMenuActivity.gameAgainstRemotePlayers && activePlayer != myPlayerIndex)) {
                // The quit image is the fallback for any index outside 0 to 3.
                switch (activePlayer + 1) {
                case colorRed:
                    dice = waitRed;
                    break;
                case colorBlue:
                    dice = waitBlue;
                    break;
                case colorGreen:
                    dice = waitGreen;
                    break;
                case colorYellow:
                    dice = waitYellow;
                    break;
                default:
                    dice = quitGame;
                    break;
                }
            } else {
                switch (activePlayer + 1) {
                case colorRed:
                    dice = diceRed;
                    break;
                case colorBlue:
                    dice = diceBlue;
                    break;
                case colorGreen:
                    dice = diceGreen;
                    break;
                case colorYellow:
                    dice = diceYellow;
                    break;
                default:
                    dice = quitGame;
                    break;
                }
            }
        } else if (gameState == waitingForPlayerMove || gameState == 3) {
            // After a throw, and during the no-move pause (state 3), the die face for gameThrow is
            // shown.
            switch (gameThrow) {
            case 1:
                dice = dice1;
                break;
            case 2:
                dice = dice2;
                break;
            case 3:
                dice = dice3;
                break;
            case 4:
                dice = dice4;
                break;
            case 5:
                dice = dice5;
                break;
            case 6:
                dice = dice6;
                break;
            default:
                dice = quitGame;
                break;
            }

            // A dot in the mover's color beside the dice appears only while a move is awaited, not
            // during the no-move pause.
            if (gameState == waitingForPlayerMove) {
                fill.setColor(colors[activePlayer]);
                canvas.drawCircle(diceEndX + (slotLength / 2), (diceStartY + diceEndY) / 2, slotLength / 4, fill);
            }
        } else {
            // Any other state shows the quit image in the dice area.
            dice = quitGame;
        }

        dice.setBounds(diceStartX, diceStartY, diceEndX, diceEndY);
        dice.draw(canvas);

        // The bonus icon is enabled only when billing is active and no purchase is pending, the
        // same condition onTouchEvent checks before opening the purchase dialog.
        if (iabActive && !purchaseInProgress) {
            bonus.setBounds(bonusStartX, bonusStartY, bonusEndX, bonusEndY);
            bonus.draw(canvas);
        } else {
            bonus_disabled.setBounds(bonusStartX, bonusStartY, bonusEndX, bonusEndY);
            bonus_disabled.draw(canvas);
        }

        gamesController.setBounds(gamesControllerStartX, gamesControllerStartY, gamesControllerEndX, gamesControllerEndY);
        gamesController.draw(canvas);

        help.setBounds(helpStartX, helpStartY, helpEndX, helpEndY);
        help.draw(canvas);

        quitGame.setBounds(quitStartX, quitStartY, quitEndX, quitEndY);
        quitGame.draw(canvas);
    }

    /**
     * Icons go in a column left of the jail anchor: chosen-throw at the top, immunity lower down.
     * Each is three quarters of a cell square.
     */
    private void showPurchases(Canvas canvas, Player player, int homeX, int homeY) {
        if (player.getThrowSelection()) {
            throwSelectStatus.setBounds(homeX - (3 * slotLength / 2), -(slotLength / 2) + homeY, homeX - (3 * slotLength / 4),
                    (slotLength / 4) + homeY);
            throwSelectStatus.draw(canvas);
        }

        if (player.getImmunity()) {
            immunityStatus.setBounds(homeX - (3 * slotLength / 2), (3 * slotLength / 2) + homeY, homeX - (3 * slotLength / 4),
                    (9 * slotLength / 4) + homeY);
            immunityStatus.draw(canvas);
        }
    }

    /*
     * Returns the index of the player who plays next. activePlayer is the player whose turn has just ended.
     */
    public int nextPlayer(int activePlayer) {
        Player player;

        // The finish extra turn applies only while the player still has counters left; a player
        // who just finished all of them passes the turn as normal.
        if (extraTurnFinish) {
            if (tokenFinished) {
                tokenFinished = false;
                player = gamePlayer[activePlayer];
                if (player.getFinishedCount() < Player.numberOfCounters) {
                    if (gamePlayer[activePlayer].getDeviceStatus()) {
                        // A device player keeping its turn needs its next roll scheduled, because
                        // nothing else posts it.
                        mHandler.postDelayed(deviceHandler, diceDisplayDuration);
                    }
                    return activePlayer;
                }
            }
        }

        // A capture extra turn keeps the same player active, and the flag is cleared so the bonus
        // applies once.
        if (extraTurnKill) {
            if (tokenKilled) {
                tokenKilled = false;
                if (gamePlayer[activePlayer].getDeviceStatus()) {
                    mHandler.postDelayed(deviceHandler, diceDisplayDuration);
                }
                return activePlayer;
            }
        }

        // Steps forward, wrapping from 3 to 0, and skips players whose counters are all finished,
        // which also covers removed players. Example: if player 3 ends a turn and player 0 has
        // finished, player 1 is next.
        do {
            if (++activePlayer == maxPlayers) {
                activePlayer = 0;
            }
            player = gamePlayer[activePlayer];
        } while (player.getFinishedCount() == Player.numberOfCounters);

        // The device's roll is delayed one second so the previous face stays visible.
        if (player.getDeviceStatus()) {
            mHandler.postDelayed(deviceHandler, diceDisplayDuration);
        }

        return activePlayer;
    }

    /*
     * Determines if a touch was made on the dice
     */
    private boolean onDice(float touchX, float touchY) {
        // Edges are inclusive, so a touch on a shared border hits whichever area onTouchEvent
        // tests first.
        if (touchX >= diceStartX && touchX <= diceEndX && touchY >= diceStartY && touchY <= diceEndY) {
            return true;
        }
        return false;
    }

    private boolean onBonus(float touchX, float touchY) {
        if (touchX >= bonusStartX && touchX <= bonusEndX && touchY >= bonusStartY && touchY <= bonusEndY) {
            return true;
        }
        return false;
    }

    private boolean onGamesController(float touchX, float touchY) {
        if (touchX >= gamesControllerStartX && touchX <= gamesControllerEndX && touchY >= gamesControllerStartY
                && touchY <= gamesControllerEndY) {
            return true;
        }
        return false;
    }

    private boolean onHelp(float touchX, float touchY) {
        if (touchX >= helpStartX && touchX <= helpEndX && touchY >= helpStartY && touchY <= helpEndY) {
            return true;
        }
        return false;
    }

    private boolean onQuitButton(float touchX, float touchY) {
        if (touchX >= quitStartX && touchX <= quitEndX && touchY >= quitStartY && touchY <= quitEndY) {
            return true;
        }
        return false;
    }

    /*
     * Position of a counter on the board of the active player is checked. Returns the index of the counter of active player
     */
    private int onActiveCounter(int activePlayer, float touchX, float touchY, boolean remoteMove) {
        Player player = gamePlayer[activePlayer];
        boolean adjustTouchArea = false;
        int startX, startY, endX, endY, posX, posY, slotIndex, i, j;
        int[] adjustLength = new int[4];
        Slot slot;

        // checkX and checkY list the eight neighbor offsets: left, right, up, down, then the four
        // diagonals. Entries not set stay 0.
        int[] checkX = new int[8];
        checkX[0] = -1;
        checkX[1] = 1;
        checkX[4] = -1;
        checkX[5] = 1;
        checkX[6] = -1;
        checkX[7] = 1;

        int[] checkY = new int[8];
        checkY[2] = -1;
        checkY[3] = 1;
        checkY[4] = -1;
        checkY[5] = -1;
        checkY[6] = 1;
        checkY[7] = 1;

        // Boxes grow by one cell on each side only for local human taps on normal or small
        // screens. Device and remote replays pass a cell's top-left pixel and need the exact cell
        // box to match it.
        if (normalOrSmallResolution && !player.getDeviceStatus() && !remoteMove) {
            adjustTouchArea = true;

            for (i = 0; i <= 3; i++) {
                adjustLength[i] = slotLength;
            }
        }

        // Jailed and finished counters are skipped here; onJailedCounter handles touches on jailed
        // ones.
        for (i = 0; i < Player.numberOfCounters; i++) {
            if (player.counterPos[i] == counterJailPos || player.counterPos[i] == counterFinishPos) {
                continue;
            }

            // adjustLength holds the extra margin on the left, right, top and bottom sides, in
            // that order. Example: 40 px cells, x cell 5 and enlargement give a box from 160 to
            // 280.
            startX = pos2Pixel(player.counterPosX[i], true) - adjustLength[0];
            endX = startX + slotLength + adjustLength[0] + adjustLength[1];
            startY = pos2Pixel(player.counterPosY[i], false) - adjustLength[2];
            endY = startY + slotLength + adjustLength[2] + adjustLength[3];

            // The box is half-open: the right and bottom edges belong to the next cell.
            if (touchX >= startX && touchX < endX && touchY >= startY && touchY < endY) {
                if (adjustTouchArea) {
                    // The box is shrunk on each side that faces a neighbor holding another of this
                    // player's counters, so a tap between two own counters is not claimed by the
                    // first one tested. A diagonal neighbor clears both of its axes.
                    for (j = 0; j <= 7; j++) {
                        // Cells on the board edge (0 or 14) skip offsets that would index outside
                        // gameGrid.
                        if ((checkX[j] < 0) && (player.counterPosX[i] == 0)) {
                            continue;
                        }
                        if ((checkX[j] > 0) && (player.counterPosX[i] == 14)) {
                            continue;
                        }
                        if ((checkY[j] < 0) && (player.counterPosY[i] == 0)) {
                            continue;
                        }
                        if ((checkY[j] > 0) && (player.counterPosY[i] == 14)) {
                            continue;
                        }

                        posX = player.counterPosX[i] + checkX[j];
                        posY = player.counterPosY[i] + checkY[j];
                        slotIndex = gameGrid[posX][posY];

                        if (slotIndex != -1) {
                            slot = gameSlot[slotIndex];
                            if (slot.counters[activePlayer] > 0) {
                                if (checkX[j] < 0) {
                                    adjustLength[0] = 0;
                                }
                                if (checkX[j] > 0) {
                                    adjustLength[1] = 0;
                                }
                                if (checkY[j] < 0) {
                                    adjustLength[2] = 0;
                                }
                                if (checkY[j] > 0) {
                                    adjustLength[3] = 0;
                                }
                            }
                        }
                    }

                    startX = pos2Pixel(player.counterPosX[i], true) - adjustLength[0];
                    endX = startX + slotLength + adjustLength[0] + adjustLength[1];
                    startY = pos2Pixel(player.counterPosY[i], false) - adjustLength[2];
                    endY = startY + slotLength + adjustLength[2] + adjustLength[3];

                    // After shrinking, the touch may no longer fall inside the box, and the next
                    // counter is tried instead.
                    if (touchX < startX || touchX >= endX || touchY < startY || touchY >= endY) {
                        continue;
                    }
                }

                // Returns the first counter whose box holds the touch. Counters sharing a cell
                // resolve to the lowest index.
                return i;
            }
        }
        return -1;
    }

    /* If two counters are now present in a slot, the multipleSlot array is updated
     * If only one counter exists in a slot, then the multipleSlot array is checked to remove it, if necessary
     */
    private void manageCounterList(Slot slot, boolean increased, int posX, int posY) {
        // Sums all colors on the cell. It must be called right after a slot's count has changed by
        // exactly one. Example: one red counter is on a cell and a blue one arrives, so the total
        // is 2 with increased set, and the cell takes the first free list entry.
        int i, count = 0;

        for (i = 0; i < maxPlayers; i++) {
            count = count + slot.counters[i];
        }

        // A fall from two to one removes the cell from the list. Totals of 0 or 3 and more change
        // nothing, because the cell is already out of the list or already in it.
        if (!increased && count == 1) {
            for (i = 0; i < 2 * maxPlayers; i++) {
                if (posX == multipleSlotX[i] && posY == multipleSlotY[i]) {
                    multipleSlotX[i] = -1;
                    multipleSlotY[i] = -1;
                    break;
                }
            }
        } else if (increased && count == 2) {
            // If all eight entries are taken, the cell is not recorded.
            for (i = 0; i < 2 * maxPlayers; i++) {
                if (multipleSlotX[i] == -1) {
                    multipleSlotX[i] = posX;
                    multipleSlotY[i] = posY;
                    break;
                }
            }
        }
    }

    /*
     * When a counter is not on the board it is placed in its home position. onJailedCounter() checks if a jailed counter is clicked and returns its index
     */
    private int onJailedCounter(int activePlayer, float touchX, float touchY) {
        Player player = gamePlayer[activePlayer];
        int startX, startY, endX, endY, i;
        int homeX = 0, homeY = 0;
        int adjustLength = 0;

        switch (activePlayer + 1) {
        case colorRed:
            homeX = redHomeX;
            homeY = redHomeY;
            break;
        case colorBlue:
            homeX = blueHomeX;
            homeY = blueHomeY;
            break;
        case colorGreen:
            homeX = greenHomeX;
            homeY = greenHomeY;
            break;
        case colorYellow:
            homeX = yellowHomeX;
            homeY = yellowHomeY;
            break;
        default:
            break;
        }

        // For local humans on small screens, the box is extended by one cell to the left and top
        // only, since its end is computed from the shifted start.
        if (normalOrSmallResolution && !player.getDeviceStatus()) {
            adjustLength = slotLength;
        }

        for (i = 0; i < Player.numberOfCounters; i++) {
            if (player.counterPos[i] == counterJailPos) {
                // Example: red counter 0 with 40 px cells at origin 0 has its center at 80 and a
                // box from 60 to 100 without enlargement.
                startX = (homeMapX[i] * (2 * slotLength)) + homeX - (slotLength / 2) - adjustLength;
                endX = startX + slotLength + adjustLength;
                startY = (homeMapY[i] * (2 * slotLength)) + homeY - (slotLength / 2) - adjustLength;
                endY = startY + slotLength + adjustLength;

                // Inclusive edges; returns the first jailed counter whose box holds the touch.
                if (touchX >= startX && touchX <= endX && touchY >= startY && touchY <= endY) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is acted on. Returning true for every event keeps the rest of each
        // gesture coming to this view.
        int action = ev.getAction();
        Player player = gamePlayer[activePlayer];
        DialogFragment dialogWin;

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            float touchX = ev.getX();
            float touchY = ev.getY();

            // Quit and help work in every state, even while a consumption is pending; both also
            // send a conversion event to the ad library.
            if (onQuitButton(touchX, touchY)) {
                dialogWin = new QuitGame();
                dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(), "QuitGame");
                AppBrain.getAdvertiserService().sendConversionEvent("quit", 1);
                break;
            }

            if (onHelp(touchX, touchY)) {
                dialogWin = new Help();
                dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(), "Help");
                AppBrain.getAdvertiserService().sendConversionEvent("gameHelp", 1);
                break;
            }

            // While a purchase is being consumed, every other touch is ignored so the turn cannot
            // move on.
            if (consumeInProgress) {
                break;
            }

            if (onGamesController(touchX, touchY)) {
                dialogWin = new DialogGames();
                dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(), "DialogGames");
                break;
            }

            // During setup, or while a device player is active, the bonus, dice and counter areas
            // are ignored.
            if (!gameReady || player.getDeviceStatus()) {
                break;
            }

            if (onBonus(touchX, touchY)) {
                if (iabActive && !purchaseInProgress) {
                    // Bitmask per color. Example: a red human with neither bonus gets 3 and adds 2
                    // to the count. If red is also the local player in mode 1 or 3, the
                    // subscription bit makes it 7 and the count 3. Mode 3 offers bonuses only to
                    // the local participant.
                    int purchasableCnt = 0;
                    int[] purchasableItems = new int[maxPlayers];

                    AppBrain.getAdvertiserService().sendConversionEvent("bonus", 1);

                    for (int i = 0; i < maxPlayers; i++) {
                        if ((gameMode != 3 || i == myPlayerIndex) && !getPlayerDeviceStatus(i)
                                && getPlayerFinishedCount(i) != 4) {
                            if (!getPlayerThrowSelection(i)) {
                                purchasableCnt++;
                                purchasableItems[i] |= purchasableThrow;
                            }
                            if (!getPlayerImmunity(i)) {
                                purchasableCnt++;
                                purchasableItems[i] |= purchasableImmunity;
                                if (i == myPlayerIndex && (gameMode == 3 || gameMode == 1)) {
                                    purchasableCnt++;
                                    purchasableItems[i] |= purchasableImmunitySubscription;
                                }
                            }
                        }
                    }

                    // Dialog arguments are keyed by string resources, and a count of zero tells
                    // the dialog nothing can be bought.
                    Bundle args = new Bundle();
                    if (purchasableCnt > 0) {
                        args.putInt(getResources().getString(R.string.purchases_available), purchasableCnt);
                        args.putInt(getResources().getString(R.string.red_items), purchasableItems[0]);
                        args.putInt(getResources().getString(R.string.blue_items), purchasableItems[1]);
                        args.putInt(getResources().getString(R.string.green_items), purchasableItems[2]);
                        args.putInt(getResources().getString(R.string.yellow_items), purchasableItems[3]);
                    } else {
                        args.putInt(getResources().getString(R.string.purchases_available), 0);
                    }

                    dialogWin = new InAppPurchase();
                    // The purchase dialog cannot be dismissed by touching outside it or pressing
                    // back.
                    dialogWin.setCancelable(false);
                    dialogWin.setArguments(args);
                    dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(), "InAppPurchase");
                }
                break;
            }

            // In remote games, taps on the dice and counters count only on your own turn. The
            // bonus check above comes first, so purchases stay open during other turns.
            if (gameMode == GameMenuActivity.gameAgainstRemotePlayers && activePlayer != myPlayerIndex) {
                break;
            }

            switch (gameState) {
            case waitingForDiceRoll:
                if (onDice(touchX, touchY)) {
                    handleDiceRollState(0, false);
                }
                break;
            case waitingForPlayerMove:
                handlePlayerMoveState(touchX, touchY, false, false);
                break;
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        return true;
    }

    /*
     * Purchase functions
     */
    public boolean getIabActive() {
        return iabActive;
    }

    public void setIabActive(boolean flag) {
        iabActive = flag;
    }

    public boolean getPurchaseInProgress() {
        return purchaseInProgress;
    }

    public void setPurchaseInProgress(boolean flag) {
        purchaseInProgress = flag;
    }

    public boolean getPurchaseFailed() {
        return purchaseFailed;
    }

    public void setPurchaseFailed(boolean flag) {
        purchaseFailed = flag;
    }

    public boolean getConsumeInProgress() {
        return consumeInProgress;
    }

    public void setConsumeInProgress(boolean flag) {
        consumeInProgress = flag;
    }

    public boolean getConsumeFailed() {
        return consumeFailed;
    }

    public void setConsumeFailed(boolean flag) {
        consumeFailed = flag;
    }

    public boolean getRemoteConsume() {
        return remoteConsume;
    }

    public void setRemoteConsume(boolean flag) {
        remoteConsume = flag;
    }

    public IabHelper getIabHelper() {
        return mHelper;
    }

    public void setIabHelper(IabHelper iabHelper) {
        mHelper = iabHelper;
    }

    public void handleDiceRollState(int diceRoll, boolean remoteThrow) {
        Player player = gamePlayer[activePlayer];
        Purchase purchase;
        int i;

        // A local throw with the chosen-throw bonus takes one of three paths. A failed consumption
        // falls back to a random throw. A diceRoll above 0 means consumption succeeded and carries
        // the chosen value. A diceRoll of 0 starts consumption and returns with the state
        // unchanged.
        if (player.getThrowSelection() && !remoteThrow) {
            if (consumeFailed) {
                consumeFailed = false;
                // On failure, the error flag is cleared but the bonus flag stays set.
                gameThrow = diceThrow.nextInt(6) + 1;
            } else {
                if (diceRoll > 0) {
                    // Throw selection purchase has been successfully consumed
                    consumeInProgress = false;
                    setPlayerThrowSelection(activePlayer, false, false);
                    setPlayerThrowSelectionPurchase(activePlayer, null);
                    gameThrow = diceRoll;
                } else {
                    // Throw selection is purchased and dice is rolled, so consume it first and wait for the result
                    purchase = player.getThrowSelectionPurchase();
                    // The listener lives in the activity, and the result comes back through
                    // handleConsumption, which shows the throw-selection dialog.
                    mHelper.consumeAsync(purchase, ((NewGameActivity) mContext).mConsumeFinishedListener);
                    consumeInProgress = true;
                    return;
                }
            }
        } else {
            if (remoteThrow) {
                gameThrow = diceRoll;
            } else {
                gameThrow = diceThrow.nextInt(6) + 1;
            }
        }

        // A local throw in a remote game is broadcast before the state changes, so other devices
        // replay it through parseMessage.
        if (!remoteThrow && gameMode == GameMenuActivity.gameAgainstRemotePlayers) {
            byte[] message = createGameThrowMessage();
            ((NewGameActivity) mContext).sendMessage(message, "");
        }

        // Switching state and redrawing shows the rolled face.
        gameState = waitingForPlayerMove;
        invalidate();

        if (playAudio && diceRollLoaded) {
            soundPool.play(diceRollSoundID, 1, 1, 1, 0, 1);
        }

        // A move exists if any jailed counter has a 6, or any counter on the track can move
        // without passing 57. Example: a counter at 54 with a throw of 4 reaches 58 and cannot
        // move.
        noMoves = true;

        for (i = 0; i < maxPlayers; i++) {
            if (player.counterPos[i] != counterFinishPos) {
                if (player.counterPos[i] == counterJailPos) {
                    if (gameThrow == 6) {
                        noMoves = false;
                    }
                } else {
                    if (player.counterPos[i] + gameThrow <= counterFinishPos) {
                        noMoves = false;
                    }
                }
            }
        }

        if (noMoves) {
            // State 3 shows the face without the move dot, and noMoveHandler passes the turn one
            // second later.
            gameState = 3;
            mHandler.postDelayed(noMoveHandler, diceDisplayDuration);

            // Counts consecutive throws without a move; any throw with a move resets it. On the
            // fifth local one, a human who has not finished three counters gets a reminder.
            player.incNoMoveCount();
            if (player.getNoMoveCount() == noMoveMax && !remoteThrow) {
                player.resetNoMoveCount();
                if (!player.getDeviceStatus() && player.getFinishedCount() != 3) {
                    // Any earlier reminder toast is cancelled so toasts do not queue up.
                    if (iabToast != null) {
                        iabToast.cancel();
                        iabToast = null;
                    }

                    player.incThrowSelectionNotificationCount();
                    if (player.getThrowSelectionNotificationCount() == throwSelectionNotificationLimit) {
                        player.resetThrowSelectionNotificationCount();

                        DialogFragment dialogWin = new BonusNotification();
                        Bundle args = new Bundle();
                        args.putString(getResources().getString(R.string.player_name_bundle), player.getName());
                        args.putBoolean(getResources().getString(R.string.is_throw_selection), true);
                        dialogWin.setArguments(args);
                        dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(), "BonusNotification");
                    } else {
                        iabToast = Toast.makeText(mContext.getApplicationContext(),
                                player.getName() + ", try Bonus dice roll select to get a valid move.", Toast.LENGTH_SHORT);
                        iabToast.show();
                    }
                }
            }

            // A throw without a move still counts toward the local human's moves-to-win score.
            if (doAccomplishments(player, activePlayer)) {
                mOutbox.numberOfMovesTakenToWin++;
            }
        } else {
            player.resetNoMoveCount();
            player.resetThrowSelectionNotificationCount();
            // A device player's move is scheduled here, since no touch will come.
            if (player.getDeviceStatus()) {
                mHandler.postDelayed(deviceHandler, diceDisplayDuration);
            }
        }
    }

    /**
     * A touch point selects the counter to move. consumeDone is true when a move held back for
     * immunity is replayed; remoteMove is true for moves received from others, which are then not
     * sent again.
     */
    private void handlePlayerMoveState(float touchX, float touchY, boolean consumeDone, boolean remoteMove) {
        boolean movedCounter = false, killed = false;
        Player player, otherPlayer;
        Purchase purchase;
        Slot slot, origSlot;
        DialogFragment dialogWin;
        Bundle args;
        int counter, origActivePlayer, origPosX, origPosY;
        int nextMove, curX, curY, slotIndex;
        int i, j;
        byte[] message;

        origActivePlayer = activePlayer;
        player = gamePlayer[activePlayer];
        // A counter on the track is looked for first; a jailed counter is tried only when none
        // matched and the throw is 6.
        counter = onActiveCounter(activePlayer, touchX, touchY, remoteMove);

        if (counter > -1) {
            // An overshooting counter is ignored and the state stays the same, so the player can
            // pick another counter.
            if (player.counterPos[counter] + gameThrow > counterFinishPos) {
                return;
            }

            // The counter is taken out of its current cell before it moves, keeping the cell
            // counts and the shared-cell list right.
            slot = gameSlot[gameGrid[player.counterPosX[counter]][player.counterPosY[counter]]];
            slot.counters[activePlayer]--;
            manageCounterList(slot, false, player.counterPosX[counter], player.counterPosY[counter]);

            // For the local human, only throws below 6 add to the moves-to-win score.
            if (doAccomplishments(player, activePlayer)) {
                if (gameThrow < 6) {
                    mOutbox.numberOfMovesTakenToWin++;
                }
            }

            // Reaching 57 exactly takes the counter off the board and ends the step here, without
            // walking the path.
            if (player.counterPos[counter] + gameThrow == counterFinishPos) {
                // a 6 gives another roll anyway, so the extra turn is only kept for a lower throw
                tokenFinished = gameThrow < 6;
                player.updateFinishedCount(true);
                player.counterPos[counter] = counterFinishPos;
                gameState = waitingForDiceRoll;

                // For throws below 6 the turn passes before the win check; with a 6 the same
                // player would roll again.
                if (gameThrow < 6) {
                    origActivePlayer = activePlayer;
                    activePlayer = nextPlayer(activePlayer);
                }

                // All counters home: the winner dialog gets the rank, and the name "you" is used
                // for the local participant in remote games.
                if (player.getFinishedCount() == Player.numberOfCounters) {
                    remainingNumberOfPlayers--;

                    dialogWin = new PlayerWon();
                    args = new Bundle();
                    args.putInt(getResources().getString(R.string.player_won_type), NewGameActivity.playerWon);
                    args.putInt(getResources().getString(R.string.winner_rank), winnerRank);

                    if (gameMode == GameMenuActivity.gameAgainstRemotePlayers && myPlayerIndex == origActivePlayer) {
                        args.putString(getResources().getString(R.string.player_name_bundle), "you");
                    } else {
                        args.putString(getResources().getString(R.string.player_name_bundle), player.getName());
                    }

                    // When only one player remains, the dialog cannot be dismissed. Otherwise a
                    // winner who threw a 6 still has to hand the turn on, since they no longer
                    // play.
                    if (remainingNumberOfPlayers == 1) {
                        args.putInt(getResources().getString(R.string.is_last_winner), 1);
                        dialogWin.setCancelable(false);
                    } else {
                        args.putInt(getResources().getString(R.string.is_last_winner), 0);
                        if (gameThrow == 6) {
                            activePlayer = nextPlayer(activePlayer);
                        }
                    }

                    dialogWin.setArguments(args);
                    dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(), "PlayerWon");
                    winDialogActive = true;

                    // A first-place win by the local human flushes the outbox, adds to the win
                    // achievement, and unlocks the no-capture achievement if it was never
                    // captured. Any other win resets the moves counter.
                    if (doAccomplishments(player, origActivePlayer) && winnerRank == 1) {
                        pushAccomplishments();

                        if (((NewGameActivity) mContext).isUserSignedIn()) {
                            Games.Achievements.increment(((NewGameActivity) mContext).getGamesApiClient(),
                                    mContext.getString(R.string.achievement_win_10_games), 1);

                            if (gotKilledCount == 0) {
                                Games.Achievements.unlock(((NewGameActivity) mContext).getGamesApiClient(),
                                        mContext.getString(R.string.achievement_not_killed));
                            }
                        }
                    } else {
                        mOutbox.numberOfMovesTakenToWin = 0;
                    }

                    winnerRank++;

                    if (playAudio && applauseWinLoaded) {
                        soundPool.play(applauseWinSoundID, 1, 1, 1, 0, 1);
                    }
                } else if (playAudio && tokenFinishedLoaded) {
                    soundPool.play(tokenFinishedSoundID, 1, 1, 1, 0, 1);
                }

                // A device player that finishes with a 6 and is still active needs its next roll
                // scheduled.
                if (gameThrow == 6 && player.getDeviceStatus() && activePlayer == origActivePlayer) {
                    mHandler.postDelayed(deviceHandler, diceDisplayDuration);
                }

                // The remote send happens here because this path returns before the common send
                // below.
                if (gameMode == GameMenuActivity.gameAgainstRemotePlayers && !remoteMove) {
                    message = createCounterIndexMessage(counter);
                    ((NewGameActivity) mContext).sendMessage(message, "");
                }

                invalidate();
                return;
            }

            // The start coordinates and cell are kept so the move can be undone if it is held back
            // for immunity.
            origPosX = player.counterPosX[counter];
            origPosY = player.counterPosY[counter];
            origSlot = slot;

            // Walks one cell per pip. If a cell's colorNext high byte equals the mover's color,
            // its low bits give the turn toward that color's home column; otherwise normalNext is
            // followed.
            for (i = 0; i < gameThrow; i++) {
                if ((slot.colorNext >> colorShift) == activePlayer + 1) {
                    nextMove = (slot.colorNext & ~colorMask);
                } else {
                    nextMove = slot.normalNext;
                }

                if ((nextMove & goLeft) != 0) {
                    player.counterPosX[counter]--;
                }
                if ((nextMove & goRight) != 0) {
                    player.counterPosX[counter]++;
                }
                if ((nextMove & goUp) != 0) {
                    player.counterPosY[counter]--;
                }
                if ((nextMove & goDown) != 0) {
                    player.counterPosY[counter]++;
                }

                curX = player.counterPosX[counter];
                curY = player.counterPosY[counter];

                slotIndex = gameGrid[curX][curY];
                // If a step lands on a cell without a slot, the method redraws and returns.
                if (slotIndex == -1) {
                    invalidate();
                    return;
                }
                slot = gameSlot[slotIndex];
            }

            movedCounter = true;
            // The route position advances only after the walk, keeping counterPos in step with the
            // X and Y coordinates.
            player.counterPos[counter] += gameThrow;

            // Captures happen only on cells that are not safe. Once a counter is captured, killed
            // ends the loop, so a move captures at most one counter.
            for (i = 0; i < maxPlayers; i++) {
                if (killed) {
                    break;
                }

                // Players with every counter finished, removed players included, are skipped.
                if (gamePlayer[i].getFinishedCount() == Player.numberOfCounters) {
                    continue;
                }

                if (slot.counters[i] > 0 && i != activePlayer && slot.safeColor == colorNone) {
                    otherPlayer = gamePlayer[i];

                    for (j = 0; j < Player.numberOfCounters; j++) {
                        if (otherPlayer.counterPos[j] == counterJailPos || otherPlayer.counterPos[j] == counterFinishPos) {
                            continue;
                        }

                        // The victim is found by matching cell coordinates, since slot counts do
                        // not say which counter stands there.
                        if (otherPlayer.counterPosX[j] == player.counterPosX[counter]
                                && otherPlayer.counterPosY[j] == player.counterPosY[counter]) {
                            // An immune victim is handled in two passes. The first pass
                            // (consumeDone false) starts consumption and holds the move back. On
                            // replay, success spares the victim, while failure clears the flag and
                            // the capture goes ahead.
                            if (otherPlayer.getImmunity()) {
                                if (consumeDone) {
                                    if (!consumeFailed) {
                                        // In modes 1 and 3, subscription immunity stays set after
                                        // use; purchased immunity is cleared along with its
                                        // purchase.
                                        if ((gameMode == 1 || gameMode == 3) && otherPlayer.getImmunitySubscription()) {
                                            // subscription immunity is kept
                                        } else {
                                            otherPlayer.setImmunity(false);
                                            otherPlayer.setImmunityPurchase(null);
                                        }
                                        // Leaving the victim's loop does not set killed, so
                                        // counters of other players on the same cell are still
                                        // checked.
                                        immunityPosX = 0;
                                        immunityPosY = 0;
                                        break;
                                    } else {
                                        consumeFailed = false;
                                    }
                                } else {
                                    // Mode 3 asks the victim's owner, which answers with a consume
                                    // response record. Mode 1 with a subscription needs no store
                                    // call and replays after 100 ms. Every other case consumes
                                    // through the store.
                                    if (gameMode == 3) {
                                        message = createConsumeRequestMessage();
                                        ((NewGameActivity) mContext).sendMessage(message, otherPlayer.getParticipantId());
                                        cachedRemoteMove = remoteMove;
                                    } else if (gameMode == 1 && otherPlayer.getImmunitySubscription()) {
                                        consumeFailed = false;
                                        mHandler.postDelayed(handleConsumption, 100);
                                    } else {
                                        purchase = otherPlayer.getImmunityPurchase();
                                        mHelper.consumeAsync(purchase, ((NewGameActivity) mContext).mConsumeFinishedListener);
                                    }
                                    consumeInProgress = true;

                                    // The move is undone here; it is replayed once the consumption result is known.
                                    player.counterPos[counter] = player.counterPos[counter] - gameThrow;
                                    // The rest of the move is undone: the counter goes back to its
                                    // start cell and is counted there again. The touch is stored
                                    // for the replay.
                                    player.counterPosX[counter] = origPosX;
                                    player.counterPosY[counter] = origPosY;

                                    immunityPosX = touchX;
                                    immunityPosY = touchY;

                                    origSlot.counters[activePlayer]++;
                                    manageCounterList(origSlot, true, player.counterPosX[counter], player.counterPosY[counter]);
                                    return;
                                }
                            }
                            // A capture earns an extra turn only for throws below 6, since a 6
                            // keeps the turn anyway. The victim returns to jail.
                            tokenKilled = gameThrow < 6;
                            otherPlayer.counterPos[j] = counterJailPos;
                            killed = true;
                            slot.counters[i]--;
                            // The landing cell's list entry is updated for the victim leaving,
                            // before the mover is added below.
                            manageCounterList(slot, false, player.counterPosX[counter], player.counterPosY[counter]);

                            // For the local human, every capture adds to the 50-kill achievement
                            // when signed in. The 5-kill achievement unlocks when the outbox count
                            // reaches exactly five.
                            if (doAccomplishments(player, activePlayer)) {
                                mOutbox.numberOfTokensKilled++;

                                if (((NewGameActivity) mContext).isUserSignedIn()) {
                                    if (mOutbox.numberOfTokensKilled == numberOfTokensKilledAchievement) {
                                        Games.Achievements.unlock(((NewGameActivity) mContext).getGamesApiClient(),
                                                mContext.getString(R.string.achievement_kill_5_tokens));
                                    }

                                    Games.Achievements.increment(((NewGameActivity) mContext).getGamesApiClient(),
                                            mContext.getString(R.string.achievement_kill_50_tokens), 1);
                                }
                            }

                            // Counts captures suffered by the local human, the value that decides
                            // the no-capture achievement.
                            if ((gameMode == GameMenuActivity.gameAgainstDevice && !otherPlayer.getDeviceStatus())
                                    || (gameMode == GameMenuActivity.gameAgainstRemotePlayers && i == myPlayerIndex)) {
                                gotKilledCount++;
                            }

                            // Human victims, and in remote games only the local participant, are
                            // reminded about immunity: a toast twice, then a dialog on the third
                            // capture.
                            if (!otherPlayer.getDeviceStatus() && (gameMode != GameMenuActivity.gameAgainstRemotePlayers || i == myPlayerIndex)) {
                                if (iabToast != null) {
                                    iabToast.cancel();
                                    iabToast = null;
                                }

                                otherPlayer.incImmunityNotificationCount();
                                if (otherPlayer.getImmunityNotificationCount() == immunityNotificationLimit) {
                                    otherPlayer.resetImmunityNotificationCount();

                                    dialogWin = new BonusNotification();
                                    args = new Bundle();
                                    args.putString(getResources().getString(R.string.player_name_bundle), otherPlayer.getName());
                                    args.putBoolean(getResources().getString(R.string.is_throw_selection), false);
                                    dialogWin.setArguments(args);
                                    dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(),
                                            "BonusNotification");
                                } else {
                                    iabToast = Toast.makeText(mContext.getApplicationContext(),
                                            otherPlayer.getName() + ", try Bonus immunity to avoid getting killed.",
                                            Toast.LENGTH_SHORT);
                                    iabToast.show();
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // The mover is added after any capture, so manageCounterList sees the cell's final
            // count.
            slot.counters[activePlayer]++;
            manageCounterList(slot, true, player.counterPosX[counter], player.counterPosY[counter]);

        } else {
            // A jailed counter leaves only on a 6 and starts at route position 1 on its color's
            // start cell.
            if (gameThrow == 6) {
                counter = onJailedCounter(activePlayer, touchX, touchY);

                if (counter > -1) {
                    player.counterPos[counter] = counterStartPos;

                    // Start cells: red (1,6), blue (8,1), green (13,8) and yellow (6,13), which
                    // gameGrid maps to slots 19, 5, 52 and 66.
                    switch (activePlayer + 1) {
                    case colorRed:
                        player.counterPosX[counter] = 1;
                        player.counterPosY[counter] = 6;
                        break;
                    case colorBlue:
                        player.counterPosX[counter] = 8;
                        player.counterPosY[counter] = 1;
                        break;
                    case colorGreen:
                        player.counterPosX[counter] = 13;
                        player.counterPosY[counter] = 8;
                        break;
                    case colorYellow:
                        player.counterPosX[counter] = 6;
                        player.counterPosY[counter] = 13;
                        break;
                    default:
                        break;
                    }

                    movedCounter = true;
                    slot = gameSlot[gameGrid[player.counterPosX[counter]][player.counterPosY[counter]]];
                    slot.counters[activePlayer]++;
                    manageCounterList(slot, true, player.counterPosX[counter], player.counterPosY[counter]);
                }
            }
        }

        // A completed local move in a remote game is sent as the counter's index, which the
        // receiver turns back into a touch.
        if (counter > -1 && gameMode == GameMenuActivity.gameAgainstRemotePlayers && !remoteMove) {
            message = createCounterIndexMessage(counter);
            ((NewGameActivity) mContext).sendMessage(message, "");
        }

        // After a move the state returns to rolling. A throw below 6 passes the turn, while a 6
        // keeps it and schedules a device player's next roll.
        if (movedCounter) {
            gameState = waitingForDiceRoll;

            if (gameThrow < 6) {
                activePlayer = nextPlayer(activePlayer);
            } else {
                if (player.getDeviceStatus()) {
                    mHandler.postDelayed(deviceHandler, diceDisplayDuration);
                }
            }

            invalidate();

            // The capture sound replaces the placement sound when a counter was sent to jail.
            if (playAudio) {
                if (killed) {
                    if (tokenKilledLoaded) {
                        soundPool.play(tokenKilledSoundID, 1, 1, 1, 0, 1);
                    }
                } else {
                    if (putTokenLoaded) {
                        soundPool.play(putTokenSoundID, 1, 1, 1, 0, 1);
                    }
                }
            }
        }
    }

    public boolean getGamePaused() {
        return gamePaused;
    }

    public void setGamePaused(boolean flag) {
        gamePaused = flag;
    }

    public int getActivePlayer() {
        return activePlayer;
    }

    public void setActivePlayer(int index) {
        activePlayer = index;
    }

    public int getTotalNumberOfPlayers() {
        return totalNumberOfPlayers;
    }

    public void setTotalNumberOfPlayers(int num) {
        totalNumberOfPlayers = num;
    }

    public int getRemainingNumberOfPlayers() {
        return remainingNumberOfPlayers;
    }

    public void setRemainingNumberOfPlayers(int num) {
        remainingNumberOfPlayers = num;
    }

    public int getGameMode() {
        return gameMode;
    }

    public void setGameMode(int mode) {
        gameMode = mode;
    }

    public int getGameThrow() {
        return gameThrow;
    }

    public void setGameThrow(int num) {
        gameThrow = num;
    }

    public int getGameState() {
        return gameState;
    }

    public void setGameState(int num) {
        gameState = num;
    }

    public boolean getGameReady() {
        return gameReady;
    }

    public void setGameReady(boolean flag) {
        gameReady = flag;
    }

    public boolean getPlayersJoining() {
        return playersJoining;
    }

    public void setPlayersJoining(boolean flag) {
        playersJoining = flag;
    }

    public Handler getGameHandler() {
        return mHandler;
    }

    public Context getViewContext() {
        return mContext;
    }

    public int getWinnerRank() {
        return winnerRank;
    }

    public void setWinnerRank(int num) {
        winnerRank = num;
    }

    public boolean getTokenKilled() {
        return tokenKilled;
    }

    public void setTokenKilled(boolean flag) {
        tokenKilled = flag;
    }

    public boolean getTokenFinished() {
        return tokenFinished;
    }

    public void setTokenFinished(boolean flag) {
        tokenFinished = flag;
    }

    public int getPlayerFinishedCount(int player) {
        return gamePlayer[player].getFinishedCount();
    }

    public void setPlayerFinishedCount(int player, int count) {
        gamePlayer[player].setFinishedCount(count);
    }

    public int getPlayerVersionCode(int player) {
        return gamePlayer[player].getVersionCode();
    }

    public void setPlayerVersionCode(int player, int version) {
        gamePlayer[player].setVersionCode(version);
    }

    public String getPlayerName(int player) {
        return gamePlayer[player].getName();
    }

    public void setPlayerName(int player, String name) {
        gamePlayer[player].setName(name);
    }

    public boolean getPlayerThrowSelection(int player) {
        return gamePlayer[player].getThrowSelection();
    }

    /**
     * Only the flag is stored on the player.
     */
    public void setPlayerThrowSelection(int player, boolean flag, boolean newPurchase) {
        gamePlayer[player].setThrowSelection(flag);
    }

    public boolean getPlayerImmunity(int player) {
        return gamePlayer[player].getImmunity();
    }

    /**
     * The immunity flag and the subscription flag are set together.
     */
    public void setPlayerImmunity(int player, boolean isImmune, boolean newPurchase, boolean isSubsImmunity) {
        gamePlayer[player].setImmunity(isImmune);
        gamePlayer[player].setImmunitySubscription(isSubsImmunity);
    }

    public Purchase getPlayerThrowSelectionPurchase(int player) {
        return gamePlayer[player].getThrowSelectionPurchase();
    }

    public void setPlayerThrowSelectionPurchase(int player, Purchase purchase) {
        gamePlayer[player].setThrowSelectionPurchase(purchase);
    }

    public Purchase getPlayerImmunityPurchase(int player) {
        return gamePlayer[player].getImmunityPurchase();
    }

    public void setPlayerImmunityPurchase(int player, Purchase purchase) {
        gamePlayer[player].setImmunityPurchase(purchase);
    }

    public boolean getPlayerDeviceStatus(int player) {
        // An index outside 0 to 3 counts as not device-controlled, which lets onDraw call this
        // safely.
        return (player < 0 || player > 3) ? false : gamePlayer[player].getDeviceStatus();
    }

    public void setPlayerDeviceStatus(int player, boolean flag) {
        gamePlayer[player].setDeviceStatus(flag);
    }

    public int[] getPlayerCounterPos(int player) {
        return gamePlayer[player].getCounterPos();
    }

    public void setPlayerCounterPos(int player, int[] counterPos) {
        gamePlayer[player].setCounterPos(counterPos);
    }

    public int[] getPlayerCounterPosX(int player) {
        return gamePlayer[player].getCounterPosX();
    }

    public void setPlayerCounterPosX(int player, int[] counterPosX) {
        gamePlayer[player].setCounterPosX(counterPosX);
    }

    public int[] getPlayerCounterPosY(int player) {
        return gamePlayer[player].getCounterPosY();
    }

    public void setPlayerCounterPosY(int player, int[] counterPosY) {
        gamePlayer[player].setCounterPosY(counterPosY);
    }

    public String getPlayerParticipantId(int player) {
        return gamePlayer[player].getParticipantId();
    }

    public void setPlayerParticipantId(int player, String participantId) {
        gamePlayer[player].setParticipantId(participantId);
    }

    public int[] getSlotCounters(int i) {
        // Returns the slot's own array, so a caller's changes affect the board directly.
        return gameSlot[i].counters;
    }

    public void setSlotCounters(int i, int[] counters) {
        gameSlot[i].counters = counters;
    }

    public int[] getMultipleSlotX() {
        // Returns the live list array, so a caller's changes affect drawing and manageCounterList.
        return multipleSlotX;
    }

    public void setMultipleSlotX(int[] slotX) {
        multipleSlotX = slotX;
    }

    public int[] getMultipleSlotY() {
        return multipleSlotY;
    }

    public void setMultipleSlotY(int[] slotY) {
        multipleSlotY = slotY;
    }

    public void setPlayerIndex(int index) {
        myPlayerIndex = index;
    }

    public int getPlayerIndex() {
        return myPlayerIndex;
    }

    public void setGotKilledCount(int count) {
        gotKilledCount = count;
    }

    public int getGotKilledCount() {
        return gotKilledCount;
    }

    public void redrawView() {
        invalidate();
    }

    private boolean isNormalOrSmallResolution() {
        boolean isNormalOrSmallResolution = false;

        if (mContext != null) {
            // Only the normal and small screen size classes return true; large, xlarge, or a null
            // context return false.
            if (((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                    || ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                isNormalOrSmallResolution = true;
            }
        }

        return isNormalOrSmallResolution;
    }

    // counters associated with the player are removed along with their names. Meanwhile other players continue playing
    public void removePlayerFromGame(int playerIndex) {
        Player player = gamePlayer[playerIndex];

        // A full finished count makes nextPlayer and the capture checks skip the player, and the
        // empty name hides their pieces in onDraw. Calling this again for the same player does
        // nothing.
        if (player.getFinishedCount() < Player.numberOfCounters) {
            player.setFinishedCount(Player.numberOfCounters);
            player.setName("");
            remainingNumberOfPlayers--;

            // If it was the removed player's turn, the turn passes while others remain.
            if (this.activePlayer == playerIndex && remainingNumberOfPlayers > 0) {
                this.activePlayer = nextPlayer(activePlayer);
            }
        }
    }

    public int getPlayerIndexByParticipantId(String participantId) {
        int i;
        String playerId;

        // Linear search over the four players; -1 means no match.
        for (i = 0; i < maxPlayers; i++) {
            playerId = gamePlayer[i].getParticipantId();
            if (playerId.equals(participantId)) {
                return i;
            }
        }

        return -1;
    }

    public byte[] createInitialMessage() {
        byte[] message = null;

        try {
            // Message layout: a count byte, then for each record a type byte, a data type byte and
            // the value. The receiver closes a player entry on the version record, so the name
            // must come before it.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            boolean isInviter = false;
            byte numTlvs = 3;
            Player player = gamePlayer[myPlayerIndex];

            // The inviter is the side that neither auto-matched nor accepted an incoming
            // invitation, and only it adds the player count record.
            if (((NewGameActivity) mContext).isAutoMatch || !NewGameActivity.mIncomingInvitationId.isEmpty()) {
                isInviter = false;
            } else {
                isInviter = true;
                numTlvs = 4;
            }

            oos.writeByte(numTlvs);
            oos.writeByte(Tlv.tlvPlayerIndex);
            oos.writeByte(DataType.dtInt);
            oos.writeInt(myPlayerIndex);
            oos.writeByte(Tlv.tlvPlayerName);
            oos.writeByte(DataType.dtObject);
            oos.writeObject(player.getName());
            oos.writeByte(Tlv.tlvVersionCode);
            oos.writeByte(DataType.dtInt);
            oos.writeInt(versionCode);

            if (isInviter) {
                oos.writeByte(Tlv.tlvNumberOfPlayers);
                oos.writeByte(DataType.dtInt);
                oos.writeInt(totalNumberOfPlayers);
            }

            // Flushing before toByteArray makes sure buffered data is included. On any exception
            // the method returns null.
            oos.flush();
            message = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public byte[] createGameThrowMessage() {
        byte[] message = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            byte numTlvs = 1;

            // One record carrying the local throw, which receivers replay with
            // handleDiceRollState.
            oos.writeByte(numTlvs);
            oos.writeByte(Tlv.tlvGameThrow);
            oos.writeByte(DataType.dtInt);
            oos.writeInt(gameThrow);
            oos.flush();
            message = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public byte[] createCounterIndexMessage(int index) {
        byte[] message = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            byte numTlvs = 1;

            // One record carrying the index of the moved counter; receivers take the counter from
            // the active player.
            oos.writeByte(numTlvs);
            oos.writeByte(Tlv.tlvCounterIndex);
            oos.writeByte(DataType.dtInt);
            oos.writeInt(index);
            oos.flush();
            message = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public byte[] createBonusMessage(int playerIndex, boolean throwSelect, boolean flag) {
        byte[] message = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            byte numTlvs = 2;

            oos.writeByte(numTlvs);
            // The index record comes first, so the receiver knows which player the following flag
            // record applies to.
            oos.writeByte(Tlv.tlvPlayerIndex);
            oos.writeByte(DataType.dtInt);
            oos.writeInt(playerIndex);

            if (throwSelect) {
                oos.writeByte(Tlv.tlvThrowSelect);
            } else {
                oos.writeByte(Tlv.tlvImmunity);
            }

            oos.writeByte(DataType.dtBool);
            oos.writeBoolean(flag);
            oos.flush();
            message = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public byte[] createConsumeRequestMessage() {
        byte[] message = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            byte numTlvs = 1;

            oos.writeByte(numTlvs);
            oos.writeByte(Tlv.tlvConsumeRequest);
            oos.writeByte(DataType.dtInt);
            // Each new request carries a fresh id. The responder uses the id to answer a repeated
            // request from its cache instead of consuming again.
            oos.writeInt(consumeRequestCurrentId);
            oos.flush();
            consumeRequestCurrentId++;
            message = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public byte[] createConsumeResponseMessage(boolean success) {
        byte[] message = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            byte numTlvs = 1;

            oos.writeByte(numTlvs);
            oos.writeByte(Tlv.tlvConsumeResponse);
            oos.writeByte(DataType.dtBool);
            oos.writeBoolean(success);
            oos.flush();
            // The answered id and result are cached before the id advances. Example: request 5
            // arrives, the response caches 5 and the current id becomes 6; if request 5 arrives
            // again, the cached result is resent.
            consumeRequestCacheId = consumeRequestCurrentId;
            consumeRequestCacheResult = success;
            consumeRequestCurrentId++;
            message = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public void parseMessage(byte[] message, String senderParticipantId) {
        int playerIndex = -1;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(message);
            // Only String class descriptors are accepted, and proxy classes are refused. Anything
            // else throws, and the catch below drops the rest of the message.
            ObjectInputStream ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in message");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in message");
                }
            };
            // Records are handled in order. playerIndex carries from an index record to the name
            // and bonus records after it in the same message.
            byte numTlvs = ois.readByte();

            for (byte i = 0; i < numTlvs; i++) {
                byte tlvType = ois.readByte();
                byte tlvDataType = ois.readByte();

                switch (tlvType) {
                case Tlv.tlvPlayerIndex:
                    playerIndex = ois.readInt();

                    /* A joining player with a lower index becomes the active player, see setPlayerInfo() */
                    if (playersJoining) {
                        // While players are joining, the lowest index seen becomes the active
                        // player.
                        if (playerIndex < activePlayer) {
                            activePlayer = playerIndex;
                        }
                    }
                    break;
                case Tlv.tlvPlayerName: {
                    String playerName;
                    // A name is recorded only after an index record in the same message.
                    if (playerIndex != -1) {
                        playerName = (String) ois.readObject();

                        // The claim joins its color's list. The lowest name is tracked with
                        // String.compareTo, so "Ann" beats "Bob" and any uppercase initial beats a
                        // lowercase one.
                        colorClashIndex[playerIndex][colorClashCounts[playerIndex]] = tempPlayerIndex;
                        if (colorClashLowestIndex[playerIndex] == -1) {
                            colorClashLowestIndex[playerIndex] = colorClashCounts[playerIndex];
                            colorClashLowestName[playerIndex] = playerName;
                        } else if (playerName.compareTo(colorClashLowestName[playerIndex]) < 0) {
                            colorClashLowestIndex[playerIndex] = colorClashCounts[playerIndex];
                            colorClashLowestName[playerIndex] = playerName;
                        }
                        colorClashCounts[playerIndex]++;

                        // The entry is filled, but tempPlayerIndex advances only when the version
                        // record arrives.
                        tempPlayers[tempPlayerIndex].index = playerIndex;
                        tempPlayers[tempPlayerIndex].name = playerName;
                        tempPlayers[tempPlayerIndex].participantId = senderParticipantId;
                        tempPlayers[tempPlayerIndex].resolved = false;
                    }
                    break;
                }
                case Tlv.tlvGameThrow:
                    gameThrow = ois.readInt();
                    // A remote throw is replayed without re-sending or using the local
                    // chosen-throw bonus.
                    handleDiceRollState(gameThrow, true);
                    break;
                case Tlv.tlvCounterIndex: {
                    int posX, posY;
                    int counterIndex = ois.readInt();
                    // The counter belongs to the active player. It is turned into a pixel inside
                    // its hit box and replayed as a touch, with remoteConsume passed as
                    // consumeDone and cleared afterwards.
                    Player player = gamePlayer[activePlayer];

                    if (player.counterPos[counterIndex] == counterJailPos) {
                        posX = pos2PixelJailed(activePlayer, counterIndex, true);
                        posY = pos2PixelJailed(activePlayer, counterIndex, false);
                    } else {
                        posX = pos2Pixel(player.counterPosX[counterIndex], true);
                        posY = pos2Pixel(player.counterPosY[counterIndex], false);
                    }

                    handlePlayerMoveState(posX, posY, remoteConsume, true);
                    if (remoteConsume) {
                        remoteConsume = false;
                    }
                    break;
                }
                case Tlv.tlvThrowSelect:
                    // Bonus flags from another participant apply to the player named by the
                    // preceding index record.
                    if (playerIndex != -1) {
                        Player player = gamePlayer[playerIndex];
                        player.setThrowSelection(ois.readBoolean());
                    }
                    break;
                case Tlv.tlvImmunity:
                    if (playerIndex != -1) {
                        Player player = gamePlayer[playerIndex];
                        player.setImmunity(ois.readBoolean());
                    }
                    break;
                case Tlv.tlvConsumeRequest: {
                    // Another participant's move hit the local player's immune counter, and the
                    // request asks this device to use the immunity.
                    Player player = gamePlayer[myPlayerIndex];
                    Purchase purchase = player.getImmunityPurchase();
                    consumeRequestCurrentId = ois.readInt();

                    // A repeated id gets the cached result again instead of a second consumption.
                    if (consumeRequestCacheId == consumeRequestCurrentId) {
                        byte[] msg = createConsumeResponseMessage(consumeRequestCacheResult);
                        ((NewGameActivity) mContext).sendMessage(msg, senderParticipantId);
                    } else {
                        // With no purchase the answer is failure, and a subscription succeeds
                        // without a store call. Otherwise the purchase is consumed and
                        // remoteConsume marks that the result belongs to a remote move.
                        if (purchase == null) {
                            byte[] msg = createConsumeResponseMessage(false);
                            ((NewGameActivity) mContext).sendMessage(msg, senderParticipantId);
                        } else {
                            if (player.getImmunitySubscription()) {
                                byte[] msg = createConsumeResponseMessage(true);
                                consumeFailed = false;
                                ((NewGameActivity) mContext).sendMessage(msg, senderParticipantId);
                            } else {
                                mHelper.consumeAsync(purchase, ((NewGameActivity) mContext).mConsumeFinishedListener);
                                consumeInProgress = true;
                                remoteConsume = true;
                            }
                        }
                    }
                    break;
                }
                case Tlv.tlvConsumeResponse:
                    // The response clears the pending flag, stores failure as the negated boolean,
                    // and resumes the held-back step after 5 ms.
                    consumeInProgress = false;
                    consumeFailed = !ois.readBoolean();
                    mHandler.postDelayed(handleConsumption, 5);
                    break;
                case Tlv.tlvVersionCode:
                    // The version record closes the current temporary player entry.
                    tempPlayers[tempPlayerIndex].versionCode = ois.readInt();
                    tempPlayerIndex++;
                    break;
                case Tlv.tlvNumberOfPlayers:
                    // The inviter's count sets both the total and the remaining number of players.
                    totalNumberOfPlayers = ois.readInt();
                    remainingNumberOfPlayers = totalNumberOfPlayers;
                    break;
                default:
                    // Unknown record types are skipped by their data type, so the records after
                    // them are still read in step.
                    switch (tlvDataType) {
                    case DataType.dtByte:
                        ois.readByte();
                        break;
                    case DataType.dtChar:
                        ois.readChar();
                        break;
                    case DataType.dtShort:
                        ois.readShort();
                        break;
                    case DataType.dtInt:
                        ois.readInt();
                        break;
                    case DataType.dtLong:
                        ois.readLong();
                        break;
                    case DataType.dtObject:
                        ois.readObject();
                        break;
                    case DataType.dtFloat:
                        ois.readFloat();
                        break;
                    case DataType.dtBool:
                        ois.readBoolean();
                        break;
                    default:
                        break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Registers the local player as the first entry of the color resolution tables */
    void initPlayers() {
        // Must run before any remote initial message is parsed, so the local player lands in
        // tempPlayers entry 0. resolveColors recognizes the local player by that zero.
        colorClashCounts[myPlayerIndex]++;
        colorClashIndex[myPlayerIndex][0] = tempPlayerIndex;
        colorClashLowestIndex[myPlayerIndex] = 0;
        colorClashLowestName[myPlayerIndex] = getPlayerName(myPlayerIndex);

        tempPlayers[tempPlayerIndex].index = myPlayerIndex;
        tempPlayers[tempPlayerIndex].name = getPlayerName(myPlayerIndex);
        tempPlayers[tempPlayerIndex].participantId = getPlayerParticipantId(myPlayerIndex);
        tempPlayers[tempPlayerIndex].versionCode = versionCode;
        tempPlayers[tempPlayerIndex].resolved = false;
        tempPlayerIndex++;

        // Both extra-turn rules are switched off for games set up through these tables.
        extraTurnFinish = false;
        extraTurnKill = false;
    }

    /**
     * Copies a temporary entry into the player slot for its final color and marks the entry
     * resolved, which keeps it out of later name searches.
     */
    private void setPlayerInfo(int playerIndex, int tempIndex) {
        gamePlayer[playerIndex].setName(tempPlayers[tempIndex].name);
        gamePlayer[playerIndex].setParticipantId(tempPlayers[tempIndex].participantId);
        gamePlayer[playerIndex].setVersionCode(tempPlayers[tempIndex].versionCode);
        gamePlayer[playerIndex].setFinishedCount(0);
        gamePlayer[playerIndex].setInUse(true);
        tempPlayers[tempIndex].resolved = true;

        /* The player with the lowest index starts the game */
        if (playerIndex < activePlayer) {
            activePlayer = playerIndex;
        }
    }

    void resolveColors() {
        int i, j, k, l, m, n, lowestIndex, index;
        String lowestName;

        // First pass: colors claimed by exactly one participant go to that participant, before any
        // contested color is handed out.
        for (i = 0; i < maxPlayers; i++) {
            if (colorClashCounts[i] == 1) {
                j = colorClashIndex[i][0];
                if (j == 0) {
                    myPlayerIndex = i;
                }
                setPlayerInfo(i, j);
            }
        }

        // Contested colors go to the claimant with the lowest name.
        for (i = 0; i < maxPlayers; i++) {
            if (colorClashCounts[i] > 1) {
                k = colorClashLowestIndex[i];
                j = colorClashIndex[i][k];
                if (j == 0) {
                    myPlayerIndex = i;
                }
                setPlayerInfo(i, j);

                // The other claimants, in name order, each get the first color that is neither in
                // use nor claimed. Example: Bob (local) and Ann both claim red and Cy claims
                // green. Ann keeps red, Cy gets green, and Bob moves to blue, which becomes
                // myPlayerIndex. A claimant finding no free color stays without one.
                for (m = 0; m < colorClashCounts[i] - 1; m++) {
                    lowestIndex = -1;
                    lowestName = "";
                    for (n = 0; n < colorClashCounts[i]; n++) {
                        if (n != k) {
                            index = colorClashIndex[i][n];
                            if (tempPlayers[index].resolved == false) {
                                if (lowestIndex == -1) {
                                    lowestIndex = index;
                                    lowestName = tempPlayers[index].name;
                                } else if (tempPlayers[index].name.compareTo(lowestName) < 0) {
                                    lowestIndex = index;
                                    lowestName = tempPlayers[index].name;
                                }
                            }
                        }
                    }

                    for (l = 0; l < maxPlayers; l++) {
                        if (!gamePlayer[l].getInUse() && colorClashCounts[l] == 0) {
                            // Temporary entry 0 is the local player, so its new color becomes
                            // myPlayerIndex.
                            if (lowestIndex == 0) {
                                myPlayerIndex = l;
                            }
                            setPlayerInfo(l, lowestIndex);
                            break;
                        }
                    }
                }
            }
        }

        // Only the local player's bonus flags are kept; the others are set from their owners'
        // bonus records.
        for (i = 0; i < maxPlayers; i++) {
            if (i != myPlayerIndex) {
                gamePlayer[i].setThrowSelection(false);
                gamePlayer[i].setImmunity(false);
            }
        }

        gameReady = true;
    }

    boolean doAccomplishments(Player player, int playerIndex) {
        // True only for a local human: a non-device player in device mode, or the local
        // participant in remote mode.
        return (gameMode == GameMenuActivity.gameAgainstDevice && !player.getDeviceStatus())
                || (gameMode == GameMenuActivity.gameAgainstRemotePlayers && playerIndex == myPlayerIndex);
    }

    void completedGame() {
        // The completed-games achievement counts only device and remote modes, and the room is
        // left in every case.
        if (((NewGameActivity) mContext).isUserSignedIn()
                && (gameMode == GameMenuActivity.gameAgainstDevice || gameMode == GameMenuActivity.gameAgainstRemotePlayers)) {
            Games.Achievements.increment(((NewGameActivity) mContext).getGamesApiClient(),
                    mContext.getString(R.string.achievement_complete_20_games), 1);
        }

        ((NewGameActivity) mContext).leaveRoom();
    }

    void leaveRoomWrapper() {
        ((NewGameActivity) mContext).leaveRoom();
    }

    /*
     * Submit leaderboard scores when signed in, and save the outbox locally
     */
    void pushAccomplishments() {
        if (!((NewGameActivity) mContext).isUserSignedIn()) {
            mOutbox.saveLocal(mContext);
            return;
        }

        // Values outside the accepted ranges are not submitted and stay in the outbox. Submitted
        // values are zeroed before the outbox is saved.
        if (mOutbox.numberOfMovesTakenToWin > 20 && mOutbox.numberOfMovesTakenToWin < 1000) {
            Games.Leaderboards.submitScore(((NewGameActivity) mContext).getGamesApiClient(),
                    mContext.getString(R.string.leaderboard_moves_taken_to_win), mOutbox.numberOfMovesTakenToWin);
            mOutbox.numberOfMovesTakenToWin = 0;
        }

        if (mOutbox.numberOfTokensKilled > 0 && mOutbox.numberOfTokensKilled < 100) {
            Games.Leaderboards.submitScore(((NewGameActivity) mContext).getGamesApiClient(),
                    mContext.getString(R.string.leaderboard_tokens_killed), mOutbox.numberOfTokensKilled);
            mOutbox.numberOfTokensKilled = 0;
        }

        mOutbox.saveLocal(mContext);
    }

    void resetNumberOfMovesTakenToWin() {
        mOutbox.numberOfMovesTakenToWin = 0;
    }

    /*
     * Passes the turn to the next player after a throw without a valid move
     */
    private Runnable noMoveHandler = new Runnable() {
        public void run() {
            // Removing pending copies of itself keeps a duplicate post from passing the turn
            // twice.
            mHandler.removeCallbacks(this);

            gameState = waitingForDiceRoll;
            activePlayer = nextPlayer(activePlayer);
            invalidate();
        }
    };

    /*
     * Plays the turn of a player controlled by the device: rolls the dice or chooses a counter to move
     */
    public Runnable deviceHandler = new Runnable() {
        public void run() {
            float positionX = 0, positionY = 0;
            int i;
            boolean canKill, moveActiveCounter;
            Player player;

            canKill = false;
            int[] counterProperty = new int[Player.numberOfCounters];
            moveActiveCounter = true;

            // Flags built per counter describe its risks and options, and the choice below is made
            // from them.
            int counterCloseToJail1 = 0x01; // an opponent is within range of the current slot
            int counterCloseToJail2 = 0x02; // an opponent is within range of the target slot
            // counterSlotSafe means the counter stands on a safe cell, counterJumpsSafe means its
            // target is safe, and goesHome means it reaches 57 exactly.
            int counterSlotSafe = 0x04;
            int counterJumpsSafe = 0x08;
            int counterInside = 0x10; // the counter cannot be moved
            int goesHome = 0x20;

            // While paused nothing happens, and this run is not posted again from here.
            if (gamePaused) {
                return;
            } else {
                mHandler.removeCallbacks(this);
            }

            // With one player left the game is over and the device does not act.
            if (remainingNumberOfPlayers == 1) {
                return;
            }

            switch (gameState) {
            case waitingForDiceRoll:
                handleDiceRollState(0, false);
                break;
            case waitingForPlayerMove:
                player = gamePlayer[activePlayer];

                // Each counter is analyzed, and the loop stops as soon as a capture is found.
                for (i = 0; i < Player.numberOfCounters && !canKill; i++) {
                    if (player.counterPos[i] == counterJailPos) {
                        counterProperty[i] |= counterInside;
                        continue;
                    }
                    if (player.counterPos[i] == counterFinishPos) {
                        counterProperty[i] |= counterInside;
                        continue;
                    }
                    if (player.counterPos[i] + gameThrow > counterFinishPos) {
                        counterProperty[i] |= counterInside;
                        continue;
                    }

                    int curX = player.counterPosX[i], curY = player.counterPosY[i];
                    int nextMove;
                    Slot tempSlot;

                    tempSlot = gameSlot[gameGrid[curX][curY]];
                    if (tempSlot.safeColor != colorNone) {
                        counterProperty[i] |= counterSlotSafe;
                    }

                    // A counter that can finish is flagged and needs no path walk or threat
                    // checks.
                    if (player.counterPos[i] + gameThrow == counterFinishPos) {
                        counterProperty[i] |= goesHome;
                        continue;
                    }

                    int originalPos = player.counterPos[i];
                    int newPos = originalPos + gameThrow;

                    // This is the same path walk as handlePlayerMoveState, done on copies of the
                    // coordinates so the counter itself does not move.
                    for (int j = 0; j < gameThrow; j++) {
                        if ((tempSlot.colorNext >> colorShift) == activePlayer + 1) {
                            nextMove = (tempSlot.colorNext & ~colorMask);
                        } else {
                            nextMove = tempSlot.normalNext;
                        }

                        if ((nextMove & goLeft) != 0) {
                            curX--;
                        }
                        if ((nextMove & goRight) != 0) {
                            curX++;
                        }
                        if ((nextMove & goUp) != 0) {
                            curY--;
                        }
                        if ((nextMove & goDown) != 0) {
                            curY++;
                        }

                        tempSlot = gameSlot[gameGrid[curX][curY]];
                    }

                    if (tempSlot.safeColor != colorNone) {
                        counterProperty[i] |= counterJumpsSafe;
                    }

                    canKill = false;
                    // Positions are mapped onto the shared ring for threat checks. Example: yellow
                    // (index 3) at 10 gives (39 + 10) % 52 = 49.
                    int playerAdjustedOrigPos = (activePlayer * colorPosOffset + originalPos) % adjustedPosMod;
                    int playerAdjustedNewPos = (activePlayer * colorPosOffset + newPos) % adjustedPosMod;

                    for (int opponent = 0; opponent < maxPlayers && !canKill; opponent++) {
                        if (opponent == activePlayer || gamePlayer[opponent].getFinishedCount() == Player.numberOfCounters) {
                            continue;
                        }

                        // An opponent standing on an unsafe target cell means a capture, and this
                        // counter is chosen at once by its cell's top-left pixel.
                        if (tempSlot.counters[opponent] > 0) {
                            Player otherPlayer = gamePlayer[opponent];
                            for (int opponentCounter = 0; opponentCounter < Player.numberOfCounters; opponentCounter++) {
                                if (otherPlayer.counterPos[opponentCounter] == counterJailPos) {
                                    continue;
                                }
                                if (otherPlayer.counterPos[opponentCounter] == counterFinishPos) {
                                    continue;
                                }

                                if (otherPlayer.counterPosX[opponentCounter] == curX
                                        && otherPlayer.counterPosY[opponentCounter] == curY
                                        && (counterProperty[i] & counterJumpsSafe) == 0) {
                                    canKill = true;
                                    positionX = pos2Pixel(player.counterPosX[i], true);
                                    positionY = pos2Pixel(player.counterPosY[i], false);
                                    break;
                                }

                                // Opponents past 50 are not treated as threats.
                                if (otherPlayer.counterPos[opponentCounter] > notDangerPos) {
                                    continue;
                                }

                                int opponentAdjustedPos = (otherPlayer.counterPos[opponentCounter] + opponent
                                        * colorPosOffset)
                                        % adjustedPosMod;

                                // Danger where the counter stands sets counterCloseToJail1, and
                                // danger at the target sets counterCloseToJail2. Each is checked
                                // only when the cell is not safe.
                                if ((counterProperty[i] & counterSlotSafe) == 0) {
                                    if (isInDanger(playerAdjustedOrigPos, opponentAdjustedPos)) {
                                        counterProperty[i] |= counterCloseToJail1;
                                    }
                                }

                                if ((counterProperty[i] & counterJumpsSafe) == 0) {
                                    if (isInDanger(playerAdjustedNewPos, opponentAdjustedPos)) {
                                        counterProperty[i] |= counterCloseToJail2;
                                    }
                                }
                            }
                        } else {
                            // With no opponent on the target, only the threat flags are worked
                            // out, using the same rules.
                            Player otherPlayer = gamePlayer[opponent];
                            for (int opponentCounter = 0; opponentCounter < Player.numberOfCounters; opponentCounter++) {
                                if (otherPlayer.counterPos[opponentCounter] == counterJailPos) {
                                    continue;
                                }
                                if (otherPlayer.counterPos[opponentCounter] == counterFinishPos) {
                                    continue;
                                }
                                if (otherPlayer.counterPos[opponentCounter] > notDangerPos) {
                                    continue;
                                }

                                int opponentAdjustedPos = (otherPlayer.counterPos[opponentCounter] + opponent
                                        * colorPosOffset)
                                        % adjustedPosMod;

                                if ((counterProperty[i] & counterSlotSafe) == 0) {
                                    if (isInDanger(playerAdjustedOrigPos, opponentAdjustedPos)) {
                                        counterProperty[i] |= counterCloseToJail1;
                                    }
                                }

                                if ((counterProperty[i] & counterJumpsSafe) == 0) {
                                    if (isInDanger(playerAdjustedNewPos, opponentAdjustedPos)) {
                                        counterProperty[i] |= counterCloseToJail2;
                                    }
                                }
                            }
                        }
                    }
                }

                // Without a capture, a counter is chosen by the rules below; the min trackers
                // start at 58, one past the finish.
                if (!canKill) {
                    int maxPosCounter = -1;
                    int maxPos = 0;
                    int unsafeCounter = -1;
                    int minUnsafePos = 58;
                    int safeCounter = -1;
                    int minSafePos = 58;
                    int safeProperty = 0;

                    /* With a six, a jailed counter is brought out first */
                    if (gameThrow == 6) {
                        int homeX, homeY;

                        switch (activePlayer + 1) {
                        case colorRed:
                            homeX = redHomeX;
                            homeY = redHomeY;
                            break;
                        case colorBlue:
                            homeX = blueHomeX;
                            homeY = blueHomeY;
                            break;
                        case colorGreen:
                            homeX = greenHomeX;
                            homeY = greenHomeY;
                            break;
                        case colorYellow:
                            homeX = yellowHomeX;
                            homeY = yellowHomeY;
                            break;
                        default:
                            homeX = 0;
                            homeY = 0;
                            break;
                        }

                        // The pixel is the top-left of the jail box, which falls inside
                        // onJailedCounter's box because device players get no enlargement.
                        for (i = 0; i < Player.numberOfCounters; i++) {
                            if (player.counterPos[i] == counterJailPos) {
                                positionX = (homeMapX[i] * (2 * slotLength)) + homeX - (slotLength / 2);
                                positionY = (homeMapY[i] * (2 * slotLength)) + homeY - (slotLength / 2);
                                moveActiveCounter = false;
                                break;
                            }
                        }
                    }

                    // Counters that cannot move are skipped. A counter endangered where it stands
                    // wins at once.
                    if (moveActiveCounter) {
                        for (i = 0; i < Player.numberOfCounters; i++) {
                            if ((counterProperty[i] & counterInside) != 0) {
                                continue;
                            }

                            /* A counter which may get killed where it stands is moved first */
                            if ((counterProperty[i] & counterCloseToJail1) != 0) {
                                positionX = pos2Pixel(player.counterPosX[i], true);
                                positionY = pos2Pixel(player.counterPosY[i], false);
                                break;
                            }

                            // Among counters endangered at their target, the lowest position is
                            // kept. Among counters standing on safe cells, a lower position wins,
                            // as does one that reaches safety or home when the current pick does
                            // not.
                            if ((counterProperty[i] & counterCloseToJail2) != 0) {
                                if (player.counterPos[i] < minUnsafePos) {
                                    minUnsafePos = player.counterPos[i];
                                    unsafeCounter = i;
                                }
                            } else if ((counterProperty[i] & counterSlotSafe) != 0) {
                                if ((player.counterPos[i] < minSafePos) ||
                                        (((counterProperty[i] & counterJumpsSafe) != 0) && ((safeProperty & counterJumpsSafe) == 0)) ||
                                        (((counterProperty[i] & goesHome) != 0) && ((safeProperty & goesHome) == 0))) {
                                    minSafePos = player.counterPos[i];
                                    safeCounter = i;
                                    safeProperty = counterProperty[i];
                                }
                            } else if (player.counterPos[i] > maxPos) {
                                // Counters without flags are ranked by the highest position.
                                maxPos = player.counterPos[i];
                                maxPosCounter = i;
                            }
                        }
                    }

                    // (0,0) serves as "nothing chosen yet". The furthest plain counter is
                    // preferred, then the safe-cell pick, then the endangered-target pick.
                    // Example: plain counters at 20 and 40 lead to moving the one at 40.
                    if (positionX == 0 && positionY == 0) {
                        if (maxPosCounter > -1) {
                            positionX = pos2Pixel(player.counterPosX[maxPosCounter], true);
                            positionY = pos2Pixel(player.counterPosY[maxPosCounter], false);
                        } else if (safeCounter > -1) {
                            positionX = pos2Pixel(player.counterPosX[safeCounter], true);
                            positionY = pos2Pixel(player.counterPosY[safeCounter], false);
                        } else {
                            positionX = pos2Pixel(player.counterPosX[unsafeCounter], true);
                            positionY = pos2Pixel(player.counterPosY[unsafeCounter], false);
                        }
                    }
                }

                // The chosen pixel goes through the same move path as a human tap.
                handlePlayerMoveState(positionX, positionY, false, false);
                break;
            default:
                break;
            }
        }
    };

    private boolean isInDanger(int playerPos, int opponentPos) {
        // True when the opponent is behind the player on the ring by at most 6, counting across
        // the wrap. Example: player at 3 and opponent at 50 gives 3 + 52 - 50 = 5, which is in
        // danger.
        if ((playerPos > opponentPos && playerPos - opponentPos <= dangerRange)
                || (opponentPos > playerPos && (playerPos + adjustedPosMod) - opponentPos <= dangerRange)) {
            return true;
        }
        return false;
    }

    /*
     * Sends the local player's purchased bonuses to the other participants
     */
    public Runnable sendPurchaseHandler = new Runnable() {
        public void run() {
            mHandler.removeCallbacks(this);
            // Each owned bonus goes out as its own two-record message, led by the local index.
            boolean purchased = getPlayerThrowSelection(myPlayerIndex);
            byte[] message;

            if (purchased) {
                message = createBonusMessage(myPlayerIndex, true, true);
                ((NewGameActivity) mContext).sendMessage(message, "");
            }

            purchased = getPlayerImmunity(myPlayerIndex);
            if (purchased) {
                message = createBonusMessage(myPlayerIndex, false, true);
                ((NewGameActivity) mContext).sendMessage(message, "");
            }
        }
    };

    /**
     * Resumes the step that was waiting on a consumption result, chosen by the current state.
     */
    public Runnable handleConsumption = new Runnable() {
        public void run() {
            DialogFragment dialogWin;

            // When rolling, failure shows a toast and rolls at random. Success opens the
            // throw-selection dialog, which cannot be dismissed.
            if (gameState == waitingForDiceRoll) {
                if (consumeFailed) {
                    Toast.makeText(mContext.getApplicationContext(),
                            "Server error, unable to use selected dice roll for " + getPlayerName(activePlayer), Toast.LENGTH_SHORT).show();

                    consumeInProgress = false;
                    handleDiceRollState(0, false);
                } else {
                    dialogWin = new ThrowSelection();
                    dialogWin.setCancelable(false);
                    dialogWin.show(((NewGameActivity) mContext).getFragmentManager().beginTransaction(), "ThrowSelection");
                }
            } else if (gameState == waitingForPlayerMove) {
                // When moving, the held-back move is replayed with consumeDone set, and
                // cachedRemoteMove keeps a remote move from being sent again.
                consumeInProgress = false;
                if (consumeFailed) {
                    Toast.makeText(mContext.getApplicationContext(), "Server error, unable to provide immunity",
                            Toast.LENGTH_SHORT).show();
                }

                handlePlayerMoveState(immunityPosX, immunityPosY, true, cachedRemoteMove);
                cachedRemoteMove = false;
            } else {
                consumeInProgress = false;
            }
        }
    };

    public Runnable handleRemoteConsumption = new Runnable() {
        public void run() {
            // Used after this device consumed immunity for another participant: it only clears the
            // pending flag and reports failure, since the move itself arrives as a counter record.
            if (gameState == waitingForPlayerMove) {
                consumeInProgress = false;

                if (consumeFailed) {
                    Toast.makeText(mContext.getApplicationContext(),
                            "Server error, unable to provide immunity", Toast.LENGTH_SHORT).show();
                }
            } else {
                consumeInProgress = false;
            }
        }
    };

    /**
     * Holds unsent leaderboard values for the local human; isEmpty is true only when both counts
     * are zero.
     */
    class AccomplishmentsOutbox {
        int numberOfMovesTakenToWin = 0;
        int numberOfTokensKilled = 0;

        boolean isEmpty() {
            return numberOfMovesTakenToWin == 0 && numberOfTokensKilled == 0;
        }

        public void saveLocal(Context ctx) {
            // Both values are written to the private "leaderboards" preferences, and commit writes
            // them synchronously.
            SharedPreferences leaderboards = ctx.getSharedPreferences("leaderboards", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = leaderboards.edit();

            editor.putInt("numberOfMovesTakenToWin", numberOfMovesTakenToWin);
            editor.putInt("numberOfTokensKilled", numberOfTokensKilled);

            editor.commit();
        }

        /**
         * Values missing from the preferences load as 0.
         */
        public void loadLocal(Context ctx) {
            SharedPreferences leaderboards = ctx.getSharedPreferences("leaderboards", Context.MODE_PRIVATE);
            numberOfMovesTakenToWin = leaderboards.getInt("numberOfMovesTakenToWin", 0);
            numberOfTokensKilled = leaderboards.getInt("numberOfTokensKilled", 0);
        }
    }
}
